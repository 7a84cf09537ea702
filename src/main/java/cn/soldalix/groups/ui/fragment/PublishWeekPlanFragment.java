/*
 * Screen for publishing a week plan message; it extends the generic publish screen with a week
 * picker and attachment uploading. Confirming a week in the picker sends checkWeekPlan, and only a
 * successful 1047 reply stores selectedRange, which send requires. send validates, builds the
 * title and start/end times, then either sends the message directly or uploads attachments one at
 * a time. Each 768 upload reply writes the returned file id into the current media and advances
 * currentIndex; once all are done, requestAddMessage is issued, and its 1026 reply closes the
 * screen. currentPlan and currentIndex are the state shared across that upload chain.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.DateRangeInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageTime;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.view.picker.DayWeekMonthPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布周计划类
 */
public final class PublishWeekPlanFragment extends PublishMessageFragment implements PickerBase.PickerListener {

    private TransferManager groupLoader;
    private MessageInfo currentPlan;
    /**
     * Position of the next attachment to upload in currentPlan's media list; it equals the list
     * size once all uploads are done.
     */
    private int currentIndex = 0;

    /** 周选择框   */
    private TextView weekItemValue;
    /** 日期区间 */
    DayWeekMonthPicker weekPicker;
    /** 选择的日期区间 */
    private DateRangeInfo selectedRange;
    /**
     * App entry for the current message type; its name, when not blank, is inserted into titles
     * and prompts.
     */
    private DataHelper.AppEntry groupInfo;

    /**
     * 创建实例
     * @return PublishWeekPlanFragment
     */
    public static PublishWeekPlanFragment newInstance (Bundle args){
        PublishWeekPlanFragment plan = new PublishWeekPlanFragment();
        plan.setArguments(args);
        return plan;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfo userInfo = UserInfo.getInstance();
        groupInfo = DataHelper.AppEntry.queryAppEntry(getActivity(),
                userInfo.getUserId(), getMessageType());
    }

