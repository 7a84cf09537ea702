/*
 * Lets the user choose a complaint reason for a message and submit it. It reuses
 * SelectCourseFragment with its own title and the category key "complaintype". onActivityCreated
 * reads the message id and message type from the arguments, and a blank message id closes the
 * activity. Tapping a row stores that category. The confirm button builds a ComplaintRequest from
 * the stored category and the message data and submits it through MessageManager.
 * onMessageReceived dismisses the progress dialog, shows the server's message or a default success
 * text, and then leaves the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.ComplaintRequest;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 投诉
 */
public final class ReportFragment extends SelectCourseFragment {

    /**
     * messageId and reportType come from the arguments. selectItem stays null until a row is
     * tapped. request2 holds the handle of the last submitted complaint.
     */
    private String messageId;
    private String reportType;
    private CategoryInfo selectItem;
    private RequestHandle request2;

    /**
     * 投诉
     *
     * @param arg 参数
     */
    public static ReportFragment newInstance(Bundle arg) {
        ReportFragment f = new ReportFragment();
        f.setArguments(arg);
        return f;
    }

    /**
     * 获取标题
     *
     * @return 标题
     */
    @Override
    protected final int getTitleResId() {
        return R.string.report_title;
    }

    /**
     * 获取投诉原因的类型
     *
     * @return 类型
     */
    @Override
    protected final String getSelectType() {
        return "complaintype";
    }

    /**
     * 处理接收到的任务
     *
     * @param response 接收到的响应对象
     */
    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        // The dialog is dismissed for every reply type before the type is checked, so a failed
        // reply does not leave it showing.
        dismissProgressDialog();
        switch (response.getHeader().getType()) {
            case 1030: {
                BaseResponse r = (BaseResponse) response.getData();
                // Only a body with code 1 counts as success. Anything else shows the error taken
                // from the response and stays on this screen, so the user can try again.
                if (r == null || r.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                String msg = r.getMsg();
                // A blank server message is replaced by the generic success string, so the toast
                // is never empty.
                if (StringUtils.isBlank(msg)) {
                    msg = getString(R.string.action_successful);
                }
                showShortToast(msg);
                popOrFinish();
            }
            break;
            default:
                break;
        }
    }

    /**
     * @param savedInstanceState 状态数据
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are read without a null check, so this fragment must be created through
        // newInstance with a bundle.
        messageId = bundle.getString("msg_id");
        reportType = bundle.getString("type");
        if (StringUtils.isBlank(messageId)) {
            getActivity().finish();
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // Submitting without a chosen reason only shows a hint. No request is sent.
            if (selectItem == null) {
                showShortToast(R.string.report_please_select_report_reason);
            } else {
                ComplaintRequest request = new ComplaintRequest();
                request.setMsgId(messageId);
                request.setFromUserId(UserInfo.getInstance().getUserId());
                // The complaint type is the category id as a string, and the reason is the
                // category's display name.
                request.setComplainType(String.valueOf(selectItem.getId()));
                request.setComplainReason(selectItem.getName());
                // Each tap makes a new reference id, so two taps send two separate complaints.
                request.setRefId(MessageManager.generateId());
                request.setMsgType(reportType);
                initHandler();
                request2 = MessageManager.getInstance(getActivity().getApplicationContext()).submitComplaint(request,
                        UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                showProgressDialog(getString(R.string.submitting_data), true);
            }
        } else {
            // Every other click, such as the back button, goes to the base class.
            super.onClick(v);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (request2 != null) {
            RequestHandle request = request2;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Header rows come before the data rows. For example, with one header, position 0 gives 0
        // - 1 = -1 and is ignored, and position 1 is the first reason.
        if ((adapterView instanceof ListView)) {
            int hc = ((ListView) adapterView).getHeaderViewsCount();
            if (position - hc < 0) {
                return;
            }
        }
        // A later tap replaces the earlier choice. Tapping the same row again does not clear it.
        selectItem = (CategoryInfo) adapterView.getItemAtPosition(position);
    }

    /**
     * @param view               Content view.
     * @param savedInstanceState 状态数据
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the confirm icon on the right of the title bar and sends its clicks to onClick.
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
    }
}
