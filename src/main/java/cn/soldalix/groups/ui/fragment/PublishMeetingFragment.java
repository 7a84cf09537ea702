/*
 * Meeting publishing form built on PublishMessageFragment. It adds a title, a start and end time
 * chosen with one shared DateHourPicker, a meeting room from SelectMeetingRoom (request 6) and
 * attendees from GroupMembers (request 7). send checks the fields in a fixed order, adds a room
 * booking and optional recipients to the base message, then sends it. If the message has media,
 * the files are uploaded one at a time first: showKeyboard starts each upload and each type 768
 * reply moves uploadIndex forward. A type 1026 reply closes the screen once the message is
 * accepted.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AddressDate;
import cn.soldalix.groups.logic.transport.data.AddressResp;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.SelectMeetingRoom;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发布会议
 */
public final class PublishMeetingFragment extends PublishMessageFragment implements PickerBase.PickerListener {

    private EditText titleEdit;

    private TextView startTimeView;
    private TextView endTimeView;

    private TextView addressView;
    private TextView personView;

    /**
     * Package-private so that PickerHideTask can read and hide it.
     */
    DateHourPicker datePicker;

    /**
     * Tells onSelectionConfirmed whether the confirmed date sets the start time (true) or the end
     * time (false); onClick sets it before showing the picker.
     */
    private boolean selectingStart;

    private Date startTime;
    private Date endTime;
    /**
     * Cleared whenever either time changes, because the room list is requested for a specific
     * start and end time.
     */
    private AddressResp.GroupRoom meetingRoom;

    /**
     * True means all members and goes with members being null or empty. onActivityResult makes
     * sure false only ever comes with a non-empty list.
     */
    private boolean selectAll = true;
    private List<GroupMember> members;
    private TransferManager uploader;
    /**
     * The message kept while its media upload; uploadIndex is the position of the next media to
     * upload.
     */
    private MessageInfo request;
    private int uploadIndex = 0;

    public static PublishMeetingFragment newInstance(Bundle bundle) {
        PublishMeetingFragment fragment = new PublishMeetingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_meeting;
    }

    @Override
    protected int getHintRes() {
        return R.string.meeting_content_hint;
    }

    @Override
    protected int getEmptyContentErr() {
        return R.string.meeting_content_empty_toast;
    }

    @Override
    protected boolean hasContent() {
        // Counts as content once any meeting field is set. Example: only a start time chosen makes
        // the inner conjunction false, so the result is true without asking the base class.
        return !(Utility.isEmpty(titleEdit.getText().toString())
                && startTime == null && endTime == null
                && meetingRoom == null && members == null) || super.hasContent();
    }

