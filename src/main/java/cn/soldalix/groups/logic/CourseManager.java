/*
 * Builds and sends course-related server requests and writes their results into the local content
 * provider. Each request method puts a numeric type and an extra payload into a ResponseHeader and
 * queues a GsonRequest. The request's ResponseDispatcher is built with this object and the
 * caller's listener, so results come back through onResponse. onResponse switches on that header
 * type and uses the extra to decide what to persist. Persistence paths include course messages
 * with attachments as one provider batch, a course-list JSON cache, group infos with a local
 * broadcast, and replies. A static lock serializes the group and reply saves across all instances.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.CourseListData;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;
import cn.soldalix.groups.logic.transport.data.StatusBean;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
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
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every request built here passes this object as the dispatcher's first listener, so onResponse is
 * where results are persisted, keyed on the header type set when the request was created.
 */
public final class CourseManager extends ContextHolder implements TransportResponse.ResponseListener {
    /**
     * Static, so it is shared by all CourseManager instances; onResponse holds it only around
     * GroupManager.saveGroupInfos and MessageManager.saveReplies, not around saveCourseMessages.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Cache key for the course list saved in the 2824 branch of onResponse, e.g. userId "42" gives
     * "42_subjectCourseList"; a null userId formats as "null_subjectCourseList".
     */
    public static String subjectCourseKey(String userId) {
        return String.format("%1$s_subjectCourseList", userId);
    }

    public CourseManager(Context context) {
        super(context);
    }

    /**
     * 保存消息附件表。
     *
     * @param uri 要插入的URI，为空时使用默认附件URI
     * @param inserts 数据库操作集合
     * @param medias 附件对象
     * @param message 所属的消息，可为空
     * @param userId 当前用户id
     * @param values 内容缓存
     */
    public static void saveAttachments(Context context, Uri uri, ArrayList<ContentProviderOperation> inserts,
                                       List<MessageMedia> medias, CourseListData.SubjectItem message,
                                       String userId, ContentValues values) {
        // Ids deleted earlier in this same call; an id in here must be re-inserted rather than
        // updated, because its delete runs earlier in the batch.
        ArrayList<String> mediaDeletes = new ArrayList<String>();
        // A null uri falls back to the general attachment URI; saveCourseMessages passes CATTA_URI
        // instead.
        if (uri == null) {
            uri = CacheContract.Atta.URI;
        }

        // 如果附件集合为空
        if (medias == null || medias.isEmpty()) {
            return;
        }

        // 判断传进来的附件id是否存在系统数据库
        ArrayList<String> idList = new ArrayList<String>();
        // First pass gathers the distinct ids of non-deleted medias, so a single query can find
        // which of them already exist locally for this user.
        for (MessageMedia m : medias) {
            if (m == null) {
                continue;
            }

            Long id = m.getId();
            if (id == null || "d".equals(m.getStatus())) {
                continue;
            }

            String aid = String.valueOf(id);
            if (!idList.contains(aid)) {
                idList.add(aid);
            }
        }
        ArrayList<String> mediaIds = null;
        if (!idList.isEmpty()) {
            // Holds the subset of idList already stored for userId; it stays null when every media
            // was skipped, which makes every later entry an insert.
            mediaIds = DataHelper.Attachment.queryAidIds(context, uri, idList.toArray(new String[idList.size()]), userId);
            idList.clear();
        }

        // One Attachment is reused for every media; each field below is reassigned per entry, so
        // nothing carries over from the previous media.
        DataHelper.Attachment attachment = new DataHelper.Attachment();
        attachment.setUserId(userId);

        for (MessageMedia media : medias) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null) {
                continue;
            }

