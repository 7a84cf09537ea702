/*
 * Gson TypeToken that captures ArrayList<GroupMember>, so JSON can be turned into a typed member
 * list.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class MemberListToken
        extends TypeToken<ArrayList<GroupMember>> {

    final PublishMessageFragment owner;

    MemberListToken(PublishMessageFragment f) {
        this.owner = f;
    }
}
