/*
 * A single-text editor that creates or updates a category named by the input. onCreate reads the
 * category type and the optional group number and category id. returnText builds a CategoryInfo
 * with status "1" and sends it through addCategory. Reply type 1284 with code 1 closes with an
 * empty result intent; any other code shows the server error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 提交字段编辑界面
 */
public final class SubmitFieldFragment extends EditSingleTextFragment {
    public static int pageSize = 20;
    private String groupNumber;
    private String type;
    /**
     * When present, the request updates this category; when absent, no id is set on the item.
     */
    private String categoryId;

    public static SubmitFieldFragment newInstance(Bundle data) {
        SubmitFieldFragment f = new SubmitFieldFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    protected void returnText(String content) {
        CategoryResponse.CategoryInfo item = new CategoryResponse.CategoryInfo();
        // A non-numeric category id makes Long.parseLong throw here, before the progress dialog
        // appears.
        if (!StringUtils.isBlank(categoryId)) {
            item.setId(Long.parseLong(categoryId));
        }
        // The group id is set on the item only when a group number was given; the raw value is
        // still passed to addCategory.
        if (!StringUtils.isBlank(groupNumber)) {
            item.setGroupId(groupNumber);
        }
        item.setType(type);
        // Status "1" is set on every submitted category, and the entered text becomes its name.
        item.setStatus("1");
        item.setName(content);

        initHandler();
        // The dialog is shown before the request starts, so it is already up when the reply
        // dismisses it.
        showProgressDialog(getString(R.string.submitting_data), true);
        CategoryRequests categoryRequests = new CategoryRequests(getActivity().getApplicationContext());
        categoryRequests.addCategory(UserInfo.getInstance().getUserId(), type, groupNumber, item, new ResponseCallback(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Keys absent from the arguments leave the fields null; type is read without a key check,
        // so it may be null too.
        if (data.containsKey("group_number")) {
            groupNumber = data.getString("group_number");
        }
        type = data.getString("type");

        if (data.containsKey("category_id")) {
            categoryId = data.getString("category_id");
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        if (!isAdded()) {
            return;
        }
        // Dismissed for every reply type, before the reply is checked.
        dismissProgressDialog();
        switch (message.getHeader().getType()) {
            case 1284:
                CategoryResponse response = (CategoryResponse)message.getData();
                // Code 1 means the category was saved; the empty Intent tells the caller to
                // reload.
                if (response != null && response.getCode() == 1) {
                    finishWithResult(new Intent());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                }

                break;
        }
    }


}
