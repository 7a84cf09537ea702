/*
 * Gson TypeToken for ArrayList<GroupMember>, used by the notice fragment to parse the member list
 * returned by GroupMembers.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class PublishNoticeMemberListToken
        extends TypeToken<ArrayList<GroupMember>> {

    final PublishNoticeFragment owner;

    PublishNoticeMemberListToken(PublishNoticeFragment f) {
        this.owner = f;
    }
}
