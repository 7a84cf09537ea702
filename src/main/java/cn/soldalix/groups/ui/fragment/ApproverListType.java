/*
 * Captures the generic type ArrayList of GroupMember so Gson can rebuild member lists as typed
 * objects.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.transport.data.GroupMember;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class ApproverListType extends TypeToken<ArrayList<GroupMember>> {
}