            String aid = String.valueOf(id);
            // 删除附件
            if ("d".equals(media.getStatus())) {
                // Deleted medias only queue a delete matching both aId and userId and skip the
                // field copying below.
                inserts.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("aId=? AND userId=?", new String[]{aid, userId}).build());
                if (!mediaDeletes.contains(aid)) {
                    mediaDeletes.add(aid);
                }
                continue;
            }

            // The parent message id wins over the media's own msgId; a media with neither is
            // logged and dropped, with no operation queued.
            if (message != null && message.getId() != null) {
                attachment.setMsgId(String.valueOf(message.getId()));
            } else {
                Long msgId = media.getMsgId();
                if (msgId == null) {
                    Logger.warn("CourseManager", "saveAttachments[id: " + aid + "] but empty msgId");
                    continue;
                }
                attachment.setMsgId(String.valueOf(msgId));
            }

            // 本地已有且不在删除列表中的记录需要更新，否则插入
            boolean replace = mediaIds != null && mediaIds.contains(aid) && !mediaDeletes.contains(aid);
            attachment.setAId(String.valueOf(media.getId()));
            attachment.setName(media.getFileName());
            attachment.setType(media.getType());
            attachment.setLUri(media.getLocalPath());
            attachment.setRUri(media.getFileId());
            attachment.setStatus(media.getStatus());
            attachment.setRm(media.getRemark());
            attachment.setEx(media.getExtension());
            {
                // Unparsable or missing GMT times fall back to -888; size and duration below use
                // the same fallback when absent.
                String createTime = media.getCreateTime();
                if (createTime != null) {
                    Date d = TimeFormatUtil.parseGmtTime(createTime);
                    if (d != null) {
                        attachment.setCTime(d.getTime());
                    } else {
                        attachment.setCTime(-888);
                    }
                } else {
                    attachment.setCTime(-888);
                }
                String modifyTime = media.getModifyTime();
                if (modifyTime != null) {
                    Date d = TimeFormatUtil.parseGmtTime(modifyTime);
                    if (d != null) {
                        attachment.setMTime(d.getTime());
                    } else {
                        attachment.setMTime(-888);
                    }
                } else {
                    attachment.setMTime(-888);
                }
            }
            if (media.getSize() != null) {
                attachment.setSize(media.getSize());
            } else {
                attachment.setSize(-888);
            }
            if (media.getDuration() != null) {
                attachment.setDr(media.getDuration());
            } else {
                attachment.setDr(-888);
            }

            // The caller's ContentValues is cleared and refilled for each operation rather than
            // reallocated; it is created here only if the caller passed none.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            if (replace) {
                // 更新时不写入附件id
                attachment.setAId((String) null);
                attachment.fillValues(values);
                inserts.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{aid, userId}).build());
            } else {
                // Inserts get status "1" when the server sent none.
                if (attachment.getStatus() == null) {
                    attachment.setStatus("1");
                }
                attachment.fillValues(values);
                inserts.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                // Recording the inserted id makes a later duplicate of the same id in this list
                // become an update of the row just queued.
                if (mediaIds == null) {
                    mediaIds = new ArrayList<String>();
                }
                if (!mediaIds.contains(aid)) {
                    mediaIds.add(aid);
                }
            }
            // After an insert or update the id no longer counts as deleted, so a third occurrence
            // after delete-then-insert is treated as an update.
            mediaDeletes.remove(aid);
        }
        if (mediaIds != null) {
            mediaIds.clear();
        }
    }

    /**
     * 将实体数据填入数据库实体
     *
     * @param subject 服务器返回的实体对象
     * @param s 数据库实体对象
     */
    private static void fillCourseMessage(CourseListData.SubjectItem subject, DataHelper.Submission s) {
        // Copies server fields into the Submission and leaves a field untouched when its source
        // value is null, so values the caller set earlier survive. Missing times become -888 and
        // missing counts, flags and score become -1. A non-blank type must be numeric, since
        // Integer.parseInt throws NumberFormatException otherwise. When the type is blank, the
        // type the caller set before this call remains.
        if(subject.getId() != null) {
            s.setMsgId(String.valueOf(subject.getId()));
        }
        if (subject.getGroupId() != null) {
            s.setGroupId(String.valueOf(subject.getGroupId()));
        }
        if (subject.getName() != null) {
            s.setTitle(subject.getName());
        }
        if (!StringUtils.isBlank(subject.getType())) {
            // A server-supplied type overrides the type argument the caller put on s before
            // calling.
            s.setType(Integer.parseInt(subject.getType()));
        }
        s.setContent(subject.getContent());
        if (subject.getStatus() != null) {
            s.setStatus(subject.getStatus());
        }
        {
            String createTime = subject.getCreateTime();
            if (createTime != null) {
                Date d = TimeFormatUtil.parseGmtTime(createTime);
                if (d != null) {
                    s.setCreateTime(d.getTime());
                } else {
                    s.setCreateTime(-888);
                }
            } else {
                s.setCreateTime(-888);
            }
            String modifyTime = subject.getModifyTime();
            if (modifyTime != null) {
                Date d = TimeFormatUtil.parseGmtTime(modifyTime);
                if (d != null) {
                    s.setModifyTime(d.getTime());
                } else {
                    s.setModifyTime(-888);
                }
            } else {
                s.setModifyTime(-888);
            }
        }
        if (subject.getParentId() != null) {
            s.setParentId(String.valueOf(subject.getParentId()));
        }
        s.setSN(subject.getSubjectName());
        if (subject.getLookCount() != null) {
            s.setLC(subject.getLookCount());
        } else {
            s.setLC(-1);
        }
        if (subject.getCollectCount() != null) {
            s.setCoC(subject.getCollectCount());
        } else {
            s.setCoC(-1);
        }
        if (subject.getReviewCount() != null) {
            s.setRevC(subject.getReviewCount());
        } else {
            s.setRevC(-1);
        }
        if (subject.getReplyCount() != null) {
            s.setRepC(subject.getReplyCount());
        } else {
            s.setRepC(-1);
        }

        s.setName(subject.getCourseName());
        s.setFun(subject.getFromUserName());
        if (subject.getCourseId() != null) {
            s.setCId(String.valueOf(subject.getCourseId()));
        }
        if (subject.getFromUserId() != null) {
            s.setFuId(String.valueOf(subject.getFromUserId()));
        }
        if (subject.getReceiverId() != null) {
            s.setReceiverId(String.valueOf(subject.getReceiverId()));
        }
        if (subject.getSourceId() != null) {
            s.setSourceId(String.valueOf(subject.getSourceId()));
        }
        if (subject.getVersionId() != null) {
            s.setVersionId(String.valueOf(subject.getVersionId()));
        }

        if (subject.getIsLook() != null) {
            s.setIsl(subject.getIsLook());
        } else {
            s.setIsl(-1);
        }
        if (subject.getIsCollect() != null) {
            s.setIsc(subject.getIsCollect());
        } else {
            s.setIsc(-1);
        }
        if (subject.getScore() != null) {
            s.setScore(subject.getScore());
        } else {
            s.setScore(-1);
        }
        if (subject.getIsReply() != null) {
            s.setIsReply(subject.getIsReply());
        } else {
            s.setIsReply(-1);
        }

        // A blank type leaves s's type as the caller set it, so with type -1 passed in it stays
        // -1.
        if (!StringUtils.isBlank(subject.getType())) {
            s.setType(Integer.parseInt(subject.getType()));
        } else {
            if (s.getType() == -1) {
                s.setType(-1);
            }
        }
    }

    /**
     * 保存素材消息到数据库
     * @param context 上下文
     * @param userId 当前用户id
     * @param courseId 课程id
     * @param type 类型
     * @param page 页
     * @param messages 素材消息对象
     * @param isCollect 是否收藏
     * @return 是否保存成功
     */
    private boolean saveCourseMessages(Context context, String userId, String courseId, int type,
                                       int page, List<CourseListData.SubjectItem> messages, boolean isCollect) {
        // Builds every insert, update and delete for one server page into a single
        // ContentProviderOperation list and applies it as one batch. It returns true only when the
        // batch reports full success. An empty or null list returns false before anything is
        // queued.
        boolean ret;
        if (messages == null || messages.isEmpty()) {
            Logger.warn("CourseManager", "message is null");
            return false;
        }

        final ArrayList<ContentProviderOperation> inserts = new ArrayList<ContentProviderOperation>();
        ArrayList<String> msgs = null;
        ContentValues values = null;
        // All message operations target this per-course URI; attachments go to CATTA_URI inside
        // the same batch.
        Uri uri = Uri.withAppendedPath(CacheContract.Cm.CNO_URI, courseId);

        // Collect path: every selection here uses only the first item's id. For type 2, matching
        // rows are first rewritten to type -1 with status "1", and only then are rows of type 2
        // for that id deleted, so the rewritten rows survive the delete. Other types delete every
        // row for the id. Both cases then insert each item whose status is not "d".
        if (isCollect) {
            String msgId = String.valueOf(messages.get(0).getId());
            if (2 == type) {
                for (CourseListData.SubjectItem item : messages) {
                    if (values == null) {
                        values = new ContentValues();
                    }
                    values.clear();
                    DataHelper.Submission s = new DataHelper.Submission();
                    s.setUserId(userId);
                    s.setType(type);
                    fillCourseMessage(item, s);
                    s.setType(-1);
                    s.setStatus("1");
                    s.fillValues(values);
                    inserts.add(ContentProviderOperation.newUpdate(uri).withValues(values).withSelection("msgId=? AND userId=? ", new String[]{msgId, userId}).build());
                }

                inserts.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("msgId=? AND userId=? AND type=?", new String[]{msgId, userId, String.valueOf(type)})
                        .build());
            } else {
                inserts.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("msgId=? AND userId=?", new String[]{msgId, userId})
                        .build());
            }

            // Fresh inserts for the collect path; deleted items still clear values but queue
            // nothing.
            for (CourseListData.SubjectItem item : messages) {
                if (values == null) {
                    values = new ContentValues();
                }
                values.clear();
                if (!"d".equals(item.getStatus())) {
                    DataHelper.Submission s = new DataHelper.Submission();
                    s.setUserId(userId);
                    s.setType(type);
                    fillCourseMessage(item, s);
                    s.fillValues(values);
                    inserts.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                }
            }
        } else {
            // 收集未删除的消息id，用于查询本地已有的记录
            ArrayList<String> mKeys = new ArrayList<String>();
            for (CourseListData.SubjectItem m : messages) {
                Long msgId = m.getId();
                if(msgId == null || "d".equals(m.getStatus())) {
                    continue;
                }
                String key = String.valueOf(msgId);
                if (!mKeys.contains(key)) {
                    mKeys.add(key);
                }
            }

            if (!mKeys.isEmpty()) {
                // A type of -1 means no type filter, both in this lookup and in the update and
                // delete selections below.
                if (type != -1) {
                    msgs = DataHelper.Submission.queryMsgIdsByType(getContext(),
                            Uri.withAppendedPath(CacheContract.Cm.CNO_URI, courseId), mKeys.toArray(new String[mKeys.size()]), userId, type);
                } else {
                    msgs = DataHelper.Submission.queryMsgIds(getContext(),
                            Uri.withAppendedPath(CacheContract.Cm.CNO_URI, courseId), mKeys.toArray(new String[mKeys.size()]), userId);
                }
            }

            // The selection and the args arrays built below must agree: three placeholders with a
            // type, two without.
            String selection;
            if (type != -1) {
                selection = "msgId=? AND userId=?  AND type=?";
            } else {
                selection = "msgId=? AND userId=?";
            }
            for (CourseListData.SubjectItem item : messages) {
                if (item == null) {
                    continue;
                }
                Long e = item.getId();
                if (e == null) {
                    continue;
                }
                // 将之前的数据删除
                String key = String.valueOf(e);
                // A deleted item only queues its delete.
                if ("d".equals(item.getStatus())) {
                    String[] args;
                    if (type != -1) {
                        args = new String[]{key, userId, String.valueOf(type)};
                    } else {
                        args = new String[]{key, userId};
                    }
                    // Deleted items queue a delete with the same type-aware selection and never
                    // reach the insert, update or attachment code.
                    inserts.add(ContentProviderOperation.newDelete(uri)
                            .withSelection(selection, args).build());
                    continue;
                }

                if (values == null) {
                    values = new ContentValues();
                }
                values.clear();

                DataHelper.Submission s = new DataHelper.Submission();
                s.setUserId(userId);
                s.setType(type);
                fillCourseMessage(item, s);
                s.fillValues(values);

                String[] args;
                if (type != -1) {
                    args = new String[]{key, userId, String.valueOf(type)};
                } else {
                    args = new String[]{key, userId};
                }

                // Ids returned by the earlier lookup are updated in place; everything else,
                // including ids whose lookup returned null, is inserted.
                if (msgs != null && msgs.contains(key)) {
                    inserts.add(ContentProviderOperation.newUpdate(uri).withSelection(selection, args)
                            .withValues(values).build());
                } else {
                    inserts.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                }

                // 保存附件
                List<MessageMedia> medias = item.getMedias();
                if (medias != null && !medias.isEmpty()) {
                    // Attachments join the same batch and reuse the same ContentValues object,
                    // with this item supplying their msgId.
                    saveAttachments(context, CacheContract.Atta.CATTA_URI, inserts, medias, item, userId, values);
                }

            }

            // 第一页时删除本地不在返回结果中的消息
            if (page == 0) {
                if (!mKeys.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("type=? AND userId=? AND cId=?");
                    sb.append(" AND msgId NOT IN");
                    DataHelper.appendPlaceholders(mKeys.size(), sb);
                    ArrayList<String> args = new ArrayList<String>();
                    args.add(String.valueOf(type));
                    args.add(userId);
                    args.add(courseId);
                    args.addAll(mKeys);
                    inserts.add(ContentProviderOperation.newDelete(uri)
                            .withSelection(sb.toString(), args.toArray(new String[args.size()])).build());
                }
            }

        }

        // The result is false unless the batch below completes and is fully successful.
        ret = false;
        try {
            // The whole list is applied as one batch under the authority "cn.jalrovo.gz.yuyan",
            // so operations run in the order they were queued.
            ContentProviderResult[] results = getContext().getContentResolver().applyBatch(
                    "cn.jalrovo.gz.yuyan", inserts);
            // Success requires one result per queued operation, with every result reported
            // successful by MGProvider.isBatchSuccessful. Any exception is logged and leaves ret false.
            ret = results != null && results.length == inserts.size()
                    && MGProvider.isBatchSuccessful(results);

            if (!ret) {
                Logger.warn("CourseManager", "saveCourseMessages failed.");
            }
        } catch (Exception e) {
            Logger.error("CourseManager", "saveCourseMessages error", e);
        } finally {
            // The operation list and lookup results are cleared whether the batch succeeded,
            // failed or threw.
            inserts.clear();
            if (msgs != null) {
                msgs.clear();
            }
        }

        return ret;
    }

    /**
     * 根据课程的id得到课程的uri.
     *
     * @param courseId 课程的id.
     * @return 返回课程的uri.
     */
    public static Uri courseUri(String courseId) {
        return Uri.withAppendedPath(CacheContract.Cm.CNO_URI, courseId);
    }

    /**
     * 根据课程的id得到课程的表名.
     *
     * @param courseId 课程的id.
     * @return 返回课程的表名，id为空时返回null.
     */
    public static String courseTableName(String courseId) {
        // Uses at most the last two characters of the trimmed id: "12345" gives "CourseMessage45",
        // " 7 " gives "CourseMessage7", and null or whitespace-only input gives null.
        if (courseId != null) {
            String id = courseId.trim();
            if (id.length() > 0) {
                return id.length() < 2 ? String.format("%1$s%2$s", "CourseMessage", id)
                        : String.format("%1$s%2$s", "CourseMessage",
                        id.substring(id.length() - 2));
            }
        }
        return null;
    }

    /***
     * 查询学科课程列表
     *
     * @param userId    当前用户Id
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle queryCourse(String userId, TransportResponse.ResponseListener l) {
        // Type 2824 routes the response to the course-list cache branch; the userId extra becomes
        // the cache owner and part of the key.
        ResponseHeader header = new ResponseHeader();
        header.setType(2824);
        // 将发送者的userId传回来，在请求成功时使用
        header.setExtra(userId);

        // Method code 0 with no body, unlike the posting methods below, which use 1 with a JSON
        // body.
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.getServerUrl("/rest/subject/query/course.json"),
                null, header, new ResponseDispatcher(this, l), CourseListData.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /***
     * 从课程中删除成员
     *
     * @param userId    当前用户Id
     * @param id    成员id
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle manageCourseUser(String userId, Long id, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2817);
        // 将发送者的userId传回来，在请求成功时使用
        header.setExtra(userId);

        // Removal is sent as a one-element list holding a CourseVersionInfo with status "d",
        // posted to the same endpoint as manageCourseUsers; the response goes through the shared
        // group-saving branch.
        CourseListData.CourseVersionInfo condition = new CourseListData.CourseVersionInfo();
        condition.setId(id);
        condition.setStatus("d");

        ArrayList<CourseListData.CourseVersionInfo> courseVersionInfos = new ArrayList<CourseListData.CourseVersionInfo>();
        courseVersionInfos.add(condition);

        String body = GsonProvider.getGson().toJson(courseVersionInfos);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/subject/manager/user.json"),
                body, header, new ResponseDispatcher(this, l), GroupListResp.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /***
     * 查询课程消息
     *
     * @param userId    当前用户Id
     * @param requestCodeId 课程Id
     * @param type 类型
     * @param timestamp 页
     * @param mgsId 扩展类型
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle queryCourseMessages(String userId, String requestCodeId,
                                                   int type, int timestamp, String mgsId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2818);
        // The same ExtensionRecord is both the request body and the header extra, so onResponse
        // recovers user, course, type and page from the request it sent.
        CourseListData.ExtensionRecord extra = new CourseListData.ExtensionRecord();
        extra.setFromUserId(userId);
        // A courseId that is not a decimal long throws NumberFormatException here, before anything
        // is queued.
        extra.setCourseId(Long.parseLong(requestCodeId));
        extra.setType(type);
        extra.setExtensionType(mgsId);
        // The timestamp argument is stored as the page; a value of 0 later triggers pruning of
        // local messages absent from the reply.
        extra.setPage(timestamp);
        header.setExtra(extra);

        ArrayList<CourseListData.ExtensionRecord> extensionRecords= new ArrayList<CourseListData.ExtensionRecord>();
        extensionRecords.add(extra);

        String data = GsonProvider.getGson().toJson(extensionRecords);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/subject/query.json"),
                data, header, new ResponseDispatcher(this, l), CourseListData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 使用者收藏老师课程
     *
     * @param userId 当前用户Id
     * @param mCourseId 课程Id
     * @param type 类型
     * @param mgsId 信息id
     * @param isCollect 是否收藏
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle collectCourse(String userId, String mCourseId, int type, String mgsId,
                                             int isCollect, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2819);
        CourseListData.ExtensionRecord extra = new CourseListData.ExtensionRecord();
        extra.setFromUserId(userId);
        extra.setCourseId(Long.parseLong(mCourseId));
        extra.setType(type);
        // Page -1 keeps saveCourseMessages from pruning, and type 2819 makes it take the collect
        // path.
        extra.setPage(-1);
        header.setExtra(extra);

        // The body is a ScoreFeedback list, separate from the ExtensionRecord kept in the header
        // for onResponse.
        CourseListData.ScoreFeedback data = new CourseListData.ScoreFeedback();
        data.setUserId(userId);
        data.setMsgId(mgsId);
        data.setIsCollect(isCollect);
        data.setType(type);
        ArrayList<CourseListData.ScoreFeedback> scoreFeedbacks = new ArrayList<CourseListData.ScoreFeedback>();
        scoreFeedbacks.add(data);

        String body = GsonProvider.getGson().toJson(scoreFeedbacks);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/subject/collect.json"),
                body, header, new ResponseDispatcher(this, l), CourseListData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 学生打分
     *
     * @param fromUserId 当前用户id
     * @param mCourseId 课程id
     * @param msgId 打分信息id
     * @param score 分数
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle submitScore(String fromUserId, String mCourseId, String msgId,
                                           int score, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2821);
        CourseListData.ExtensionRecord extra = new CourseListData.ExtensionRecord();
        extra.setFromUserId(fromUserId);
        extra.setCourseId(Long.parseLong(mCourseId));
        // Type -1 makes the later save of the returned messages match rows by msgId and userId
        // only, with no type filter.
        extra.setType(-1);
        extra.setPage(-1);
        header.setExtra(extra);

        CourseListData.ScoreFeedback data = new CourseListData.ScoreFeedback();
        data.setUserId(fromUserId);
        data.setMsgId(msgId);
        data.setScore(score);
        ArrayList<CourseListData.ScoreFeedback> scoreFeedbacks = new ArrayList<CourseListData.ScoreFeedback>();
        scoreFeedbacks.add(data);

        String body = GsonProvider.getGson().toJson(scoreFeedbacks);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/subject/score.json"),
                body, header, new ResponseDispatcher(this, l), CourseListData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 用户查看已阅
     *
     * @param fromUserId 当前用户id
     * @param mCourseId 课程id
     * @param msgId 课程信息id
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle lookCourse(String fromUserId, String mCourseId, String msgId,
                                          TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2820);
        CourseListData.ExtensionRecord extra = new CourseListData.ExtensionRecord();
        extra.setFromUserId(fromUserId);
        extra.setCourseId(Long.parseLong(mCourseId));
        // As in submitScore, type -1 and page -1 mean an unfiltered, non-pruning save of whatever
        // messages the server returns.
        extra.setType(-1);
        extra.setPage(-1);
        header.setExtra(extra);

        CourseListData.ScoreFeedback data = new CourseListData.ScoreFeedback();
        data.setUserId(fromUserId);
        data.setMsgId(msgId);
        // The look flag is always sent as 1; this method has no way to clear it.
        data.setIsLook(1);
        ArrayList<CourseListData.ScoreFeedback> scoreFeedbacks = new ArrayList<CourseListData.ScoreFeedback>();
        scoreFeedbacks.add(data);

        String body = GsonProvider.getGson().toJson(scoreFeedbacks);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/subject/look.json"),
                body, header, new ResponseDispatcher(this, l), CourseListData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }



    /***
     * 编辑课程成员
     *
     * @param userId    当前用户Id
     * @param arrayList 编辑课程集合
     * @param l 回调接口
     * @return 返回标识请求的句柄，用来取消操作。
     */
    public final RequestHandle manageCourseUsers(String userId, ArrayList<CourseListData.CourseVersionInfo> arrayList,
                                                 TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2816);
        // 将发送者的userId传回来，在请求成功时使用
        header.setExtra(userId);

        // The caller's list is serialized as given; the GroupListResp result is handled by the
        // same branch as manageCourseUser.
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/subject/manager/user.json"),
                GsonProvider.getGson().toJson(arrayList), header, new ResponseDispatcher(this, l), GroupListResp.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader header = response.getHeader();
        int cmd = header.getType();
        Object body = response.getData();
        switch (header.getType()) {
            // 查询我的课程
            case 2824: {
                CourseListData data = (CourseListData) body;
                // Only a successful, non-empty course list is cached; an empty list leaves any
                // earlier cache in place.
                if (data == null || data.getCode() != 1) {
                    break;
                }
                List<CourseListData.Course> courses = data.getCourses();
                if (courses == null) {
                    break;
                } else if (!courses.isEmpty()) {
                    String userId = (String) header.getExtra();
                    String key = subjectCourseKey(userId);
                    Utility.saveJsonCache(getContext(), userId, key, data);
                }
                break;
            }
            // 删除课程成员
            case 2817:
                // 编辑课程成员
            case 2816: {
                GroupListResp data = (GroupListResp) body;
                if (data != null && data.getCode() == 1) {
                    if ((cmd == 2817)
                            || cmd == 2816) {
                        List<GroupInfo2> infos = data.getGroups();
                        // The broadcast is sent on every successful response, carrying group_id
                        // only when the first group has flag "1" and a non-null id.
                        Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.ADD_GROUP");
                        if (infos != null && !infos.isEmpty()) {
                            GroupInfo2 info = infos.get(0);
                            if ("1".equals(info.getFlag())) {
                                if (info.getId() != null) {
                                    intent.putExtra("group_id",
                                            String.valueOf(info.getId()));
                                }
                            }
                        }
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                                getContext().getApplicationContext());
                        lbm.sendBroadcast(intent);
                    }

                    // Both 2816 and 2817 put the caller's userId string in the header extra, so
                    // this cast holds for either.
                    String userId = (String) response.getHeader().getExtra();
                    boolean dataChanged;
                    try {
                        lock.lock();
                        dataChanged = GroupManager.saveGroupInfos(getContext(), data, userId, false, 0);
                    } finally {
                        lock.unlock();
                    }

                    // Listeners are notified only when saveGroupInfos reports that stored data
                    // changed.
                    if (dataChanged) {
                        GroupManager.notifyGroupsChanged(getContext(), data);
                    }
                }
                break;
            }

            // 查询课程消息
            case 2818:
                // 使用者收藏成员课程
            case 2819:
                // 用户查看已阅
            case 2820:
                // 学生打分
            case 2821: {
                CourseListData data = (CourseListData) body;
                if (data == null || data.getCode() != 1) {
                    break;
                }
                // Each of the four request types stores an ExtensionRecord here; its page and type
                // drive pruning and type filtering in saveCourseMessages.
                CourseListData.ExtensionRecord extra = (CourseListData.ExtensionRecord) header.getExtra();
                if (extra == null) {
                    break;
                }
                String userId = extra.getFromUserId();
                String courseId = String.valueOf(extra.getCourseId());
                int page = extra.getPage();
                int type = extra.getType();

                if (StringUtils.isBlank(courseId)) {
                    break;
                }
                List<CourseListData.SubjectItem> subjectDetails = data.getSubjects();
                // Only a 2819 response takes the collect path; the boolean result of the save is
                // not used here.
                saveCourseMessages(getContext(), userId, courseId, type, page, subjectDetails,
                        cmd == 2819);

                break;
            }

            // 添加课程回执
            case 2822:
                // 获取课程回执列表
            case 2823: {
                ReplyListResponse data = (ReplyListResponse)body;
                // The ReplyParams set by addReply, addReplyWithCallback or listReplies; only the
                // 2822 requests also hold a reply.
                MessageManager.ReplyParams extra = (MessageManager.ReplyParams) header.getExtra();
                // The user id that addReply and listReplies are given as their second argument.
                String subjectId = extra.getMsgId();
                // Replies are written to the uri chosen by the requester, and saveReplies runs
                // under the shared lock.
                if (data != null && data.getCode() == 1) {
                    List<ReplyInfo> replyInfos = data.getReplys();
                    if (replyInfos != null && !replyInfos.isEmpty()) {
                        try {
                            lock.lock();
                            MessageManager.saveReplies(getContext(), replyInfos, subjectId, extra.getUri(), true);
                        } finally {
                            lock.unlock();
                        }
                    }
                }
                // For 2822 this runs even when the response failed or had no body, using the refId
                // and parentId of the reply that was sent.
                if (cmd == 2822) {
                    DataHelper.Delivery.markSuppressed(getContext(),
                            extra.getUri(), extra.getReply().getRefId(), String.valueOf(extra.getReply().getParentId()));
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Fire-and-forget: no listener is attached and no handle is returned, so the request cannot be
     * cancelled; the result is only persisted through onResponse.
     */
    public final void addReply(ReplyInfo reply, String subjectId, Uri uri) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2822);
        MessageManager.ReplyParams extra = new MessageManager.ReplyParams();
        extra.setReply(reply);
        extra.setMsgId(subjectId);
        extra.setUri(uri);
        header.setExtra(extra);

        ArrayList<ReplyInfo> replyInfos = new ArrayList<ReplyInfo>();
        replyInfos.add(reply);
        String data = GsonProvider.getGson().toJson(replyInfos);

        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/reply/add/course.json"),
                data, header, new ResponseDispatcher(this, null), ReplyListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Like addReply but reports to the given listener. The reply must be a StatusBean instance or
     * the cast throws ClassCastException. Its status is set to "d" before serialization, so the
     * posted body carries that status and the caller's object is changed too.
     */
    public final void addReplyWithCallback(ReplyInfo reply, String subjectId, Uri uri,
                                           TransportResponse.ResponseListener listener) {
        ResponseHeader header = new ResponseHeader();
        header.setType(2822);
        MessageManager.ReplyParams extra = new MessageManager.ReplyParams();
        extra.setReply(reply);
        extra.setMsgId(subjectId);
        extra.setUri(uri);
        ((StatusBean) reply).setStatus("d");
        header.setExtra(extra);

        ArrayList<ReplyInfo> replyInfos = new ArrayList<ReplyInfo>();
        replyInfos.add(reply);
        String data = GsonProvider.getGson().toJson(replyInfos);

        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.getServerUrl("/rest/reply/add/course.json"),
                data, header, new ResponseDispatcher(this, listener), ReplyListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 获取指定ID的最新回复列表
     * @param subjectId 班课通知ID
     * @param timeInMills 时间戳
     * @param msgId 要获取通知ID
     * @param uri 保存数据的uri
     * @param listener 监听器
     */
    public final void listReplies(String subjectId, long timeInMills, String msgId, Uri uri,
                                  TransportResponse.ResponseListener listener) {
        // The ReplyParams built here carry no reply, which suits the 2823 branch, since only 2822
        // reads the reply.
        ResponseHeader header = new ResponseHeader();
        header.setType(2823);

        MessageManager.ReplyParams extra = new MessageManager.ReplyParams();
        extra.setMsgId(msgId);
        extra.setUri(uri);

        header.setExtra(extra);


        // For example, subjectId "31" and timeInMills 1000 format as
        // "/rest/reply/list/subject/31.json?ts=1000"; the replies returned are saved under msgId,
        // not subjectId.
        String url = ServerUrls.formatUrl("/rest/reply/list/subject/%1$s.json?ts=%2$d", subjectId, timeInMills);
        GsonRequest request = new GsonRequest(getContext(), 0, url,
                null, header, new ResponseDispatcher(this, listener), ReplyListResponse.class);
        MGApp.getRequestQueue().add(request);
    }
}
