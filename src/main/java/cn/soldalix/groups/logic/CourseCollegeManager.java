/*
 * Builds course and university-subject requests, queues them on the app's request queue, and
 * caches results locally when replies arrive. Each query method tags a ResponseHeader with a
 * numeric type and a RequestParams holder, then hands the request a ResponseDispatcher built from
 * this manager and the caller's listener. onResponse reads that type and holder back. Types 3072
 * to 3074 store the parsed response as a JSON cache entry under a key from joinKeys. Types 3075
 * and 3077 write the returned resources into the content provider as one batch through
 * saveCourseMessages. sendMessageStatus gives its request the caller's listener directly, so its
 * replies do not pass through this manager.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CourseListData;
import cn.soldalix.groups.logic.transport.data.DataListResponse;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.logic.transport.data.ResourceResult;
import cn.soldalix.groups.logic.transport.data.SubjectInfo;
import cn.soldalix.groups.logic.transport.data.SubjectPageResponse;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the response listener for its own queries; the Context from ContextHolder is used to
 * build requests, to reach the content resolver and to write JSON cache entries.
 */
public final class CourseCollegeManager
    extends ContextHolder
    implements TransportResponse.ResponseListener {

    public CourseCollegeManager(Context context) {
        super(context);
    }

    /**
     * Per-request values stored in the header extra, so onResponse can recover which user, course
     * and key parts a reply belongs to.
     */
    public final class RequestParams {

        /**
         * Read back in onResponse as the user id; it is the first part of cache keys and the
         * userId column for saved messages.
         */
        private String primaryId;

        /**
         * Middle part of the cache key; for the by-id query it is the same value placed into the
         * URL.
         */
        private String secondaryId;

        /**
         * Last part of the cache key; joinKeys drops it when blank.
         */
        private String tag;

        /**
         * Read as the course id by the message types 3075 and 3077, and appended to the
         * course-message URI when saving.
         */
        private String extra;

        /**
         * Used only by the message types; the value 0 also makes saveCourseMessages delete cached
         * messages missing from the reply, and 0 is the default when it is never set.
         */
        private int type;

        public final String getPrimaryId() {
            return primaryId;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setPrimaryId(String primaryId) {
            this.primaryId = primaryId;
        }

        public final String getSecondaryId() {
            return secondaryId;
        }

        public final void setSecondaryId(String secondaryId) {
            this.secondaryId = secondaryId;
        }

        public final String getTag() {
            return tag;
        }

        public final void setTag(String tag) {
            this.tag = tag;
        }

        public final String getExtra() {
            return extra;
        }

        public final void setExtra(String extra) {
            this.extra = extra;
        }

        public final int getType() {
            return type;
        }
    }

    /**
     * Posts a JSON body (subject id from lastId, page from type, extension type from tag) and tags
     * the reply 3075. lastId is also stored as the params' extra, so the reply's resources are
     * saved under that course id. Passing type 0 turns on pruning: if three resources come back,
     * that user's rows for the course whose msgId is not among the three are deleted.
     */
    public final RequestHandle queryUniversitySubject(String userId, String lastId, int type, String tag, TransportResponse.ResponseListener responseListener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(3075);

        RequestParams params = new RequestParams();
        params.setExtra(lastId);
        params.setPrimaryId(userId);
        params.setType(type);

        SubjectPageResponse.SubjectQuery requestData = new SubjectPageResponse.SubjectQuery();
        requestData.setSubjectId(lastId);
        requestData.setPage(type);
        requestData.setExtensionType(tag);
        // The params travel in the header, not in the body; onResponse finds them only there.
        requestHeader.setExtra(params);

        String data = GsonProvider.getGson().toJson(requestData);
        GsonRequest request = new GsonRequest(getContext(), 1, ServerUrls.getServerUrl("/rest/universitysubject/query.json"),
                data, requestHeader, new ResponseDispatcher(this, responseListener), SubjectPageResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Sends a request with method code 0 and no body. The URL is a caller-supplied pattern filled
     * with secondaryId and seed, and the reply is parsed as a CategoryResponse. A successful reply
     * with a non-empty category list is cached under joinKeys(primaryId, secondaryId, tag); for
     * example, "u1", "42" and "hot" give the key "u1_42_hot".
     */
    public final RequestHandle querySubjectDetail(String primaryId, String secondaryId,String url, String tag, long seed, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(3073);

        RequestParams params = new RequestParams();
        params.setPrimaryId(primaryId);
        params.setSecondaryId(secondaryId);
        params.setTag(tag);
        requestHeader.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0, ServerUrls.formatUrl(url, secondaryId, seed), null,
                requestHeader, new ResponseDispatcher(this, listener), CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Same flow as querySubjectDetail, but tagged 3074 and parsed as a DataListResponse; it is
     * cached only when its data list is non-empty.
     */
    public final RequestHandle querySubjectList(String primaryId, String secondaryId,String url, String tag, long seed, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(3074);

        RequestParams params = new RequestParams();
        params.setPrimaryId(primaryId);
        params.setSecondaryId(secondaryId);
        params.setTag(tag);
        requestHeader.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0, ServerUrls.formatUrl(url, secondaryId, seed), null,
                requestHeader, new ResponseDispatcher(this, listener), DataListResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Fetches one subject page with type 3072. In the fixed pattern, extra fills the %1$s slot and
     * ts fills the %2$d slot. The reply is cached under joinKeys(userId, extra, tag) when it has
     * subjects.
     */
    public final RequestHandle queryUniversitySubjectById(String userId, String extra, String tag, long ts, TransportResponse.ResponseListener responseListener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(3072);

        RequestParams params = new RequestParams();
        params.setPrimaryId(userId);
        params.setSecondaryId(extra);
        params.setTag(tag);
        requestHeader.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 0, ServerUrls.formatUrl("/rest/universitysubject/query/%1$s.json?ts=%2$d", extra, ts),
                null, requestHeader, new ResponseDispatcher(this, responseListener), SubjectPageResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Wraps the questionnaire in a QuestionnaireResult and posts its JSON. The reply is parsed as
     * a SubjectPageResponse and handled by the same saving branch as 3075. Type -1 means the save
     * never prunes, so a submission only inserts, updates or deletes the resources it returns.
     */
    public final RequestHandle submitQuestionnaire(QuestionnaireResult.Questionnaire request, String userId, String cId, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(3077);

        RequestParams params = new RequestParams();
        params.setExtra(userId);
        params.setPrimaryId(cId);
        params.setType(-1);
        requestHeader.setExtra(params);

        QuestionnaireResult req = new QuestionnaireResult();
        req.questionnaire = request;
        GsonRequest httpRequest = new GsonRequest(getContext(), 1, ServerUrls.getServerUrl("/rest/universitysubject/submit/questionnaire.json"),
                req.toJson(), requestHeader, new ResponseDispatcher(this, listener), SubjectPageResponse.class);
        MGApp.getRequestQueue().add(httpRequest);
        return new RequestHandle(httpRequest);
    }

    /**
     * Posts a one-element JSON list holding a single watch record to the path given as action.
     * userId and msgId must be decimal numbers; otherwise Long.valueOf or Long.parseLong throws
     * NumberFormatException before anything is queued.
     */
    public final RequestHandle sendMessageStatus(String userId, String action, String msgId, String tag, long watchTime, TransportResponse.ResponseListener listener) {
        ResponseHeader requestHeader = new ResponseHeader();
        requestHeader.setType(3076);
        // The extra here is the raw user id string, not a RequestParams. onResponse casts its
        // extra to RequestParams, so the request below is given the caller's listener directly and
        // not a dispatcher.
        requestHeader.setExtra(userId);

        List<CourseListData.WatchRecord> requestData = new ArrayList<CourseListData.WatchRecord>();
        CourseListData.WatchRecord cwr = new CourseListData.WatchRecord();
        cwr.setUserId(Long.valueOf(userId));
        cwr.setMediaId(Long.parseLong(msgId));
        cwr.setType(tag);
        cwr.setWatchTime(watchTime);
        requestData.add(cwr);

        String data = GsonProvider.getGson().toJson(requestData);
        GsonRequest request = new GsonRequest(getContext(), 1, ServerUrls.getServerUrl(action),
                data, requestHeader, listener, BaseResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Every request routed here must carry a RequestParams in its header extra; any other extra
     * fails the cast with ClassCastException. For 3072 to 3074, a cache write happens only when
     * the code is 1 and the returned list is non-empty, so a failed or empty reply leaves any
     * earlier entry untouched. Unknown types are ignored.
     */
    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader requestHeader = response.getHeader();
        RequestParams params = (RequestParams) requestHeader.getExtra();
        final String userId = params.getPrimaryId();
        String secondaryId = params.getSecondaryId();
        String tag  = params.getTag();
        switch (requestHeader.getType()) {
            case 3072: {
                String key = joinKeys(userId, secondaryId, tag);
                SubjectPageResponse cbs = (SubjectPageResponse) response.getData();
                if (cbs != null && cbs.getCode() == 1) {
                    List<SubjectInfo> subjects = cbs.getSubjects();
                    if (subjects != null && !subjects.isEmpty()) {
                        Utility.saveJsonCache(getContext(), userId, key, cbs);
                    }
                }
            }
            break;

            case 3073: {
                String key = joinKeys(userId, secondaryId, tag);
                CategoryResponse cbs = (CategoryResponse) response.getData();
                if (cbs != null && cbs.getCode() == 1) {
                    List categorys = cbs.getCategorys();
                    if (categorys != null && !categorys.isEmpty()) {
                        Utility.saveJsonCache(getContext(), userId, key, cbs);
                    }
                }
            }
            break;

            case 3074: {
                String key = joinKeys(userId, secondaryId, tag);
                DataListResponse cbs = (DataListResponse) response.getData();
                if (cbs != null && cbs.getCode() == 1) {
                    List<DataListResponse.KeyValue> datas = cbs.getDatas();
                    if (datas != null && !datas.isEmpty()) {
                        Utility.saveJsonCache(getContext(), userId, key, cbs);
                    }
                }
            }
            break;

            // Both the paged query and the questionnaire submission save the returned resources.
            // The course id comes from the params' extra, and the params' type decides whether
            // stale rows are pruned.
            case 3075:
            case 3077: {
                SubjectPageResponse cp = (SubjectPageResponse) response.getData();
                if (cp != null && cp.getCode() == 1) {
                    String cId = params.getExtra();
                    int type = params.getType();
                    List<ResourceResult> discusses = cp.getResources();
                    saveCourseMessages(getContext(), userId, cId, type, discusses);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Joins a fixed prefix with at most the last two characters of the trimmed id. " 12345 " gives
     * "CCourseMessage45", "7" gives "CCourseMessage7", and null or blank gives null. The
     * one-character case needs its own branch because substring(length - 2) would be substring(-1)
     * and throw.
     */
    public static String courseMessageKey(String userId) {
        if (userId != null) {
            userId = userId.trim();
            int userIdLength = userId.length();
            if (userIdLength > 0) {
                if (userIdLength < 2) {
                    return String.format("%1$s%2$s", "CCourseMessage", userId);
                }
                return String.format("%1$s%2$s", "CCourseMessage", userId.substring(userIdLength - 2));
            }
        }
        return null;
    }

    /**
     * Turns one reply's resources into a single batch on the course URI built from cId. Items with
     * status "d" become deletes, ids already stored for the user become updates, and the rest
     * become inserts; attachment operations and an optional prune are added. Returns true only
     * when every result is reported successful. A null or empty list returns false without
     * touching storage.
     */
    private boolean saveCourseMessages(Context context, String userId, String cId, int type, List<ResourceResult> resourceResults) {
        if (resourceResults == null || resourceResults.isEmpty()) {
            Logger.w("CourseCollegeManager","message is null");
            return false;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Uri uri = Uri.withAppendedPath(CacheContract.Ccm.CNO_URI, cId);
        ContentValues values = null;
        List<String> existMsgIds = null;
        List<String> params = new ArrayList<String>();
        // First pass: each distinct live id (non-null, status not "d") is kept once. One query
        // then tells which ids already exist, and the same ids form the keep-list for pruning.
        for (ResourceResult c : resourceResults) {
            Long mId = c.getId();
            if (mId == null) {
                continue;
            }
            if ("d".equals(c.getStatus())) {
                continue;
            }
            String id = String.valueOf(mId);
            if (!params.contains(id)) {
                params.add(id);
            }
        }
        // Skipped when no live id exists; the second pass then produces only deletes, and
        // existMsgIds stays null.
        if (!params.isEmpty()) {
            existMsgIds = DataHelper.Submission.queryMsgIds(getContext(), Uri.withAppendedPath(CacheContract.Ccm.CNO_URI, cId),
                     params.toArray(new String[params.size()]), userId);
        }
        for (ResourceResult c : resourceResults) {
            if (c == null) {
                continue;
            }
            Long mId = c.getId();
            if (mId == null) {
                continue;
            }
            String id = String.valueOf(mId);
            // Rows are matched on both msgId and userId, so the same message cached for another
            // user is left alone.
            String[] selectionArgs = new String[] {id, userId};
            if ("d".equals(c.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("msgId=? AND userId=?", selectionArgs).build());
                continue;
            }
            // A single ContentValues is reused for all items and cleared before each fill.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            DataHelper.SubmissionDetail cd = new DataHelper.SubmissionDetail();
            cd.setUserId(userId);
            if (c.getId() != null) {
                cd.setMsgId(String.valueOf(c.getId()));
            }
            if (c.getSubmitId() != null) {
                cd.setSubmitId(String.valueOf(c.getSubmitId()));
            }
            if (c.getAttachmentId() != null) {
                cd.setAttachmentId(c.getAttachmentId());
            }
            if (c.getScore() != null) {
               cd.setScore(c.getScore());
            }
            cd.setContent(c.getContent());
            // A non-blank type must be numeric. Otherwise parseInt throws NumberFormatException
            // outside the try block, and the whole save aborts before any operation is applied.
            if (!StringUtils.isBlank(c.getType())) {
                cd.setType(Integer.parseInt(c.getType()));
            }
            if (c.getStatus() !=null) {
                cd.setStatus(c.getStatus());
            }
            // -888 marks a missing or unparsable time
            String startTimeGmt = c.getCreateTime();
            if (startTimeGmt != null) {
                Date st = TimeFormatUtil.parseGmtTime(startTimeGmt);
                if (st != null) {
                    cd.setCreateTime(st.getTime());
                } else {
                    cd.setCreateTime(-888L);
                }
            } else {
                cd.setCreateTime(-888L);
            }
            String endTimeGmt = c.getModifyTime();
            if (endTimeGmt != null) {
                Date et = TimeFormatUtil.parseGmtTime(endTimeGmt);
                if (et != null) {
                    cd.setModifyTime(et.getTime());
                } else {
                    cd.setModifyTime(-888L);
                }
            } else {
                cd.setModifyTime(-888L);
            }
            cd.setRemark(c.getRemark());
            // Absent counts and flags are stored as -1 rather than 0; a missing review count, for
            // example, becomes -1.
            if (c.getReviewCount() != null) {
                cd.setRevC(c.getReviewCount());
            } else {
                cd.setRevC(-1);
            }
            if (c.getReplyCount() != null) {
                cd.setRepC(c.getReplyCount());
            } else {
                cd.setRepC(-1);
            }
            if (c.getLookCount() != null) {
                cd.setLC(c.getLookCount());
            } else {
                cd.setLC(-1);
            }
            if (c.getCollectCount() != null) {
                cd.setCoC(c.getCollectCount());
            } else {
                cd.setCoC(-1);
            }
            cd.setName(c.getSchoolName());
            if (c.getGroupId() != null) {
                cd.setGroupId(String.valueOf(c.getGroupId()));
            }
            if (c.getSubjectId() != null) {
                cd.setSuId(String.valueOf(c.getSubjectId()));
            }
            if (c.getVersionId() != null) {
                cd.setVersionId(String.valueOf(c.getVersionId()));
            }
            if (c.getCourseId() != null) {
                cd.setCId(String.valueOf(c.getCourseId()));
            }
            if (c.getIsCollect() != null) {
                cd.setIsc(c.getIsCollect());
            } else {
                cd.setIsc(-1);
            }
            if (c.getIsScore() != null) {
                cd.setIss(c.getIsScore());
            } else {
                cd.setIss(-1);
            }
            if (c.getIsLook() != null) {
                cd.setIsl(c.getIsLook());
            } else {
                cd.setIsl(-1);
            }
            if (c.getIsAnswer() != null) {
                cd.setIsSubmit(c.getIsAnswer());
            } else {
                cd.setIsSubmit(-1);
            }
            if (c.getScore() != null) {
                cd.setScore(c.getScore());
            } else if (cd.getScore() == -1) {
                cd.setScore(-1);
            }
            if (c.getTotalScore() != null) {
                cd.setTScore(c.getTotalScore());
            } else {
                cd.setTScore(-1);
            }
            if (c.getIa() != null) {
                cd.setIa(c.getIa());
            } else {
                cd.setIa(-1);
            }
            cd.fillValues(values);

            // An id found by the first-pass query becomes an update filtered by msgId and userId;
            // any other id is inserted with the filled values, which include userId.
            if (existMsgIds != null && existMsgIds.contains(id)) {
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection("msgId=? AND userId=?", selectionArgs)
                        .withValues(values).build());
            } else {
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values).build());
            }
            List<MessageMedia> attachments = c.getMedias();
            if (attachments != null && !attachments.isEmpty()) {
                // Attachment operations go into the same list, right after this item's insert or
                // update, so they are applied in the same batch.
                CourseManager.saveAttachments(context, CacheContract.Atta.CCATTA_URI, operations, attachments, c, userId, values);
            }
        }
        // remove the course's cached messages that are not in this response
        if (type == 0 && !params.isEmpty()) {
            // appendPlaceholders adds one placeholder per kept id, and the arguments follow the
            // same order: userId, cId, then the ids. For kept ids "5" and "8", the arguments are
            // userId, cId, "5", "8".
            StringBuilder sb = new StringBuilder();
            sb.append("userId=? AND cId=?");
            sb.append(" AND msgId NOT IN");
            DataHelper.appendPlaceholders(params.size(), sb);
            List<String> selection = new ArrayList<String>();
            selection.add(userId);
            selection.add(cId);
            selection.addAll(params);

            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection(sb.toString(), selection.toArray(new String[selection.size()]))
                    .build());
        }
        boolean result = false;
        try {
            ContentResolver cr = getContext().getContentResolver();
            // The batch is applied in list order under the given authority. Any exception is
            // logged and leaves result false.
            ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.yuyan", operations);
            // A result array shorter than the operation list, or any entry the provider check
            // rejects, counts as failure.
            result = results != null && results.length == operations.size() && MGProvider.isBatchSuccessful(results);
            if (!result) {
                Logger.w("CourseCollegeManager", "saveCourseMessages failed.");
            }
        } catch (Exception e) {
            Logger.e("CourseCollegeManager", "saveCourseMessages error", e);
        } finally {
            // Both lists are cleared whether the batch succeeded or not.
            operations.clear();

            if (existMsgIds != null) {
                existMsgIds.clear();
            }
        }

        return result;
    }

    /**
     * 用“_”拼接字符串
     */
    public static String joinKeys(String first, String second, String third) {
        // Blank parts are skipped and each kept part is followed by "_". For example, ("u1", " ",
        // "t") builds "u1_t_" and returns "u1_t".
        final StringBuilder sb = new StringBuilder();
        if(!StringUtils.isBlank(first)){
            sb.append(first);
            sb.append("_");
        }
        if(!StringUtils.isBlank(second)){
            sb.append(second);
            sb.append("_");
        }
        if(!StringUtils.isBlank(third)){
            sb.append(third);
            sb.append("_");
        }
        // Guarded because when every part is blank the builder is empty, there is no trailing
        // separator to remove, and an empty string is returned.
        if (sb.length() > 0) {
            final int i = sb.length();
            sb.deleteCharAt(i - 1);
        }
        return sb.toString();
    }
}
