/*
 * Specializes the questionnaire screen using a "group_type" argument: it reads and watches data
 * through message storage URIs, and submits through MessageManager with an endpoint chosen by
 * group type. onCreate must set groupType before the base class's onActivityCreated runs. That
 * base method calls getDataUri both to register its observer and to load data, and getDataUri
 * depends on groupType. Replies of type 1035 are checked here after the base class has handled its
 * own type.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;

public final class CommonExampleFragment extends ExampleFragment {

    private String groupType;

    private String submitPath;

    public static CommonExampleFragment newInstance(Bundle extras) {
        CommonExampleFragment fragment = new CommonExampleFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected final Uri getDataUri(String groupNumber) {
        // Only the value "10" selects the shared sub URI, which ignores groupNumber. A null or
        // blank type, or any other value such as "12", uses the per-group message URI.
        if (StringUtils.isBlank(groupType) || !"10".equals(groupType)) {
            return MessageManager.buildMessageUri(groupNumber);
        } else {
            return CacheContract.M.SUB_URI;
        }
    }

    @Override
    protected final QuestionnaireResult.Questionnaire loadQuestionnaire(String msgId, String ownerId) {
        QuestionnaireResult.Questionnaire questionnaire = null;
        // Reads a chat message row instead of the base class's submission detail, and its JSON
        // content becomes the questionnaire. A missing row or blank content returns null, which
        // makes the base loadData finish the activity.
        DataHelper.ChatMessage message = DataHelper.ChatMessage.queryMessage(getActivity(), getDataUri(ownerId), msgId, UserInfo.getInstance().getUserId());
        if (message != null) {
            String json = message.getContent();
            if (!StringUtils.isBlank(json)) {
                questionnaire = QuestionnaireResult.Questionnaire.fromJson(json);
            }
        }
        return questionnaire;
    }

    @Override
    protected final void sendSubmission(QuestionnaireResult.Questionnaire questionnaire, String msgId, String ownerId, TransportResponse.ResponseListener listener) {
        // The base class passes its categoryId in the msgId position, so this URI is the same one
        // its observer watches.
        MessageManager.getInstance(getActivity().getApplicationContext()).submitQuestionnaire(submitPath, questionnaire, msgId, ownerId, getDataUri(msgId), listener);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }

        // Runs after the base handler has already dismissed the progress dialog. A 1035 reply
        // counts as success only when its data is non-null with code 1; anything else shows an
        // error.
        switch (response.getHeader().getType()) {
            case 1035: {
                MessageResp resp = (MessageResp) response.getData();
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
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without this key, groupType stays null, which selects the message URI and the
        // questionnaire submit path.
        if (bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        // Types 12, 13 and 14 submit to the praxis endpoint; every other value, including null,
        // uses the questionnaire endpoint.
        if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
            submitPath = "/rest/subjectmerge/submit/praxis.json";
        } else {
            submitPath = "/rest/subscribe/submit/questionnaire.json";
        }
    }
}
