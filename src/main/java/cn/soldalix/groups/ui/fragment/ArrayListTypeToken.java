/*
 * Gson TypeToken that keeps the full generic type ArrayList<GroupMember>, so a JSON array can be
 * parsed into group members.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import java.util.ArrayList;

final class ArrayListTypeToken extends TypeToken<ArrayList<GroupMember>> {
    final OfficialAccountMessageFragment host;

    ArrayListTypeToken(OfficialAccountMessageFragment fragment) {
        host = fragment;
    }
}
