/*
 * Publishes a log entry whose title, date string and optional parent message id come from the
 * fragment arguments. send validates and fills the message and renames it by weekday when the date
 * parses. It then shows a progress dialog and either adds the message at once or first uploads its
 * media one by one. Upload and add responses come back through onMessageReceived, which drives the
 * next upload through the shared messageInfo and uploadIndex and closes the screen when the add
 * succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeekLogFragment extends PublishMessageFragment {

    public static WeekLogFragment newInstance(Bundle bundle) {
        WeekLogFragment fragment = new WeekLogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private String title;
    private String data;
    private String msgId;

    /**
     * Set only when the message has media; holds the message whose media are being uploaded
     * between responses.
     */
    private MessageInfo messageInfo;

    /**
     * Index of the media awaiting upload; it equals the list size once all of them are uploaded.
     */
    private int uploadIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a non-null arguments bundle, because getString on a null bundle throws.
        Bundle bundle = getArguments();
        title = bundle.getString("title");
        data = bundle.getString("data");
        msgId = bundle.getString("msg_id");
    }

    @Override
    protected String getTitleText() {
        return title;
    }

    @Override
    protected final void send() {
        MessageInfo message = buildMessage(true);
        if (message == null) {
            return;
        }
        // Content is checked here as well, after buildMessage succeeds, so blank content shows the
        // empty-content toast.
        if (StringUtils.isBlank(message.getContent())) {
            showShortToast(getEmptyContentErr());
            return;
        }
        message.setTitle(getTitleText());
        message.setGroupId(getGroupNumber());
        message.setData(data);
        // The "msg_id" argument, when given, must be a numeric string, or Long.parseLong throws.
        if (!StringUtils.isBlank(msgId)) {
            message.setParentId(Long.valueOf(Long.parseLong(msgId)));
        }

        Utility.fillSenderInfo(message);
        fillSenderInfo(message);

        String[] array = getResources().getStringArray(R.array.week_array);
        getActivity();
        // The weekday title replaces the argument title only when the date parses. DAY_OF_WEEK
        // counts Sunday as 1, so Monday gives index 0 and uses array[0], while Sunday gives -1 and
        // keeps the argument title.
        Date date = TimeFormatUtil.parseGmtTime(data);
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            int index = week - 2;
            if (index >= 0 && index < array.length) {
                message.setTitle(getString(R.string.week_log_title_fmt, array[index]));
            }
        }

        initHandler();
        // The dialog stays up until a response dismisses it: on an add response, a failed upload
        // or an upload error.
        showProgressDialog(getString(R.string.submitting_data), false);

        List<MessageMedia> list = message.getMedias();

        if (list != null && !list.isEmpty()) {
            messageInfo = message;
            uploadIndex = 0;
            uploadNextMedia();
        } else {
            MessageManager.getInstance(getActivity().getApplicationContext()).requestAddMessage(message, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        }
    }

    /** Uploads the next pending media, or sends the message once all media are uploaded. */
    private void uploadNextMedia() {
        List<MessageMedia> list = messageInfo.getMedias();
        int size = list.size();
        // Example with two media: indexes 0 and 1 are uploaded in turn. When uploadIndex reaches
        // 2, the message is added and the index is reset for the next send.
        if (uploadIndex == size) {
            MessageManager.getInstance(getActivity().getApplicationContext()).requestAddMessage(messageInfo, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            uploadIndex = 0;
            return;
        }
        MessageMedia messageMedia = list.get(uploadIndex);
        TransferManager.getInstance(getActivity());
        // Each upload's response arrives as type 768 in onMessageReceived, which continues the
        // chain.
        TransferManager.upload(messageMedia.getFileId(), null, null, null, new ResponseCallback(this));
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        // Responses that arrive after the fragment is detached are ignored.
        if (isAdded()) {
            switch (response.getHeader().getType()) {
                case 1026:
                    dismissProgressDialog();
                    MessageResp resp = (MessageResp) response.getData();

                    if (resp != null) {
                        // Only code 1 calls popOrFinish. Other codes just dismiss the dialog and
                        // leave the form open for another try.
                        if (resp.getCode() == 1) {
                            popOrFinish();
                        }
                    }

                    break;

                case 768:
                    FileResponse fileResponse = (FileResponse) response.getData();
                    if (fileResponse != null && fileResponse.getCode() == 1) {
                        FileResponse.FileInfo fileIds = fileResponse.getFile();
                        if (fileIds != null && !StringUtils.isBlank(fileIds.getId())) {
                            String url = fileIds.getId();
                            List<MessageMedia> list = messageInfo.getMedias();
                            if (list != null && !list.isEmpty()) {
                                MessageMedia messageMedia = list.get(uploadIndex);
                                if (messageMedia != null) {
                                    // The returned file id replaces the value that was passed to
                                    // upload, so the added message refers to the uploaded file.
                                    messageMedia.setFileId(url);
                                    uploadIndex++;
                                    uploadNextMedia();
                                }
                            }
                        } else {
                            // A failed upload ends the chain without sending. uploadIndex is left
                            // as it is until the next send resets it.
                            showShortToast(R.string.action_failed);
                            dismissProgressDialog();
                        }
                    } else {
                        dismissProgressDialog();
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }
                    break;
                default:
                    super.onMessageReceived(response);
                    break;
            }
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.week_log_hint;
    }

    @Override
    protected int getEmptyContentErr() {
        return R.string.week_log_empty_toast;
    }

}
