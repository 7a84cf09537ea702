/*
 * Creates a CRM client on the shared create-group form. Submit builds a GroupInfo2 with type "16"
 * and status "1", sends it through CrmManager.updateClient and shows a blocking progress dialog. A
 * type 4097 reply with code 1, whose first group has an id, group number and type, opens that
 * client's message list and closes this screen. Any other 4097 reply dismisses the progress,
 * allows another submit and shows an error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.StatusBean;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CRMClientMessageList;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * CRM客户创建
 */
public final class CrmClientCreateFragment extends BaseCreateGroupFragment {
	/**
	 * Blocks a second submit while a request is in flight; it is set after sending and cleared
	 * only on the failure path.
	 */
	private boolean submitted;

	public static CrmClientCreateFragment newInstance(Bundle bundle) {
		CrmClientCreateFragment instance = new CrmClientCreateFragment();
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.create_group_crm_client_title);
	}

	@Override
	protected void onSubmit(String name, String avatarId) {
		if (!submitted) {
			initHandler();

			GroupInfo2 groupInfo = new GroupInfo2();
			groupInfo.setName(name);
			groupInfo.setLogo(avatarId);
			groupInfo.setType("16");
			((StatusBean) groupInfo).setStatus("1");
			CrmManager manager = new CrmManager(getActivity().getApplicationContext());
			manager.updateClient(groupInfo, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
			showProgressDialog(getString(R.string.submitting_data), false);
			submitted = true;
		}
	}

	@Override
	protected CharSequence getNameHint() {
		return getString(R.string.create_group_hint_crm_client_name);
	}

	@Override
	protected void onMessageReceived(TransportResponse response) {
		super.onMessageReceived(response);
		if (!isAdded()) {
			return;
		}

		switch (response.getHeader().getType()) {
		case 4097: {
			GroupListResp resp = (GroupListResp) response.getData();
			if (resp != null && resp.getCode() == 1) {
				List<GroupInfo2> groups = resp.getGroups();
				if (groups != null && !groups.isEmpty()) {
					GroupInfo2 info = groups.get(0);
					if (info != null) {
						Long id = info.getId();
						String groupNumber = info.getGroupId();
						String type = info.getType();
						// The id, group number and type are all required to open the message list;
						// the name may be null.
						if (id != null && !StringUtils.isBlank(groupNumber) && !StringUtils.isBlank(type)) {
							String name = info.getName();
							Intent i = CRMClientMessageList.newIntent(getActivity(), String.valueOf(id), groupNumber,
									name, type);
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
