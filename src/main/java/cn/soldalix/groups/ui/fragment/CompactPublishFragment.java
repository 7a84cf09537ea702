/*
 * Publishes a message carrying a name, an optional amount and a due date, on top of the content
 * handling of PublishMessageFragment. onViewCreated wires the inputs and a date picker preset to
 * the end of today. The picker appears when the date row is tapped and hides when the keyboard or
 * another input panel opens; confirming it updates selectedDate and its label. send checks the
 * name and date, builds the message, attaches a MoneyRecord JSON as the extension and saves it
 * locally. It then hands the message to MessageSyncManager when it has media, and otherwise calls
 * sendPublish.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageSyncManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.ChatMessage;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MoneyRecord;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.Date;

/**
 * 契约发布
 */
public final class CompactPublishFragment extends PublishMessageFragment implements PickerBase.PickerListener {

    DatePicker datePicker;
    private EditText nameInput;
    private EditText moneyInput;
    private TextView dateLabel;
    /**
     * Starts as the end of today. It becomes null only if the picker confirms without a date, and
     * send then refuses to send.
     */
    private Date selectedDate;

    /**
     * 创建一个片段对象, 必须使用此方法创建一个对象, 不要直接调用构造函数
     *
     * @param args 可以携带一些初始化参数
     * @return 片段对象
     */
    public static CompactPublishFragment newInstance(Bundle args) {
        CompactPublishFragment f = new CompactPublishFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.publish_compact;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTitleText() {
        return getString(R.string.publish_compact_title);
    }

    @Override
    protected int getHintRes() {
        return R.string.compact_content_hint;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected int getEmptyContentErr() {
        return R.string.compact_content_empty_toast;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void send() {
        String name = nameInput.getText().toString();
        if (StringUtils.isBlank(name)) {
            showToast(R.string.compact_name_empty_toast);
            return;
        }

        // The amount is optional; only the name and the date are required.
        String moneyStr = moneyInput.getText().toString();

        if (selectedDate == null) {
            showToast(R.string.compact_date_empty_toast);
            return;
        }

        Date now = new Date();
        Date selectedDateEnd = TimeFormatUtil.getDayEnd(selectedDate);
        // A date whose day has already ended only triggers a warning toast, and the message is
        // still sent.
        if (selectedDateEnd.before(now)) {
            showToast(R.string.compact_date_expire);
        }

        // A null message stops the send.
        MessageInfo messageInfo = buildMessage(true);
        if (messageInfo != null) {
            MoneyRecord moneyRecord = new MoneyRecord();
            moneyRecord.setName(name);
            if (!StringUtils.isBlank(moneyStr)) {
                try {
                    // Decimal input is rounded to the nearest whole number, so "12.5" becomes 13
                    // and "12.4" becomes 12.
                    moneyRecord.setMoney((int) Math.round(Double.parseDouble(moneyStr)));
                } catch (NumberFormatException e) {
                    // An amount that is not a number is treated as not given.
                }
            }

            getActivity();
            moneyRecord.setTime(TimeFormatUtil.formatFullTime(selectedDate));
            messageInfo.setExtension(moneyRecord.toJson());
            messageInfo.setGroupId(getGroupNumber());
            Utility.fillSenderInfo(messageInfo);
            fillMessage(messageInfo);

            MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
            String userId = UserInfo.getInstance().getUserId();
            // If the local save fails, nothing is sent and the input is kept.
            ChatMessage chatMessage = messageManager.saveLocalMessage(messageInfo, userId);
            if (chatMessage != null) {
                // Messages with media go through the sync manager by local message id and group
                // number; all others are published directly.
                if (messageInfo.getMedias() != null && !messageInfo.getMedias().isEmpty()) {
                    MessageSyncManager messageSyncManager = MessageSyncManager.getInstance(getActivity());
                    messageSyncManager.sendAsync(chatMessage.getMsgId(), chatMessage.getGroupNumber(), userId);
                } else {
                    sendPublish(messageManager, messageInfo, userId);
                }

                resetInput();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // R.id.item is the date row, and tapping it hides the keyboard before showing the picker.
        if (id == R.id.item) {
            hideKeyboard();
            if (datePicker != null) {
                datePicker.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.pick_image
                || id == R.id.at
                || id == R.id.tag
                || id == R.id.more
                || id == R.id.face) {
            // Opening any other input panel hides the picker first, and the base class then
            // handles the click.
            if (datePicker != null) {
                datePicker.setVisibility(View.GONE);
            }
            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onKeyboardHeight(int height) {
        super.onKeyboardHeight(height);
        // Hiding is posted to the picker's queue, and datePicker must already have been set by
        // onViewCreated.
        datePicker.post(new Runnable() {
            public void run() {
                datePicker.setVisibility(View.GONE);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameInput = (EditText) view.findViewById(R.id.compact_name);
        moneyInput = (EditText) view.findViewById(R.id.compact_money);
        // Accepts digits and a decimal point, matching the parsing in send.
        moneyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        TextView keyView = (TextView) view.findViewById(R.id.key);
        keyView.setText(R.string.compact_date_title);
        dateLabel = (TextView) view.findViewById(R.id.value);
        View dateView = view.findViewById(R.id.item);
        dateView.setOnClickListener(this);

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setVisibility(View.GONE);
        // The default end of today passes the expiry check in send until that day is over.
        selectedDate = new Date();
        selectedDate = TimeFormatUtil.getDayEnd(selectedDate);
        datePicker.setDate(selectedDate);
        datePicker.setDateOnly(true);
        datePicker.setPickerListener(this);

        getActivity();
        dateLabel.setText(TimeFormatUtil.formatDate(selectedDate));
    }

    @Override
    public void onSelectionConfirmed() {
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
            // A null date from the picker leaves the label showing the previous date.
            selectedDate = datePicker.getDate();
            if (selectedDate != null) {
                getActivity();
                dateLabel.setText(TimeFormatUtil.formatDate(selectedDate));
            }
        }

    }

    @Override
    public void onSelectionCleared() {
        // Cancelling only hides the picker, and the earlier date stays selected.
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
    }
}
