/*
 * Lets the user change a contact's mobile number. onCreate reads the contact id and the current
 * number from the arguments, and onViewCreated sets up a phone-type input below the title bar. The
 * confirm button in onClick checks the input and sends the change through UserManager. When the
 * server replies with code 1, onMessageReceived sends a local broadcast and finishes with no
 * result data; otherwise it hides the progress dialog and shows the error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

/**
 * 修改手机号
 */
public final class ModifyMobileFragment extends BaseFragment implements View.OnClickListener {

    private EditText mobileInput;
    /**
     * The number passed in as text; confirming that same number again is refused with a toast.
     */
    private String originalText;
    private String contactId;

    public static ModifyMobileFragment newInstance(Bundle bundle) {
        ModifyMobileFragment fragment = new ModifyMobileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.edit_person_mobile, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Type 7 is the mobile change reply. The progress dialog is dismissed here only on
            // failure, while success ends the screen.
            case 7: {
                BaseResponse r = (BaseResponse) response.getData();
                if (r != null && r.getCode() == 1) {
                    // The broadcast carries only the action and no extras.
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.MODIFY_MOBILE");
                    GroupManager.sendLocalBroadcast(getActivity(), intent);
                    finishWithResult(null);
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }

            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // mobileInput is assigned in onViewCreated, so before the view exists confirming does
            // nothing.
            if (mobileInput != null) {
                String mobile = mobileInput.getText().toString().trim();
                // The checks run in order: empty input first, then a null-safe comparison with the
                // original number.
                if (mobile.length() <= 0) {
                    showShortToast(R.string.register_input_mobile_hint_mobile_num);
                    return;
                } else if (StringUtils.equalsNullSafe(mobile, originalText)) {
                    showShortToast(R.string.existed_mobile_sys);
                    return;
                }
                initHandler();
                showProgressDialog(getString(R.string.submitting_data), true);
                // UserManager is given the application context, not the activity.
                UserManager userManager = new UserManager(getActivity().getApplicationContext());
                userManager.requestMobileModify(mobile, contactId, new ResponseCallback(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is used without a null check, so the fragment must be given a non-null
        // arguments bundle.
        contactId = args.getString("contact_id");
        originalText = args.getString("text");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.user_info_modify_mobile_title);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        View v = view.findViewById(R.id.mobile_num);
        mobileInput = (EditText) v.findViewById(R.id.text);
        mobileInput.setHint(R.string.register_input_mobile_hint_mobile_num);
        mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);

        // On top of the phone input type, a further input filter from Utility is applied.
        Utility.setPhoneInputFilter(mobileInput);
        ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_input_line_divider_none);
    }
}