    @Override
    protected void send() {
        String title = titleEdit.getText().toString();
        // The checks run in this order and stop at the first failure, so only one toast is shown
        // per attempt.
        if (Utility.isEmpty(title)) {
            showShortToast(R.string.meeting_name_empty_toast);
            return;
        }
        if (startTime == null) {
            showShortToast(R.string.meeting_start_time_toast);
            return;
        }
        if (endTime == null) {
            showShortToast(R.string.meeting_end_time_toast);
            return;
        }
        // Equal times are rejected here, although the time picker accepts an end equal to the
        // start.
        if (startTime.equals(endTime) || endTime.before(startTime)) {
            showShortToast(R.string.meeting_end_before_start_toast);
            return;
        }

        if (meetingRoom == null) {
            showShortToast(R.string.meeting_address_empty_toast);
            return;
        }
        // A null message from the base builder stops the send with no further feedback from this
        // method.
        MessageInfo msg = buildMessage(true);
        if (msg == null) {
            return;
        }

        // The room booking goes in as a one-item list holding the room's id and name and both
        // times in full-time format.
        AddressDate date = new AddressDate();
        date.setStartTime(TimeFormatUtil.formatFullTime(startTime));
        date.setEndTime(TimeFormatUtil.formatFullTime(endTime));
        date.setName(meetingRoom.getName());
        date.setAddressId(meetingRoom.getId());
        List<AddressDate> dateList = new ArrayList<AddressDate>();
        dateList.add(date);
        msg.setAddressDates(dateList);

        msg.setTitle(title);

        // When selectAll is false, members is non-empty (see onActivityResult). Each member
        // becomes a MessagePraise with type "cc", and the select type is set to "1".
        if (!selectAll) {
            List<MessagePraise> praises = new ArrayList<MessagePraise>();
            for (GroupMember member : members) {
                MessagePraise praise = new MessagePraise();
                praises.add(praise);
                praise.setUserId(Long.parseLong(member.getUserId()));
                praise.setName(member.getName());
                praise.setAvatar(member.getAvatar());
                praise.setType("cc");
                praise.setUserType(member.getUserType());
            }
            msg.setToUsers(praises);
            msg.setSelectType("1");
        }

        msg.setGroupId(getGroupNumber());
        Utility.fillSenderInfo(msg);
        fillSenderInfo(msg);
        initHandler();
        showProgressDialog(getString(R.string.submitting_data), false);
        List<MessageMedia> medias = msg.getMedias();
        // With media present, the message is held in request and the upload chain starts from
        // index 0. Without media, it is sent right away.
        if (medias != null && !medias.isEmpty()) {
            request = msg;
            uploadIndex = 0;
            showKeyboard();
        } else {
            MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
            manager.requestAddMessage(msg, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.meeting_new_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6:
                    // A confirmed result with no data clears the chosen room.
                    if (data == null) {
                        addressView.setText("");
                        meetingRoom = null;
                        return;
                    }
                    String result = data.getStringExtra("text");
                    // An empty text leaves meetingRoom unchanged, so an earlier room stays
                    // selected and its name is shown again.
                    if (!Utility.isEmpty(result)) {
                        meetingRoom = AddressResp.GroupRoom.parse(result);
                    }
                    if (meetingRoom == null) {
                        addressView.setText("");
                    } else {
                        addressView.setText(meetingRoom.getName());
                    }
                    break;
                case 7:
                    // No data or empty text both mean all members; the list is cleared so send
                    // adds no recipients.
                    if (data == null) {
                        members = null;
                        personView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        return;
                    }
                    result = data.getStringExtra("text");
                    if (Utility.isEmpty(result)) {
                        members = null;
                        personView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        return;
                    }
                    selectAll = data.getBooleanExtra("select_all", false);
                    Type type = new PublishMeetingMemberListToken(this).getType();
                    ArrayList<GroupMember> members = null;
                    try {
                        // A parse failure is only logged. The list stays null and is treated as
                        // all members below.
                        members = GsonProvider.getGson().fromJson(result, type);
                    } catch (Exception e) {
                        Logger.error("PublishMeetingFragment", "at fromJson error", e);
                    }
                    this.members = members;
                    // Example: select_all false with 3 parsed members shows the count format with
                    // 3. select_all true, or a null or empty list, falls back to all members and
                    // sets selectAll to keep the invariant.
                    if (selectAll || this.members == null || this.members.isEmpty()) {
                        personView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                    } else {
                        personView.setText(getString(R.string.publish_notice_members_fmt,members.size()));
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        // The base handler is not called for types 1026 and 768, and for any type once the
        // fragment is detached.
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            case 1026:
                dismissProgressDialog();
                MessageResp r = (MessageResp) response.getData();
                // A reply other than code 1 only closes the dialog, so the form stays open and can
                // be sent again.
                if (r != null) {
                    if (r.getCode() == 1) {
                        popOrFinish();
                    }
                }
                break;
            case 768:
                FileResponse des = (FileResponse) response.getData();
                boolean success = false;
                // Upload reply: a file id puts that id on the media at uploadIndex, moves the
                // index forward and starts the next step of the chain.
                if (des != null && des.getCode() == 1) {
                    FileResponse.FileInfo info = des.getFile();
                    if (info != null) {
                        if (!Utility.isEmpty(info.getId())) {
                            success = true;
                            String fileId = info.getId();
                            List<MessageMedia> medias = request.getMedias();
                            if (medias != null && !medias.isEmpty()) {
                                MessageMedia media = medias.get(uploadIndex);
                                if (media != null) {
                                    media.setFileId(fileId);
                                    uploadIndex++;
                                    showKeyboard();
                                }
                            }
                        }
                    }
                } else {
                    // A non-success reply stops the chain and shows the server error; the break
                    // skips the generic failure toast below.
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response,0);
                    break;
                }
                // Code 1 with no file info, an empty id or no media still left to fill gives a
                // generic failure toast and ends the chain.
                if (!success) {
                    showShortToast(R.string.action_failed);
                    dismissProgressDialog();
                }
                break;
            default:
                super.onMessageReceived(response);
                break;
        }
    }

    /**
     * Uploads the next pending media; once all are uploaded, sends the message.
     */
    private void showKeyboard() {
        // Runs once per media and a final time to send. Example with 2 media: upload 0, reply
        // moves the index to 1, upload 1, reply moves it to 2, then 2 equals the size so the
        // message is sent. The index is reset to 0 after sending.
        List<MessageMedia> medias = request.getMedias();
        if (uploadIndex == medias.size()) {
            MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
            manager.requestAddMessage(request, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            uploadIndex = 0;
        } else {
            MessageMedia m = medias.get(uploadIndex);
            if (uploader == null) {
                // The transfer manager is fetched the first time it is needed and reused for later
                // uploads.
                uploader = TransferManager.getInstance(getActivity());
            }
            uploader.upload(m.getFileId(), null, null, null, new ResponseCallback(this));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_time_item) {
            selectingStart = true;
            // The picker opens on the current start time, or on now if none is set yet.
            Date startTime = this.startTime != null ? this.startTime : new Date();
            datePicker.setDate(startTime);
            datePicker.setVisibility(View.VISIBLE);
            hideKeyboard();
        } else if (id == R.id.end_time_item) {
            selectingStart = false;
            // An end time can only be picked after a start time; the picker opens on the current
            // end or on the start.
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            Date endTime = this.endTime != null ? this.endTime : startTime;
            datePicker.setDate(endTime);
            datePicker.setVisibility(View.VISIBLE);
            hideKeyboard();
        } else if (id == R.id.address_time_item) {
            // A room can only be looked up once both times are set. Only an end strictly before
            // the start is rejected here, so equal times still open the room list.
            if (startTime == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            if (endTime == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return;
            }
            if (endTime.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            Intent intent = SelectMeetingRoom.createIntent(getActivity(), getGroupNumber(),
                    TimeFormatUtil.formatFullTime(startTime), TimeFormatUtil.formatFullTime(endTime));
            startActivityForResult(intent, 6);
        } else if (id == R.id.person_item) {
            ArrayList<String> selected = null;
            // Member ids are passed without duplicates so GroupMembers can pre-select the current
            // attendees.
            if (members != null && !members.isEmpty()) {
                selected = new ArrayList<String>();
                for (GroupMember member : members) {
                    String s = member.getUserId();
                    if (!selected.contains(s)) {
                        selected.add(s);
                    }
                }
            }
            Intent intent = GroupMembers.createMultiSelectIntent(getActivity(),
                    getGroupId(), getGroupNumber(),getGroupName(), true, selected, null);
            GroupMembers.setSelectAll(intent, selectAll);
            startActivityForResult(intent, 7);
        }
        // The base click handling runs after every click that is not stopped by one of the early
        // returns above, including the items handled here.
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setBackgroundWithPadding(view.findViewById(R.id.input_line), R.drawable.bg_input_line_divider);
        titleEdit = (EditText) view.findViewById(R.id.meeting_title);
        titleEdit.setHint(R.string.meeting_name);

        view.findViewById(R.id.start_time_item).setOnClickListener(this);
        startTimeView = (TextView) view.findViewById(R.id.start_time_value);
        view.findViewById(R.id.end_time_item).setOnClickListener(this);
        endTimeView = (TextView) view.findViewById(R.id.end_time_value);

        view.findViewById(R.id.address_time_item).setOnClickListener(this);
        addressView = (TextView) view.findViewById(R.id.address_value);
        view.findViewById(R.id.person_item).setOnClickListener(this);
        personView = (TextView) view.findViewById(R.id.person_value);
        // The form starts in the all-members state, matching selectAll's initial true.
        personView.setText(R.string.publish_notice_members_all);

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerListener(this);
        datePicker.init();
    }

    @Override
    public void onSelectionConfirmed() {
        Date date = datePicker.getDate();
        if (date != null) {
            if (selectingStart) {
                // A start later than the chosen end, or earlier than now, is rejected and the
                // picker stays open.
                if (endTime != null && endTime.before(date)) {
                    showShortToast(R.string.meeting_start_before_end_toast);
                } else if (date.before(new Date())) {
                    showShortToast(R.string.meeting_start_before_now_toast);
                } else {
                    datePicker.setVisibility(View.GONE);
                    // Changing the start clears the chosen room; confirming the same time keeps
                    // it.
                    if (!date.equals(startTime)) {
                        meetingRoom = null;
                        addressView.setText("");
                    }
                    startTime = date;
                    startTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
                }
            } else {
                // An end equal to the start is accepted here; send rejects it later.
                if (startTime != null && date.before(startTime)) {
                    showShortToast(R.string.meeting_end_before_start_toast);
                } else {
                    datePicker.setVisibility(View.GONE);
                    if (!date.equals(endTime)) {
                        meetingRoom = null;
                        addressView.setText("");
                    }
                    endTime = date;
                    endTimeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endTime.getTime()));
                }
            }
        }
    }

    @Override
    public void onSelectionCleared() {
        // The null check covers calls that arrive before onViewCreated assigns the picker.
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardHeight(int keyboardHeight) {
        super.onKeyboardHeight(keyboardHeight);
        // Hiding is posted to the picker's message queue, so it runs after this call returns and
        // not during the keyboard change itself.
        datePicker.post(new PickerHideTask(this));
    }
}
