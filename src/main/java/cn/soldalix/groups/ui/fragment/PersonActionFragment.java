/*
 * A single-text editor that changes a person's nickname on the server before the edit is accepted
 * locally. returnText is overridden to send modifyNickname with the person id and new text. Reply
 * type 271 with code 1 hands the current input to the base returnText. A null reply or any other
 * code dismisses the progress dialog and shows the error, leaving the editor open.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 联系人动作编辑界面
 */
public final class PersonActionFragment extends EditSingleTextFragment {
    /**
     * Id of the person being renamed, from the optional "person_id" argument; it stays null when
     * arguments are absent.
     */
    private String personId;

    public static PersonActionFragment newInstance(Bundle data) {
        PersonActionFragment f = new PersonActionFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    protected void returnText(String content) {
        // The handler is prepared before the request so the ResponseCallback reply reaches
        // onMessageReceived.
        initHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.modifyNickname(personId, content, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        showProgressDialog(getString(R.string.submitting_data), false);
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        if (!isAdded()) {
            return;
        }

        switch (message.getHeader().getType()) {
            case 271:
                // The base returnText gets getInputText() only once the server has saved it; a
                // failure keeps the editor open with the server's error.
                BaseResponse resp = (BaseResponse) message.getData();
                if (resp == null || resp.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                    return;
                }
                // The input is read again at reply time, so text edited while the request ran is
                // what gets returned.
                super.returnText(getInputText());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            personId = data.getString("person_id");
        }
    }
}
