/*
 * Shows a teacher-encouragement questionnaire that was stored in a chat message, lets the user
 * score each item, and sends the scores back. onCreate reads the message id, group, contact and
 * content URI from the arguments. onActivityCreated looks up the message, parses its action JSON,
 * and builds one row view per question. The check button gathers the scores and sends them through
 * MessageManager; a reply of type 1027 closes the screen on success. If any score has been
 * entered, pressing back first asks for confirmation.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.TeacherEncourageView;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each exit path calls popOrFinish, used both when input is missing and after a successful submit.
 */
public final class TeacherEncourageFragment extends BaseFragment implements DialogInterface.OnClickListener, View.OnClickListener, BackHandleFragment {

    private Uri mContentUri;
    private String mTitle;
    private String mSubTitle;
    private String mMsgId;
    private String mGroupNumber;
    private String mContactId;

    private TextView mSubTitleView;
    private LinearLayout mRootView;

    private List<TeacherEncourageView> mEncourageViews;
    /**
     * Set only once the rows are built, so it is non-null whenever mEncourageViews is non-empty.
     */
    private QuestionnaireResult.Questionnaire mEncourageInfo;
    private ConfirmDialog mConfirmDialog;

    public static TeacherEncourageFragment newInstance(Bundle args) {
        TeacherEncourageFragment fragment = new TeacherEncourageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.teacher_encourage, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        // Replies that arrive after the fragment is detached are ignored completely, so super is
        // not called for them either.
        if (isAdded()) {
            super.onMessageReceived(response);
            ResponseHeader header = response.getHeader();
            int type = header.getType();
            switch (type) {
                case 1027: {
                    dismissProgressDialog();
                    MessageResp resp = (MessageResp) response.getData();
                    // A missing body or any code other than 1 shows an error and keeps the screen
                    // open, so the user can submit again.
                    if (resp == null || resp.getCode() != 1) {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                        break;
                    }
                    popOrFinish();
                } break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point onViewCreated has already run and set mRootView, which the rows are added
        // to below. Each missing or blank step (message id, stored message, action text, parsed
        // questionnaire, question list) exits the screen.
        if (StringUtils.isBlank(mMsgId)) {
            popOrFinish();
        } else {
            DataHelper.ChatMessage chatMsg = DataHelper.ChatMessage.queryMessage(getActivity(), mContentUri, mMsgId, UserInfo.getInstance().getUserId());
            if (null == chatMsg) {
                popOrFinish();
            } else {
                String questionnaire = chatMsg.getAction();
                if (StringUtils.isBlank(questionnaire)) {
                    popOrFinish();
                } else {
                    QuestionnaireResult.Questionnaire encourageInfo = QuestionnaireResult.Questionnaire.fromJson(questionnaire);
                    if (null == encourageInfo) {
                        popOrFinish();
                    } else {
                        List<QuestionnaireResult.QuestionItem> encourageItems = encourageInfo.getQuestions();
                        if (null == encourageItems || encourageItems.isEmpty()) {
                            popOrFinish();
                        } else {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());

                            mEncourageViews = new ArrayList<>();
                            // Rows are numbered from 1 in list order; for three questions, the
                            // rows get 1, 2 and 3.
                            int seqNo = 1;
                            for (QuestionnaireResult.QuestionItem encourageItem : encourageItems) {
                                TeacherEncourageView view = (TeacherEncourageView) inflater.inflate(R.layout.teacher_encourage_view, mRootView, false);
                                view.bind(seqNo, encourageItem);
                                // The tag holds the question id, which onConfirmClicked and
                                // handleBackPressed read back as a Long.
                                view.setTag(encourageItem.getId());
                                mEncourageViews.add(view);
                                mRootView.addView(view);
                                seqNo++;
                            }
                            mEncourageInfo = encourageInfo;
                        }
                    }
                }
            }
        }

        // The member is looked up by user, message id and contact id, and the subtitle becomes the
        // name plus a role label: "2" adds the teacher label and "3" the parent label.
        if (!StringUtils.isBlank(mContactId)) {
            DataHelper.GroupMember member = DataHelper.GroupMember.queryMember(getActivity(), CacheContract.Mm.URI,
                    UserInfo.getInstance().getUserId(), mMsgId, mContactId);
            if (null != member) {
                String memberName = member.getName();
                String userType = member.getUType();
                StringBuilder builder = new StringBuilder();
                builder.append(memberName);
                if ("2".equals(userType)) {
                    builder.append(getString(R.string.group_members_teacher));
                } else if ("3".equals(userType)) {
                    builder.append(getString(R.string.group_members_parent));
                }

                // A result of one character or less leaves the subtitle from the arguments in
                // place; for example, a one-letter name with no role suffix is not used.
                if (builder.length() > 1) {
                    mSubTitleView.setText(builder.toString());
                }
            }
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                onConfirmClicked();
                break;
        }
    }

    /**
     * Does nothing if no rows were built. Otherwise it builds a new item per row with only the id
     * and score, in row order.
     */
    private void onConfirmClicked() {
        if (mEncourageViews == null || mEncourageViews.isEmpty()) {
            return;
        }

        List<QuestionnaireResult.QuestionItem> resultList = new ArrayList<>();
        for (TeacherEncourageView view : mEncourageViews) {
            QuestionnaireResult.QuestionItem item = new QuestionnaireResult.QuestionItem();
            item.setId((Long) view.getTag());
            int score = view.getScore();
            item.setScore(score);
            // Any row with a score of zero or less stops the whole submit with a toast, so only
            // fully scored questionnaires are sent.
            if (score <= 0) {
                showShortToast(R.string.teacher_encourage_empty_tip);
                return;
            }
            resultList.add(item);
        }

        if (!resultList.isEmpty()) {
            QuestionnaireResult.Questionnaire resultInfo = new QuestionnaireResult.Questionnaire();
            // The message id and questionnaire id are copied from the parsed questionnaire, and
            // the questions are replaced by the scored items.
            resultInfo.setMsgId(mEncourageInfo.getMsgId());
            resultInfo.setId(mEncourageInfo.getId());
            resultInfo.setQuestions(resultList);

            String msgId = mMsgId;
            if (!StringUtils.isBlank(msgId)) {
                initHandler();
                // The progress dialog is closed again in onMessageReceived when the type 1027
                // reply arrives.
                showProgressDialog(getString(R.string.submitting_data), true);
                MessageManager.getInstance(getActivity().getApplicationContext()).sendJoinMessage(mGroupNumber, msgId,
                        UserInfo.getInstance().getUserId(), resultInfo, 4, new ResponseCallback(this), mContentUri, "1032");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed with the view so it is not left showing after the view is gone.
        if (mConfirmDialog != null) {
            if (mConfirmDialog.isShowing()) {
                mConfirmDialog.dismiss();
            }
            mConfirmDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        mContentUri = data.getParcelable("content_uri");
        mTitle = data.getString("title");
        mSubTitle = data.getString("sub_title");
        mMsgId = data.getString("msg_id");
        mGroupNumber = data.getString("group_number");
        mContactId = data.getString("contact_id");
        // A blank message id exits immediately; onActivityCreated checks the same condition again.
        if (StringUtils.isBlank(mMsgId)) {
            popOrFinish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(mTitle));

        mSubTitleView = (TextView) view.findViewById(R.id.sub_title_text);
        mSubTitleView.setText(StringUtils.nullToEmpty(mSubTitle));

        mRootView = (LinearLayout) view.findViewById(R.id.root_view);
        // Clears the container so it only holds the question rows that onActivityCreated inflates.
        mRootView.removeAllViews();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any click reported by the confirm dialog closes the screen, whichever button it was.
        popOrFinish();
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false lets the normal back handling go ahead; it does so when there are no
        // rows or every score is zero or less.
        if (mEncourageViews == null || mEncourageViews.isEmpty()) {
            return false;
        }

        List<QuestionnaireResult.QuestionItem> resultList = new ArrayList<>();
        for (TeacherEncourageView view : mEncourageViews) {
            QuestionnaireResult.QuestionItem item = new QuestionnaireResult.QuestionItem();
            item.setId((Long) view.getTag());
            int score = view.getScore();
            item.setScore(score);
            // The first row with a positive score opens the confirm dialog and consumes the back
            // press.
            if (score > 0) {
                mConfirmDialog = ViewUtil.createConfirmCancelDialog(getActivity(), this);
                mConfirmDialog.show();
                return true;
            }
            resultList.add(item);
        }
        return false;
    }
}
