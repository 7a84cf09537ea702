/*
 * Gson type token for ArrayList<GroupMember>, built with a CardMessageListFragment, keeping the
 * element type for deserialization despite erasure.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import cn.soldalix.groups.logic.transport.data.GroupMember;

final class ArrayItemTypeToken extends TypeToken<ArrayList<GroupMember>> {
    final CardMessageListFragment fragment;

    ArrayItemTypeToken(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }
}
