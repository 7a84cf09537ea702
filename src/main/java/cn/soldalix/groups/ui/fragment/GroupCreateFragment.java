/*
 * Creates an ordinary group on the shared create-group form. Submit builds a GroupInfo2 with
 * status "1", sends it through GroupManager.addGroupInfo and shows a blocking progress dialog. A
 * type 256 reply with code 1, whose first group has an id, group number and type, opens the
 * add-members screen for that group and closes this one. Any other 256 reply dismisses the
 * progress, allows another submit and shows an error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.StatusBean;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddMembersEntry;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 添加群组
 */
public final class GroupCreateFragment extends BaseCreateGroupFragment {
	/**
	 * Blocks a second submit while a request is in flight; it is set after sending and cleared
	 * only on the failure path.
	 */
	private boolean submitted;

	public static GroupCreateFragment newInstance(Bundle bundle) {
		GroupCreateFragment instance = new GroupCreateFragment();
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.create_group_group_title);
	}

	@Override
	protected void onSubmit(String name, String avatarId) {
		if (!submitted) {
			initHandler();

			GroupInfo2 groupInfo = new GroupInfo2();
			groupInfo.setName(name);
			groupInfo.setLogo(avatarId);
			((StatusBean) groupInfo).setStatus("1");
			GroupManager manager = new GroupManager(getActivity().getApplicationContext());
			manager.addGroupInfo(groupInfo, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
			showProgressDialog(getString(R.string.submitting_data), false);
			submitted = true;
		}
	}

	@Override
	protected CharSequence getNameHint() {
		return getString(R.string.create_group_hint_group_name);
	}

	@Override
	protected void onMessageReceived(TransportResponse response) {
		super.onMessageReceived(response);
		if (!isAdded()) {
			return;
		}

		switch (response.getHeader().getType()) {
		case 256: {
			GroupListResp resp = (GroupListResp) response.getData();
			if (resp != null && resp.getCode() == 1) {
				List<GroupInfo2> gi = resp.getGroups();
				if (gi != null && !gi.isEmpty()) {
					GroupInfo2 group = gi.get(0);
					if (group != null) {
						Long id = group.getId();
						String groupNumber = group.getGroupId();
						String type = group.getType();
						// The name may be null; the final argument to AddMembersEntry.newIntent is
						// passed as null.
						if (id != null && !StringUtils.isBlank(groupNumber)
								&& !StringUtils.isBlank(type)) {
							String name = group.getName();
							Intent i = AddMembersEntry.newIntent(getActivity(),
									String.valueOf(id), groupNumber, name, type, null);
							startActivityAndClose(i);
							return;
						}
					}
				}
			}

			// This is reached on a failure code, an empty or missing group list, or missing
			// fields; resetting submitted lets the user retry.
			dismissProgressDialog();
			submitted = false;
			ViewUtil.showErrorMessage(this, getActivity(), response, 0);
			break;
		}
		}
	}
}
