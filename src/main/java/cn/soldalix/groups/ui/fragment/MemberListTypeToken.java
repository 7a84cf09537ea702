/*
 * Gson type token subclass that keeps the full ArrayList<GroupMember> type at runtime for Gson
 * conversions of member lists.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import cn.soldalix.groups.logic.transport.data.GroupMember;

final class MemberListTypeToken extends TypeToken<ArrayList<GroupMember>> {

    MemberListTypeToken(ViewMessageFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("unused")
    private final ViewMessageFragment fragment;
}
