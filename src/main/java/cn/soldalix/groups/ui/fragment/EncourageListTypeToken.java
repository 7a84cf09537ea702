/*
 * Gson type token that describes a List of GroupMember, so the JSON member list in
 * EncourageSelectFragment's arguments can be deserialized with its element type.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import java.util.List;

final class EncourageListTypeToken extends TypeToken<List<GroupMember>> {
    final EncourageSelectFragment fragment;

    EncourageListTypeToken(EncourageSelectFragment encourageSelectFragment) {
        fragment = encourageSelectFragment;
    }
}
