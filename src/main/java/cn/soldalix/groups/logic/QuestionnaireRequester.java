/*
 * Sends three GET-style queries about the members of a questionnaire, and on success caches the
 * returned member list as JSON. Each request carries a ResponseHeader holding a type code (1040,
 * 1042 or 1044) and a QuestionnaireRequestParams object. The dispatcher is built with both this
 * object and the caller's listener. onResponse uses the type code to choose which list to check
 * before it writes the cache.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.data.ReadStatusResponse;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;

import java.util.ArrayList;

/**
 * Holds no state of its own; everything a response needs travels inside the request header.
 */
public final class QuestionnaireRequester extends ContextHolder implements TransportResponse.ResponseListener {

    public QuestionnaireRequester(Context context) {
        super(context);
    }

    /**
     * Queues a read-status query for the questionnaire and returns a handle wrapping the queued
     * request. The ts parameter is always 0.
     */
    public final RequestHandle requestReadedQuery(String questionnaireId, String userId, String groupId, TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1040);

        QuestionnaireRequestParams params = new QuestionnaireRequestParams();
        params.setUserId(userId);
        params.setQuestionnaireId(questionnaireId);
        params.setGroupId(groupId);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/readed/query/%1$s.json?ts=%2$d", questionnaireId, 0L),
                null, header, new ResponseDispatcher(this, listener),
                ReadStatusResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * The path carries the group id before the questionnaire id, unlike the other two queries. The
     * response type is the same, and its readed list is the one that gets cached.
     */
    public final RequestHandle requestPersonQuery(String questionnaireId, String userId, String groupId, TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1042);

        QuestionnaireRequestParams params = new QuestionnaireRequestParams();
        params.setUserId(userId);
        params.setQuestionnaireId(questionnaireId);
        params.setGroupId(groupId);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/person/query/%1$s/%2$s.json?ts=%3$d", groupId, questionnaireId, 0L),
                null, header, new ResponseDispatcher(this, listener),
                ReadStatusResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Uses code 1044; its response is cached only if the root list is non-empty, not the readed
     * list.
     */
    public final RequestHandle requestJoinedQuestionnaires(String questionnaireId, String userId, String groupId, TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1044);

        QuestionnaireRequestParams params = new QuestionnaireRequestParams();
        params.setUserId(userId);
        params.setQuestionnaireId(questionnaireId);
        params.setGroupId(groupId);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/questionnaire/joined/%1$s.json?ts=%2$d", questionnaireId, 0L),
                null, header, new ResponseDispatcher(this, listener),
                ReadStatusResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader requestHeader = response.getHeader();
        int requestCode = requestHeader.getType();
        switch (requestCode) {
            case 1040:
            case 1042:
            case 1044:
                handlePointRequest(requestCode, response);
                break;
            // Responses with any other type code are ignored here.
            default:
        }
    }

    // Caches the returned member list under the read-members key.
    private void handlePointRequest(int requestCode, TransportResponse response) {
        ReadStatusResponse responseData = (ReadStatusResponse) response.getData();

        // Only a response with code 1 and a non-empty list is cached; a failure or empty list
        // writes nothing, so any earlier cache under the same key stays.
        if (responseData != null && responseData.getCode() == 1) {
            ArrayList<ReadStatusResponse.ReadUser> membersList = null;
            if (requestCode == 1044) {
                membersList = responseData.getRoot();
            } else {
               membersList = responseData.getReaded();
            }
            if (membersList != null && !membersList.isEmpty()) {
                // The extra must be the QuestionnaireRequestParams set by one of the request
                // methods; the cast assumes this.
                QuestionnaireRequestParams params = (QuestionnaireRequestParams) response.getHeader().getExtra();
                String questionnaireId = params.getQuestionnaireId();
                String userId = params.getUserId();
                String groupId = params.getGroupId();
                Context context = getContext();

                // The whole response object is cached, not just the list, so readers get both
                // lists and the code.
                Utility.saveJsonCache(context, userId, buildReadMembersKey(questionnaireId, userId, groupId), responseData);
            }
        }
    }

    /**
     * Builds the cache key from the three ids in order; for example, "q1", "u2", "g3" gives
     * "q1_u2_g3_readMembers". All three queries share this key for the same ids, so whichever
     * succeeds last overwrites the others.
     */
    public static String buildReadMembersKey(String id, String userId, String groupId) {
        return String.format("%1$s_%2$s_%3$s_readMembers", id, userId, groupId);
    }

    /**
     * A non-static inner class, so it can only be created through an instance of the outer class,
     * as the request methods do.
     */
    public final class QuestionnaireRequestParams {

        private String questionnaireId;
        private String userId;
        private String groupId;

        public final String getQuestionnaireId() {
            return questionnaireId;
        }

        public final void setQuestionnaireId(String value) {
            this.questionnaireId = value;
        }

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String value) {
            this.userId = value;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final void setGroupId(String value) {
            this.groupId = value;
        }
    }
}
