/*
 * Gson type token that captures List<GroupMember> as a generic type, holding a reference to the
 * creating GroupInfoFragment.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import java.util.List;

final class ImageListTypeToken extends TypeToken<List<GroupMember>> {
	final GroupInfoFragment owner;
	ImageListTypeToken(GroupInfoFragment groupInfoFragment) {
		super();
		owner = groupInfoFragment;
	}
}
