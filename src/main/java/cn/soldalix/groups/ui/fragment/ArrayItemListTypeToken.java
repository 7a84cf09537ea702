/*
 * Gson type token capturing ArrayList<GroupMember>, so JSON is read back into a list whose element
 * type survives erasure.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import cn.soldalix.groups.logic.transport.data.GroupMember;

final class ArrayItemListTypeToken extends TypeToken<ArrayList<GroupMember>> {
    final ChatFragment fragment;

    ArrayItemListTypeToken(ChatFragment fragment) {
        this.fragment = fragment;
    }
}
