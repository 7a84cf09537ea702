/*
 * Gson TypeToken for ArrayList<GroupMember>, used by the meeting fragment to parse the member list
 * returned by GroupMembers.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class PublishMeetingMemberListToken
        extends TypeToken<ArrayList<GroupMember>> {

    final PublishMeetingFragment owner;

    PublishMeetingMemberListToken(PublishMeetingFragment f) {
        this.owner = f;
    }
}
