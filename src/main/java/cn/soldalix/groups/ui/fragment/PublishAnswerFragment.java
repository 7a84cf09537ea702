/*
 * Publishes a one-question poll built on PublishMessageFragment: the content field is the question
 * and each EditText in optionsContainer is an option. Three option rows are created when the
 * activity is created. More are appended, up to five, by the add button or by focusing the row at
 * index 2 or 3. send keeps the non-blank options, requires at least two, and wraps the question
 * and options into a Questionnaire stored as the message's extension JSON. It saves the message
 * locally, then sends it through MessageSyncManager when it has media or through sendPublish
 * otherwise.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageSyncManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class PublishAnswerFragment extends PublishMessageFragment implements View.OnClickListener {

    private String groupName;
    private String messageType;
    /**
     * Used both as the message's group id and as the key for looking up the sender's record in the
     * group.
     */
    private String groupNumber;
    private String groupId;
    /**
     * One filter instance is shared by every option field; it is created on first use and set to
     * 60 bytes on each setup.
     */
    private Utility.ByteLengthFilter lengthFilter;
    private LinearLayout optionsContainer;

    /**
     * Focusing the row at index 2 or 3 appends a row. With rows 0 to 2, focusing row 2 adds row 3;
     * focusing row 2 or 3 again adds row 4; at five rows nothing more is added. Rows 0 and 1 never
     * add.
     */
    public final class OptionFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // The tag is the 0-based index set in setupOptionItem; a field without a tag is
                // ignored.
                Integer tag = (Integer) view.getTag();
                if (tag != null) {
                    int position = tag;
                    if (position >= 2 && position < 4) {
                        addOption(position);
                    }
                }
            }
        }
    }

    public static PublishAnswerFragment newInstance(Bundle arguments) {
        PublishAnswerFragment f = new PublishAnswerFragment();
        f.setArguments(arguments);
        return f;
    }

    private void setupOptionItem(int index, View itemView) {
        EditText optionText = (EditText) itemView.findViewById(R.id.answer_option);
        // The hint shows a 1-based number while the tag keeps the 0-based index, so row 0 shows
        // option number 1.
        optionText.setHint(getString(R.string.answer_options_hint_fmt, index + 1));
        optionText.setTag(index);

        optionText.setOnFocusChangeListener(new OptionFocusListener());

        if (lengthFilter == null) {
            lengthFilter = new Utility.ByteLengthFilter(getActivity());
        }

        // Appends the byte filter after any existing filters instead of replacing them, so filters
        // already on the field still apply.
        InputFilter[] filters = optionText.getFilters();
        InputFilter[] target = new InputFilter[1 + (filters != null ? filters.length : 0)];
        if (filters != null && filters.length > 0) {
            System.arraycopy(filters, 0, target, 0, filters.length);
        }
        target[target.length - 1] = lengthFilter;
        optionText.setFilters(target);

        // 设置最大60个字节
        lengthFilter.setMaxLength(60);
    }

    /**
     * Despite its name, adds option rows and does not touch the keyboard: three rows when the
     * container is empty, otherwise one more unless five already exist.
     */
    private void showKeyboard() {
        View contentView = optionsContainer;
        int childCount = optionsContainer.getChildCount();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (childCount <= 0) {
            // 设置默认3个选项
            final int count = 3;
            for (int i = 0; i < count; i++) {
                View item = inflater.inflate(R.layout.options_item, optionsContainer, false);
                setupOptionItem(i, item);
                optionsContainer.addView(item);
            }
        } else if (childCount != 5) {
            View item = inflater.inflate(R.layout.options_item, optionsContainer, false);
            setupOptionItem(childCount, item);
            optionsContainer.addView(item);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_answer;
    }

    @Override
    protected void fillSenderInfo(MessageInfo info) {
        // The current user id is passed twice. When no record is found, the name and avatar from
        // Utility.fillSenderInfo are left as they were.
        DataHelper.GroupStudent gs = DataHelper.GroupStudent.queryLatest(
                getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
        if (gs != null) {
            info.setFromUserName(gs.getName());
            info.setFromUserAvatar(gs.getAvatar());
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.new_answer_title);
    }

    @Override
    protected int getHintRes() {
        return R.string.answer_title_hint;
    }

    @Override
    protected int getEmptyContentErr() {
        return R.string.answer_title_empty_tip;
    }

    protected void addOption(int position) {
        int childCount = optionsContainer.getChildCount();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Five is the row limit shared with showKeyboard; with 4 rows and position 2, a fifth row
        // with index 4 is added.
        if (childCount != position && childCount != 5) {
            View item = inflater.inflate(R.layout.options_item, optionsContainer, false);
            setupOptionItem(childCount, item);
            optionsContainer.addView(item);
        }
    }

    @Override
    protected boolean hasContent() {
        // Text in any option row counts as content even when the question field is empty.
        if (super.hasContent()) {
            return true;
        }

        int childCount = optionsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View item = optionsContainer.getChildAt(i);
            if (item != null) {
                EditText optionText = (EditText) item.findViewById(R.id.answer_option);
                if (optionText != null && optionText.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void send() {
        // A null result from buildMessage means its checks failed, and nothing is sent.
        MessageInfo info = buildMessage(true);
        if (info != null) {
            String title = info.getContent();

            ArrayList<String> options = new ArrayList<String>();
            int childCount = optionsContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View item = optionsContainer.getChildAt(i);
                if (item != null) {
                    EditText optionText = (EditText) item.findViewById(R.id.answer_option);
                    if (optionText != null) {
                        String o = optionText.getText().toString();
                        // Blank rows are skipped, so rows "A", " ", "B" give two options and pass
                        // the minimum.
                        if (!StringUtils.isBlank(o)) {
                            options.add(o);
                        }
                    }
                }
            }

            // At least two non-blank options are required; otherwise only a toast is shown and
            // nothing is saved.
            if (!options.isEmpty() && options.size() >= 2) {
                QuestionnaireResult.QuestionItem item = new QuestionnaireResult.QuestionItem();
                item.setTitle(title);
                ArrayList<QuestionnaireResult.QuestionOption> targetOptions =
                        new ArrayList<QuestionnaireResult.QuestionOption>();
                for (String a : options) {
                    QuestionnaireResult.QuestionOption option =
                            new QuestionnaireResult.QuestionOption();
                    // The option is added before its content is set; this works because the list
                    // holds the same object.
                    targetOptions.add(option);
                    option.setContent(a);
                }
                item.setOptions(targetOptions);

                QuestionnaireResult.Questionnaire answer = new QuestionnaireResult.Questionnaire();
                ArrayList<QuestionnaireResult.QuestionItem> items =
                        new ArrayList<QuestionnaireResult.QuestionItem>();
                items.add(item);
                answer.setQuestions(items);

                // The type comes from the "message_type" argument and the group id is set to the
                // group number.
                info.setType(messageType);
                info.setGroupId(groupNumber);
                // The generic sender fill runs first and the group-specific lookup second, so a
                // group record's name and avatar take precedence.
                Utility.fillSenderInfo(info);
                fillSenderInfo(info);
                // The question text was read into title above and now travels only inside the
                // questionnaire JSON, so the plain content is cleared.
                info.setContent((String) null);
                info.setExtensionType(answer.toJson());

                MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
                String userId = UserInfo.getInstance().getUserId();
                // If the local save returns null, nothing is sent and onPublished is not called.
                DataHelper.ChatMessage msg = mm.saveLocalMessage(info, userId);
                if (msg != null) {
                    // Messages with media go through the sync manager by message id; the rest are
                    // sent directly.
                    if (info.getMedias() != null && !info.getMedias().isEmpty()) {
                        MessageSyncManager.getInstance(getActivity()).sendAsync(
                                msg.getMsgId(), msg.getGroupNumber(), userId);
                    } else {
                        // 通过网络发送消息
                        sendPublish(mm, info, userId);
                    }
                    onPublished();
                }
            } else {
                showToast(R.string.answer_options_min_tip);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupName = args.getString("group_name");
        groupNumber = args.getString("group_number");
        messageType = args.getString("message_type");

        // optionsContainer is bound in onViewCreated, which runs before this, so the three default
        // rows can be added here.
        showKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_option: {
                // Each press adds one row until there are five.
                showKeyboard();
            }
            break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        optionsContainer = (LinearLayout) view.findViewById(R.id.options_view);
        view.findViewById(R.id.add_option).setOnClickListener(this);
    }
}