    /**
     * 逐个上传附件，全部上传完成后发送消息
     */
    private void showKeyboard() {
        // One step of the upload chain. While currentIndex is below the media count, the media at
        // that index is uploaded and the 768 reply calls back here. When the index reaches the
        // count, the message is sent and the index is reset to 0. For example, two media give
        // upload(0), upload(1), then requestAddMessage.
        List<MessageMedia> medias = currentPlan.getMedias();
        if (currentIndex == medias.size()) {
            UserInfo userInfo = UserInfo.getInstance();
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .requestAddMessage(currentPlan, userInfo.getUserId(), new ResponseCallback(this));
            currentIndex = 0;
        } else {
            MessageMedia mediaInfo = medias.get(currentIndex);
            if (groupLoader == null) {
                // The transfer manager is fetched only on the first upload and then reused.
                groupLoader = TransferManager.getInstance(getActivity());
            }
            groupLoader.upload(mediaInfo.getFileId(), null, null, null, new ResponseCallback(PublishWeekPlanFragment.this));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_week_plan;
    }

    @Override
    protected int getEmptyContentErr() {
        return R.string.please_week_plan;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        weekPicker = view.findViewById(R.id.date_picker);
        weekPicker.init();
        weekPicker.setPickerListener(this);

        // A one-element array of zero marks index 0 as selected. The picker then starts on today's
        // date and the current week's range, with range type 1.
        weekPicker.setSelectedIndexes(new int[1]);
        weekPicker.setDate(new Date());
        DateRangeInfo rangeInfo = new DateRangeInfo();
        rangeInfo.setStartDate(TimeFormatUtil.getWeekStart(new Date()));
        rangeInfo.setEndDate(TimeFormatUtil.getWeekEnd(new Date()));
        rangeInfo.setType(1);
        weekPicker.setRange(rangeInfo);
        // The picker starts hidden and opens only when the week row is tapped. The default range
        // set above does not fill selectedRange; a week must still be confirmed and accepted by
        // the server.
        weekPicker.setVisibility(View.GONE);

        View weekItem = view.findViewById(R.id.week_item);
        weekItem.setOnClickListener(this);
        weekItemValue = (TextView) view.findViewById(R.id.week_item_value);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        if (!isAdded()){
            return;
        }
        ResponseHeader header = response.getHeader();

        switch (header.getType()) {
            case 1047:
                BaseResponse baseResponse = (BaseResponse) response.getData();
                if (baseResponse != null && baseResponse.getCode() == 1) {
                    // The range that was checked comes back in the header extra rather than the
                    // body, which lets the reply be matched to the user's choice.
                    DateRangeInfo rangeInfo = (DateRangeInfo) header.getExtra();
                    if (rangeInfo != null) {
                        selectedRange = rangeInfo;
                        weekItemValue.setText(StringUtils.nullToEmpty(selectedRange.getTitle()));
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    // A rejected week clears any range accepted earlier, so send blocks until a
                    // valid week is confirmed.
                    selectedRange = null;
                }
                break;
            case 1026: {
                dismissProgressDialog();
                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp != null && messageResp.getCode() == 1) {
                    popOrFinish();
                }
                break;
            }
            case 768:
                FileResponse fileResponse = (FileResponse) response.getData();
                // A failed upload closes the dialog and stops the chain; the message is not sent.
                if (fileResponse == null || fileResponse.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }

                FileResponse.FileInfo fileInfo = fileResponse.getFile();
                String fileId;
                if (fileInfo != null && !StringUtils.isBlank(fileInfo.getId())) {
                    fileId = fileInfo.getId();
                } else {
                    showShortToast(R.string.action_failed);
                    dismissProgressDialog();
                    break;
                }
                List<MessageMedia> medias = currentPlan.getMedias();
                if (medias != null && !medias.isEmpty()) {
                    // The returned id replaces the id of the media just uploaded before the index
                    // moves on, so the final message carries the uploaded ids.
                    MessageMedia mediaInfo = medias.get(currentIndex);
                    if (mediaInfo != null) {
                        mediaInfo.setFileId(fileId);
                        currentIndex++;
                        showKeyboard();
                    }
                }
                break;
            default:
                // Reply types not handled here go to the base publish screen.
                super.onMessageReceived(response);
        }

    }

    @Override
    protected String getTitleText() {
        if (groupInfo == null || StringUtils.isBlank(groupInfo.getName())) {
            return getString(R.string.publish_week_plan_title);
        }
        return getString(R.string.publish_week_plan_title_fmt, groupInfo.getName());
    }

    @Override
    protected void send() {
        String appName = null;
        if (groupInfo != null) {
            appName = groupInfo.getName();
        }
        // The week must have been accepted through the 1047 reply; the prompt names the app when
        // its name is known.
        if (selectedRange == null) {
            if (StringUtils.isBlank(appName)) {
                showShortToast(R.string.please_select_plan_time);
            } else {
                showShortToast(getString(R.string.please_select_plan_time_fmt, appName));
            }
            return;
        }
        // Both the title and the start and end times come from selectedRange, so one accepted week
        // decides the whole message.
        MessageInfo info = buildMessage(true);
        if (info != null) {
            if (StringUtils.isBlank(info.getContent())) {
                showShortToast(R.string.please_week_plan);
                return;
            }
            if (StringUtils.isBlank(appName)) {
                info.setTitle(getString(R.string.week_plan_title_fmt, selectedRange.getTitle()));
            } else {
                info.setTitle(getString(R.string.week_plan_title_app_fmt, appName, selectedRange.getTitle()));
            }

            info.setGroupId(getGroupNumber());
            Utility.fillSenderInfo(info);
            fillSenderInfo(info);
            List<MessageTime> times = new ArrayList<>();
            MessageTime start = new MessageTime();
            start.setType("start");
            start.setSetTime(TimeFormatUtil.formatFullTime(selectedRange.getStartDate()));
            times.add(start);
            MessageTime end = new MessageTime();
            end.setType("end");
            end.setSetTime(TimeFormatUtil.formatFullTime(selectedRange.getEndDate()));
            times.add(end);
            info.setTimes(times);

            // The handler is prepared before either request path so the upload and send replies
            // are delivered.
            initHandler();
            showProgressDialog(getString(R.string.submitting_data), false);
            List<MessageMedia> medias = info.getMedias();
            if (medias != null && !medias.isEmpty()) {
                // Stored for the upload chain, which reads currentPlan and currentIndex in later
                // callbacks.
                currentPlan = info;
                currentIndex = 0;

                showKeyboard();
            } else {
                UserInfo userInfo = UserInfo.getInstance();
                MessageManager.getInstance(getActivity().getApplicationContext())
                        .requestAddMessage(info, userInfo.getUserId(), new ResponseCallback(this));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.week_item == id) {
            if (weekPicker != null) {
                // The keyboard is hidden before the picker is shown, because a keyboard height
                // change posts a task that hides the picker again.
                hideKeyboard();
                weekPicker.setVisibility(View.VISIBLE);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onSelectionCleared() {
        if (weekPicker != null) {
            weekPicker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectionConfirmed() {
        if (weekPicker != null) {
            weekPicker.setVisibility(View.GONE);
            DateRangeInfo rangeInfo = weekPicker.getRange();
            if (rangeInfo != null) {
                // The chosen range goes to the server for checking first; selectedRange is set
                // only when the 1047 reply succeeds.
                initHandler();
                UserInfo userInfo = UserInfo.getInstance();
                MessageManager.getInstance(getActivity()).checkWeekPlan(
                        getGroupNumber(), userInfo.getUserId(), rangeInfo, new ResponseCallback(this));
            }
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.week_plan;
    }

    @Override
    public void onKeyboardHeight(final int keyboardHeight) {
        super.onKeyboardHeight(keyboardHeight);
        // Hiding is posted rather than done inline so it runs after the current layout pass, once
        // the keyboard is on screen.
        weekPicker.post(new PickerHideRunnable(this));
    }
}
