/*
 * Shows one questionnaire as a list: a header with its title and score, then one row per question
 * whose options are picked through ExampleView. onCreate reads the arguments and onViewCreated
 * builds the views. onActivityCreated then registers a ContentObserver on getDataUri(categoryId)
 * and calls loadData, which writes into those views, so this order is required. Option clicks fill
 * the answers map, and the OK button confirms and sends a reduced questionnaire through
 * sendSubmission. Any change under the observed URI reloads the screen, and subclasses may replace
 * getDataUri, loadQuestionnaire and sendSubmission to change where data is read and sent.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExampleView;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExampleFragment extends BaseFragment implements DialogInterface.OnClickListener, Handler.Callback, View.OnClickListener, BackHandleFragment, ExampleView.ItemClickListener {

    /**
     * Created with this fragment as its callback, so messages sent to it, such as the observer's
     * reload request, are handled in handleMessage.
     */
    private Handler handler = new Handler(this);
    private DataObserver dataObserver;
    private ListView listView;
    private ExampleAdapter adapter;

    private String msgId;

    private View itemView;
    private TextView titleView;
    private TextView valueView;

    /**
     * Last questionnaire read by loadData; while it is still null the OK button does nothing.
     */
    QuestionnaireResult.Questionnaire questionnaire;

    /**
     * Maps a question id to the chosen option id, one entry per answered question. It is created
     * lazily on the first click, so it may be null.
     */
    HashMap<Long, Long> answers;

    private String title;

    private ImageButton okButton;

    private ConfirmDialog confirmDialog;

    /**
     * Copied from the loaded questionnaire. When true, the list is read-only, the OK button is
     * hidden, the earned score is shown and back never asks for confirmation.
     */
    private boolean joinFlag;

    /**
     * Owner key taken from the arguments. It is passed to getDataUri for both loading and
     * observing, and to sendSubmission in the msgId position.
     */
    String categoryId;

    private ConfirmDialog cancelDialog;

    /**
     * Creates the adapter once and wires this fragment as its option click listener, so
     * onViewCreated and loadData work on the same adapter.
     */
    private ExampleAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ExampleAdapter(getActivity());
            adapter.setItemClickListener(this);
        }
        return adapter;
    }

    public static ExampleFragment newInstance(Bundle extras) {
        ExampleFragment fragment = new ExampleFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public final boolean handleBackPressed()  {
        boolean showDialog;
        // Confirmation is needed only when there are answers and the questionnaire is not yet
        // joined. The method returns true only when it shows the dialog, whose clicks arrive at
        // onClick(DialogInterface, int).
        if (!joinFlag && answers != null && !answers.isEmpty()) {
            cancelDialog = ViewUtil.createConfirmCancelDialog(getActivity(), this);
            cancelDialog.show();
            showDialog = true;
        } else {
            showDialog = false;
        }
        return showDialog;
    }

    protected Uri getDataUri(String groupNumber) {
        // Default source: the groupNumber (in practice categoryId) appended as a path segment to
        // the CNO URI.
        return Uri.withAppendedPath(CacheContract.Ccm.CNO_URI, groupNumber);
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    protected QuestionnaireResult.Questionnaire loadQuestionnaire(String msgId, String ownerId) {
        QuestionnaireResult.Questionnaire questionnaire = null;
        // Looks up the submission detail for the current user. No row or blank content yields
        // null, which loadData handles by finishing the activity.
        DataHelper.SubmissionDetail detail = DataHelper.SubmissionDetail.queryDetail(getActivity(), getDataUri(ownerId), msgId, UserInfo.getInstance().getUserId());
        if (detail != null) {
            String json = detail.getContent();
            if (!StringUtils.isBlank(json)) {
                questionnaire = QuestionnaireResult.Questionnaire.fromJson(json);
            }
        }
        return questionnaire;
    }

    //　选项点击
    @Override
    public final void onItemClick(long qId, long oId) {
        if (answers == null) {
            answers = new HashMap<Long, Long>();
        }
        // Putting the new option replaces any earlier choice, so a question keeps only the last
        // option clicked. The refresh rebinds the rows so the selection shows.
        if (answers.containsKey(qId)) {
            answers.remove(qId);
        }
        answers.put(qId, oId);
        getAdapter().notifyDataSetChanged();
    }

    protected void sendSubmission(QuestionnaireResult.Questionnaire questionnaire, String msgId, String ownerId, TransportResponse.ResponseListener listener) {
        new CourseCollegeManager(getActivity().getApplicationContext()).submitQuestionnaire(questionnaire, msgId, ownerId, listener);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }

        // Every response received while attached closes the progress dialog shown on submit,
        // before its type is checked.
        dismissProgressDialog();

        switch (response.getHeader().getType()) {
            // A 3077 reply is a success only when its data is non-null with code 1. A null body or
            // any other code falls through to the error message.
            case 3077: {
                BaseResponse resp = (BaseResponse) response.getData();
                if (resp != null) {
                    if (resp.getCode() == 1) {
                        break;
                    }
                }

                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // What 1 is sent only by DataObserver.onChange and reloads the questionnaire for the
        // stored msgId. Returning false lets the Handler's own handleMessage run as well.
        switch (msg.what) {
            case 1:
                loadData(msgId);
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered only once per view lifetime, because onDestroyView unregisters it and clears
        // the field so that a recreated view registers again. Passing true also reports changes to
        // URIs below this one.
        if (dataObserver == null) {
            dataObserver = new DataObserver(handler);
            getActivity().getContentResolver().registerContentObserver(getDataUri(categoryId), true, dataObserver);
        }
        loadData(msgId);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any click delivered here comes from the back-press cancel dialog, which was given this
        // fragment as its listener, and leaves the screen.
        popOrFinish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:{
                if (questionnaire == null) {
                    break;
                }

                List<QuestionnaireResult.QuestionItem> questions = questionnaire.getQuestions();
                if (questions == null || questions.isEmpty()) {
                    break;
                }

                String tip =getString(R.string.submit_question);
                // Worked example: with 5 questions and 3 answered, selectedCount is 3, so the tip
                // becomes the unanswered format with 2. When all are answered, the plain submit
                // text stays.
                int count = questions.size();

                int selectedCount = 0;
                if (answers != null) {
                    selectedCount = answers.size();
                }

                if (selectedCount != count) {
                    tip = getString(R.string.submit_question_tip_title, count - selectedCount);
                }

                confirmDialog = ViewUtil.newCustomDialog(getActivity());
                confirmDialog.setTitle(R.string.tip);
                confirmDialog.setMessage(tip);
                // Cancel has no listener, so it only closes the dialog.
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 提交
                                showProgressDialog(getString(R.string.submitting_data), true);
                                // The copy carries only the ids plus, for each answered question,
                                // one option holding the chosen id. Unanswered questions are left
                                // out, and with no answers an empty question list is sent.
                                QuestionnaireResult.Questionnaire q = new QuestionnaireResult.Questionnaire();
                                q.setId(questionnaire.getId());
                                q.setMsgId(questionnaire.getMsgId());
                                List<QuestionnaireResult.QuestionItem> questions = new ArrayList<QuestionnaireResult.QuestionItem>();
                                q.setQuestions(questions);
                                if (answers != null && !answers.isEmpty()) {
                                    for (Map.Entry<Long, Long> e : answers.entrySet()) {
                                        QuestionnaireResult.QuestionItem item = new QuestionnaireResult.QuestionItem();
                                        questions.add(item);
                                        item.setId(e.getKey());
                                        List<QuestionnaireResult.QuestionOption> options = new ArrayList<QuestionnaireResult.QuestionOption>();
                                        item.setOptions(options);
                                        QuestionnaireResult.QuestionOption option = new QuestionnaireResult.QuestionOption();
                                        option.setId(e.getValue());
                                        options.add(option);
                                    }
                                }
                                // initHandler is called before the request is sent. categoryId
                                // goes in the msgId position and the current user id goes in as
                                // owner.
                                initHandler();
                                sendSubmission(q, categoryId, UserInfo.getInstance().getUserId(), new ResponseCallback(ExampleFragment.this));
                            }
                        }
                );
                confirmDialog.show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.msgId = bundle.getString("msg_id");
        this.title = bundle.getString("title");
        categoryId = bundle.getString("category_id");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataObserver != null) {
            // Stops reloads once the views that loadData writes into are gone.
            getActivity().getContentResolver().unregisterContentObserver(dataObserver);
            dataObserver = null;
        }
        // Open dialogs are closed and dropped together with the view.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }

        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.list);

        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
        ViewUtil.showLeftBackButton(view, this);
        // Kept because loadData shows or hides it according to joinFlag.
        okButton = ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.example_header_view, listView, false);
        itemView = headerView.findViewById(R.id.item);
        titleView = (TextView) headerView.findViewById(R.id.title);
        valueView = (TextView) headerView.findViewById(R.id.value);
        // Added as a non-selectable header before setAdapter. loadData later fills its title and
        // value views and makes the item visible.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(getAdapter());
    }

    private void loadData(String msgId) {
        questionnaire = loadQuestionnaire(msgId, categoryId);
        // With nothing to show, the whole activity is finished rather than an empty list being
        // displayed.
        if (questionnaire == null) {
            getActivity().finish();
            return;
        }

        joinFlag = questionnaire.getJoinFlag();
        if (!joinFlag) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }

        String title = questionnaire.getTitle();
        titleView.setText(StringUtils.nullToEmpty(title));

        itemView.setVisibility(View.VISIBLE);
        // With no full score, the value text is left as it was.
        if (questionnaire.getFullScore() != null){
            String fullScore = getString(R.string.full_score_fmt, questionnaire.getFullScore());
            if (!joinFlag) {
                valueView.setText(StringUtils.nullToEmpty(fullScore));
            } else {
                String score;
                int endPosition = 0;// 有分值部分的开始位置
                if (questionnaire.getScore() != null) {
                    score = getString(R.string.score_fmt, questionnaire.getScore());
                } else {
                    score = getString(R.string.score_fmt, 0);
                }
                StringBuilder sb = new StringBuilder();
                // The colored span starts where the full score text ends. For example, if
                // fullScore has 8 characters and score has 5, indexes 8 to 13 get the encourage
                // color.
                endPosition = fullScore.length();
                sb.append(fullScore);
                sb.append(score);
                SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.encourage_text_color));// 评分数字的颜色
                builder.setSpan(span, endPosition, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置评分数开始设置颜色位置
                valueView.setText(builder);
            }
        }

        List<QuestionnaireResult.QuestionItem> items = questionnaire.getQuestions();

        ExampleAdapter adapter = getAdapter();
        // readOnly is set before the items, so bindView for these rows follows the current
        // joinFlag.
        adapter.setReadOnly(joinFlag);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private final class ExampleAdapter extends BaseListAdapter {

        /**
         * Resolved once from the constructor's context and used to color two parts of each
         * question title.
         */
        private int secondTextColor;

        public ExampleAdapter(Context context) {
            super(context);
            secondTextColor = context.getResources().getColor(R.color.second_text_color);
        }

        @Override
        public final View createItemView(ViewHolder holder, ViewGroup parent) {
            ItemViewHolder h = (ItemViewHolder) holder;
            final View view = getInflater().inflate(R.layout.example_list_item, parent, false);
            h.titleView = (TextView) view.findViewById(R.id.title);
            h.exampleView = (ExampleView) view.findViewById(R.id.example_view);
            return view;
        }

        @Override
        public final ViewHolder createHolder() {
            return new ItemViewHolder();
        }

        @Override
        public final void bindView(ViewHolder holder, Object item, int position) {
            ItemViewHolder h = (ItemViewHolder) holder;
            QuestionnaireResult.QuestionItem questionItem = (QuestionnaireResult.QuestionItem) item;
            String titleStr = questionItem.getTitle();
            int score = 0;
            if (questionItem.getScore() != null){
                score = questionItem.getScore();
            }
            String title = getContext().getString(R.string.question_title_fmt, position + 1, StringUtils.nullToEmpty(titleStr), score);
            SpannableStringBuilder builder = new SpannableStringBuilder(title);
            int endPosition = 0;// 题号的结束位置
            int startPosition = 0;// 分值开始的那个位置
            // Example: position 9 is question 10, which has two digits, so the first span covers
            // indexes 0 to 3: the number plus the one character after it.
            endPosition = String.valueOf(position + 1).length();
            endPosition = endPosition + 1;
            ForegroundColorSpan span2 = new ForegroundColorSpan(secondTextColor);
            builder.setSpan(span2, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The score part is taken to start at the last full-width opening parenthesis in the
            // formatted title and to run to its end.
            startPosition = title.lastIndexOf("（");// 分值开始的那个位置
            endPosition = title.length();
            ForegroundColorSpan span = new ForegroundColorSpan(secondTextColor);
            builder.setSpan(span, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            h.titleView.setText(builder);
            // Editable rows restore the saved option for their question and get the click
            // listener; read-only rows drop the listener.
            if (!readOnly) {
                long qId = questionItem.getId();
                if (answers != null) {
                    if (answers.containsKey(qId)) {
                        h.exampleView.setSelectedId(answers.get(qId));
                    }
                }
                h.exampleView.setItemClickListener(itemClickListener);
            } else {
                h.exampleView.setItemClickListener(null);
            }
            h.exampleView.bind(getContext(), questionItem, readOnly);
        }

        public final class ItemViewHolder implements ViewHolder {
            private TextView titleView;
            private ExampleView exampleView;
        }

        private ExampleView.ItemClickListener itemClickListener;

        public final void setItemClickListener(ExampleView.ItemClickListener l) {
            itemClickListener = l;
        }

        private boolean readOnly;

        public final void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }
    }

    /**
     * Forwards content changes to the fragment's handler instead of reloading directly. The
     * handler passed to super decides which thread onChange runs on.
     */
    private final class DataObserver extends ContentObserver {

        private Handler handler;

        public DataObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes that arrive after the fragment is detached are dropped.
            if (!isAdded()) {
                return;
            }

            ExampleFragment.this.handler.sendEmptyMessage(1);
        }
    }
}
