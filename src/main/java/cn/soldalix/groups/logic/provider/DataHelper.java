package cn.soldalix.groups.logic.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

import cn.soldalix.groups.util.TimeFormatUtil;

/**
 * The rows of the local database as objects, and the queries the app makes on them. Every read
 * and write goes through MGProvider (authority cn.jalrovo.gz.yuyan) with the URIs of
 * CacheContract; the columns are those MainDbHelper creates. Values are always passed as
 * selection arguments.
 */
public final class DataHelper {

    /** Projection of a single row count. */
    public static final String[] PROJECTION_COUNT = new String[]{"COUNT(*)"};

    private DataHelper() {
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** The number of rows, 0 for a null cursor. */
    public static int getCount(Cursor cursor) {
        return cursor == null ? 0 : cursor.getCount();
    }

    /** Moves to the first row; false for a null or empty cursor. */
    public static boolean hasRows(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /** The first column of the first row as an int (0 when there is none); closes the cursor. */
    public static int readCount(Cursor cursor) {
        try {
            return hasRows(cursor) ? cursor.getInt(0) : 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    /** The first column of every row. */
    public static ArrayList<String> readAllStrings(Cursor cursor) {
        ArrayList<String> list = new ArrayList<String>();
        while (cursor != null && cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        return list;
    }

    /** Appends " IN (?,?,...)" with count placeholders. */
    public static void appendInClause(int count, StringBuilder builder) {
        builder.append(" IN");
        appendPlaceholders(count, builder);
    }

    /** Appends "(?,?,...)" with count placeholders. */
    public static void appendPlaceholders(int count, StringBuilder builder) {
        builder.append(" (");
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        builder.append(')');
    }

    /**
     * Appends "column IN (?,...)" and " AND name=?" for each of names, and returns the matching
     * arguments: values, then namedValues.
     */
    public static String[] buildSelection(StringBuilder builder, String column, String[] values,
                                          String[] names, String[] namedValues) {
        builder.append(column);
        appendInClause(values.length, builder);
        ArrayList<String> args = new ArrayList<String>(values.length + names.length);
        Collections.addAll(args, values);
        for (int i = 0; i < names.length; i++) {
            builder.append(" AND ").append(names[i]).append("=?");
            args.add(namedValues[i]);
        }
        return args.toArray(new String[args.size()]);
    }

    /** A LIKE argument matching text anywhere in the column. */
    public static String toLikePattern(String text) {
        return "%" + text + "%";
    }

    /** Whether a login is stored for automatic sign-in (LoginAccount row with autoLogin 2). */
    public static boolean isLoggedIn(Context context) {
        return LoginAccount.queryAutoLogin(context) != null;
    }

    /** Those of values that are stored in column for the user. */
    static ArrayList<String> queryExisting(Context context, Uri uri, String column, String[] values, String userId) {
        StringBuilder selection = new StringBuilder();
        String[] args = buildSelection(selection, column, values, new String[]{"userId"}, new String[]{userId});
        return queryStrings(context, uri, column, selection.toString(), args);
    }

    static ArrayList<String> queryStrings(Context context, Uri uri, String column, String selection, String[] args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
            return readAllStrings(c);
        } finally {
            closeQuietly(c);
        }
    }

    static String queryString(Context context, Uri uri, String column, String selection, String[] args,
                              String sortOrder) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, args, sortOrder);
            return hasRows(c) ? c.getString(0) : null;
        } finally {
            closeQuietly(c);
        }
    }

    static int queryInt(Context context, Uri uri, String column, String selection, String[] args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, args, "_id DESC");
            return hasRows(c) ? c.getInt(0) : 0;
        } finally {
            closeQuietly(c);
        }
    }

    static String readString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    static Integer readInt(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getInt(i);
    }

    static Long readLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getLong(i);
    }

    /** Makes the row object of a cursor's current row, and queries rows through it. */
    abstract static class RowReader<T> {

        abstract T read(Cursor c);

        /** The first row, or null. */
        final T queryOne(Context context, Uri uri, String selection, String[] args, String sortOrder) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, null, selection, args, sortOrder);
                return c != null && c.moveToFirst() ? read(c) : null;
            } finally {
                closeQuietly(c);
            }
        }

        /** Every row. */
        final ArrayList<T> queryList(Context context, Uri uri, String selection, String[] args, String sortOrder) {
            ArrayList<T> list = new ArrayList<T>();
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, null, selection, args, sortOrder);
                while (c != null && c.moveToNext()) {
                    list.add(read(c));
                }
            } finally {
                closeQuietly(c);
            }
            return list;
        }
    }

    /** Sets the local state (ls) of the matching rows. */
    private static void updateLs(Context context, Uri uri, int ls, String selection, String[] args) {
        ContentValues values = new ContentValues(1);
        values.put("ls", ls);
        context.getContentResolver().update(uri, values, selection, args);
    }

    /** A time in the server's GMT text form (see TimeFormatUtil.parseGmtTime); null when unknown. */
    static String formatGmt(Long time) {
        if (time == null || time <= 0) {
            return null;
        }
        return TimeFormatUtil.formatFullTime(time);
    }

    /**
     * A file attached to a message: one row of Attachment, AttachmentIm, AttachmentCourse or
     * AttachmentCCourse (CacheContract.Atta URIs). ls is the local file state: -1 not transferred,
     * 1 uploading, 2 downloading, 100 done.
     * Not stored, as the table has no column for them: extraObject, rTime.
     */
    public static class Attachment {

        private Long id;
        private String userId;
        private String aId;
        private String msgId;
        private String type;
        private Long cTime;
        private String lUri;
        private String rUri;
        private String name;
        private String size;
        private String status;
        private Integer ls;
        private Long dr;
        private Long mTime;
        private String hasO;
        private String rm;
        private String ex;
        private Long wTime;
        private Object extraObject;
        private long rTime;

        public long getId() {
            return id == null ? 0 : id;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getAId() {
            return aId;
        }

        public void setAId(String aId) {
            this.aId = aId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public String getLUri() {
            return lUri;
        }

        public void setLUri(String lUri) {
            this.lUri = lUri;
        }

        public String getRUri() {
            return rUri;
        }

        public void setRUri(String rUri) {
            this.rUri = rUri;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getLs() {
            return ls == null ? 0 : ls;
        }

        public void setLs(int ls) {
            this.ls = ls;
        }

        public long getDr() {
            return dr == null ? 0 : dr;
        }

        public void setDr(long dr) {
            this.dr = dr;
        }

        public void setMTime(long mTime) {
            this.mTime = mTime;
        }

        public String getRm() {
            return rm;
        }

        public void setRm(String rm) {
            this.rm = rm;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public long getWTime() {
            return wTime == null ? 0 : wTime;
        }

        public void setWTime(long wTime) {
            this.wTime = wTime;
        }

        public Object getExtraObject() {
            return extraObject;
        }

        public void setExtraObject(Object extraObject) {
            this.extraObject = extraObject;
        }

        public long getRTime() {
            return rTime;
        }

        public void setRTime(long rTime) {
            this.rTime = rTime;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (aId != null) {
                values.put("aId", aId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (cTime != null) {
                values.put("cTime", cTime);
            }
            if (lUri != null) {
                values.put("lUri", lUri);
            }
            if (rUri != null) {
                values.put("rUri", rUri);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (size != null) {
                values.put("size", size);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (ls != null) {
                values.put("ls", ls);
            }
            if (dr != null) {
                values.put("dr", dr);
            }
            if (mTime != null) {
                values.put("mTime", mTime);
            }
            if (hasO != null) {
                values.put("hasO", hasO);
            }
            if (rm != null) {
                values.put("rm", rm);
            }
            if (ex != null) {
                values.put("ex", ex);
            }
            if (wTime != null) {
                values.put("wTime", wTime);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Attachment> ROWS = new RowReader<Attachment>() {
            @Override
            Attachment read(Cursor c) {
                Attachment r = new Attachment();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            id = readLong(c, "_id");
            userId = readString(c, "userId");
            aId = readString(c, "aId");
            msgId = readString(c, "msgId");
            type = readString(c, "type");
            cTime = readLong(c, "cTime");
            lUri = readString(c, "lUri");
            rUri = readString(c, "rUri");
            name = readString(c, "name");
            size = readString(c, "size");
            status = readString(c, "status");
            ls = readInt(c, "ls");
            dr = readLong(c, "dr");
            mTime = readLong(c, "mTime");
            hasO = readString(c, "hasO");
            rm = readString(c, "rm");
            ex = readString(c, "ex");
            wTime = readLong(c, "wTime");
        }

        /** The size as the course tables receive it, a number of bytes. */
        public void setSize(long size) {
            this.size = String.valueOf(size);
        }

        /** cTime as the GMT text the server sends, or null when it is unknown. */
        public String getCreateDateText() {
            return formatGmt(cTime);
        }

        /** mTime as the GMT text the server sends, or null when it is unknown. */
        public String getModifyDateText() {
            return formatGmt(mTime);
        }

        public static Attachment queryByAid(Context context, Uri uri, String aId, String userId) {
            return ROWS.queryOne(context, uri, "aId=? AND userId=?", new String[]{aId, userId}, null);
        }

        /** The attachment rows of a message, oldest first. */
        public static ArrayList<Attachment> queryByMsgId(Context context, Uri uri, String msgId, String userId) {
            return ROWS.queryList(context, uri, "msgId=? AND userId=?", new String[]{msgId, userId}, "_id ASC");
        }

        /** Those of the given server attachment ids that are stored for the user. */
        public static ArrayList<String> queryAidIds(Context context, Uri uri, String[] aIds, String userId) {
            return queryExisting(context, uri, "aId", aIds, userId);
        }

        /** Local files of the private-chat attachments of one message. */
        public static ArrayList<String> queryLUris(Context context, String userId, String msgId) {
            return queryStrings(context, CacheContract.Atta.IATTA_URI, "lUri",
                    "msgId=? AND userId=? AND lUri IS NOT NULL", new String[]{msgId, userId});
        }

        /** Local files of the private-chat attachments of every message of a conversation. */
        public static ArrayList<String> queryLocalUris(Context context, String cId, String userId) {
            return queryStrings(context, CacheContract.Atta.IATTA_URI, "lUri",
                    "msgId IN (SELECT msgId FROM IMMsg WHERE cId=? AND userId=?) AND userId=? AND lUri IS NOT NULL",
                    new String[]{cId, userId, userId});
        }

        /** Marks a row being uploaded, so it is not picked up again. */
        public static void markSynced(Context context, Uri uri, long id) {
            updateLs(context, uri, 1, "_id=?", new String[]{String.valueOf(id)});
        }

        public static void markFailedById(Context context, Uri uri, long id) {
            updateLs(context, uri, -1, "_id=?", new String[]{String.valueOf(id)});
        }

        public static void markFailedByAid(Context context, Uri uri, String aId, String userId) {
            updateLs(context, uri, -1, "aId=? AND userId=?", new String[]{aId, userId});
        }

        /** The file is complete on this device. */
        public static void markCompleteByAid(Context context, Uri uri, String aId, String userId) {
            updateLs(context, uri, 100, "aId=? AND userId=?", new String[]{aId, userId});
        }

        /** A download into localPath has started. */
        public static void markSyncedByLocalUri(Context context, Uri uri, String aId, String userId, String localPath) {
            ContentValues values = new ContentValues(2);
            values.put("lUri", localPath);
            values.put("ls", 2);
            context.getContentResolver().update(uri, values, "aId=? AND userId=?", new String[]{aId, userId});
        }

        /** Updates the attachment uploaded from the local file lUri for a message. */
        public static void updateByLocalUri(Context context, Uri uri, String lUri, ContentValues values,
                                            String msgId, String userId) {
            context.getContentResolver().update(uri, values, "lUri=? AND msgId=? AND userId=?",
                    new String[]{lUri, msgId, userId});
        }

        /** Stores how far a video was watched. */
        public static void updateWriteTime(Context context, Uri uri, String aId, String userId, long time) {
            ContentValues values = new ContentValues(1);
            values.put("wTime", time);
            context.getContentResolver().update(uri, values, "aId=? AND userId=?", new String[]{aId, userId});
        }
    }

    /**
     * A member of a group as the user sees it: one row of GroupRelation (CacheContract.Gr). pId is
     * the member, parentId the member this one is a child of, type the role in the group ("1" admin,
     * "4" student).
     * Not stored, as the table has no column for them: nickname, remark, groupName, subject, sort.
     */
    public static class GroupStudent {

        private String userId;
        private String rId;
        private String pId;
        private String gNo;
        private String status;
        private Integer ds;
        private String name;
        private String avatar;
        private String type;
        private Long cTime;
        private Long lTime;
        private String userType;
        private String birth;
        private String parentId;
        private String mobile;
        private String studentNo;
        private String nickname;
        private String remark;
        private String groupName;
        private String subject;
        private Integer sort;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getRId() {
            return rId;
        }

        public void setRId(String rId) {
            this.rId = rId;
        }

        public String getPId() {
            return pId;
        }

        public void setPId(String pId) {
            this.pId = pId;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUserType() {
            return userType;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public String getBirth() {
            return birth;
        }

        public void setBirth(String birth) {
            this.birth = birth;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getStudentNo() {
            return studentNo;
        }

        public void setStudentNo(String studentNo) {
            this.studentNo = studentNo;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setSort(Integer sort) {
            this.sort = sort;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (rId != null) {
                values.put("rId", rId);
            }
            if (pId != null) {
                values.put("pId", pId);
            }
            if (gNo != null) {
                values.put("gNo", gNo);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (ds != null) {
                values.put("ds", ds);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (avatar != null) {
                values.put("avatar", avatar);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (cTime != null) {
                values.put("cTime", cTime);
            }
            if (lTime != null) {
                values.put("lTime", lTime);
            }
            if (userType != null) {
                values.put("userType", userType);
            }
            if (birth != null) {
                values.put("birth", birth);
            }
            if (parentId != null) {
                values.put("parentId", parentId);
            }
            if (mobile != null) {
                values.put("mobile", mobile);
            }
            if (studentNo != null) {
                values.put("studentNo", studentNo);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<GroupStudent> ROWS = new RowReader<GroupStudent>() {
            @Override
            GroupStudent read(Cursor c) {
                GroupStudent r = new GroupStudent();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            rId = readString(c, "rId");
            pId = readString(c, "pId");
            gNo = readString(c, "gNo");
            status = readString(c, "status");
            ds = readInt(c, "ds");
            name = readString(c, "name");
            avatar = readString(c, "avatar");
            type = readString(c, "type");
            cTime = readLong(c, "cTime");
            lTime = readLong(c, "lTime");
            userType = readString(c, "userType");
            birth = readString(c, "birth");
            parentId = readString(c, "parentId");
            mobile = readString(c, "mobile");
            studentNo = readString(c, "studentNo");
        }

        /** The newest relation of member pId in group gNo. */
        public static GroupStudent queryLatest(Context context, String gNo, String pId, String userId) {
            return ROWS.queryOne(context, CacheContract.Gr.URI, "gNo=? AND pId=? AND userId=?",
                    new String[]{gNo, pId, userId}, "_id DESC");
        }

        /** The role (type) of member pId in group gNo, or null. */
        public static String queryLatestType(Context context, String gNo, String pId, String userId) {
            GroupStudent s = queryLatest(context, gNo, pId, userId);
            return s != null ? s.getType() : null;
        }

        /** The members of group gNo whose parent is parentId. */
        public static ArrayList<GroupStudent> queryByParent(Context context, String gNo, String userId, String parentId) {
            return ROWS.queryList(context, CacheContract.Gr.URI, "gNo=? AND userId=? AND parentId=?",
                    new String[]{gNo, userId, parentId}, "_id ASC");
        }

        /** The members of group gNo with the given role whose parent is parentId. */
        public static ArrayList<GroupStudent> queryByParentAndType(Context context, String gNo, String userId,
                                                                   String type, String parentId) {
            return ROWS.queryList(context, CacheContract.Gr.URI, "gNo=? AND userId=? AND type=? AND parentId=?",
                    new String[]{gNo, userId, type, parentId}, "_id ASC");
        }

        /** Those of the given relation ids that are stored for the user. */
        public static ArrayList<String> queryRIds(Context context, String[] rIds, String userId) {
            return queryExisting(context, CacheContract.Gr.URI, "rId", rIds, userId);
        }

        /** Numbers of the groups the user is a member of. */
        public static ArrayList<String> queryGroupRidsByType(Context context, String userId) {
            return queryStrings(context, CacheContract.Gr.URI, "DISTINCT gNo", "pId=? AND userId=?",
                    new String[]{userId, userId});
        }
    }

    /**
     * A group of the user: one row of MGroup (CacheContract.G). gId is the server id, number the
     * group number that messages and members refer to.
     * Not stored, as the table has no column for them: unionId, background, nickname, subType, creator, creatorName, extension.
     */
    public static class Group {

        private String userId;
        private String gId;
        private String number;
        private String name;
        private String py;
        private String type;
        private String desc;
        private Integer memberCount;
        private String status;
        private Long cTime;
        private Long modifyTime;
        private Integer ds;
        private String campus;
        private String year;
        private String logo;
        private String schoolName;
        private String title;
        private Long time;
        private String unionId;
        private String background;
        private String nickname;
        private String subType;
        private String creator;
        private String creatorName;
        private String extension;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getGId() {
            return gId;
        }

        public void setGId(String gId) {
            this.gId = gId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPy(String py) {
            this.py = py;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public int getMemberCount() {
            return memberCount == null ? 0 : memberCount;
        }

        public void setMemberCount(int memberCount) {
            this.memberCount = memberCount;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public String getCampus() {
            return campus;
        }

        public void setCampus(String campus) {
            this.campus = campus;
        }

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getSchoolName() {
            return schoolName;
        }

        public void setSchoolName(String schoolName) {
            this.schoolName = schoolName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setUnionId(String unionId) {
            this.unionId = unionId;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setSubType(String subType) {
            this.subType = subType;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public void setCreatorName(String creatorName) {
            this.creatorName = creatorName;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (gId != null) {
                values.put("gId", gId);
            }
            if (number != null) {
                values.put("number", number);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (py != null) {
                values.put("py", py);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (desc != null) {
                values.put("desc", desc);
            }
            if (memberCount != null) {
                values.put("count", memberCount);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (cTime != null) {
                values.put("cTime", cTime);
            }
            if (modifyTime != null) {
                values.put("lTime", modifyTime);
            }
            if (ds != null) {
                values.put("ds", ds);
            }
            if (campus != null) {
                values.put("campus", campus);
            }
            if (year != null) {
                values.put("year", year);
            }
            if (logo != null) {
                values.put("logo", logo);
            }
            if (schoolName != null) {
                values.put("sN", schoolName);
            }
            if (title != null) {
                values.put("title", title);
            }
            if (time != null) {
                values.put("time", time);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Group> ROWS = new RowReader<Group>() {
            @Override
            Group read(Cursor c) {
                Group r = new Group();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            gId = readString(c, "gId");
            number = readString(c, "number");
            name = readString(c, "name");
            py = readString(c, "py");
            type = readString(c, "type");
            desc = readString(c, "desc");
            memberCount = readInt(c, "count");
            status = readString(c, "status");
            cTime = readLong(c, "cTime");
            modifyTime = readLong(c, "lTime");
            ds = readInt(c, "ds");
            campus = readString(c, "campus");
            year = readString(c, "year");
            logo = readString(c, "logo");
            schoolName = readString(c, "sN");
            title = readString(c, "title");
            time = readLong(c, "time");
        }

        public static Group queryGroup(Context context, Uri uri, String gId, String userId) {
            return ROWS.queryOne(context, uri, "gId=? AND userId=?", new String[]{gId, userId}, null);
        }

        public static Group queryByNumber(Context context, Uri uri, String number, String userId) {
            return ROWS.queryOne(context, uri, "number=? AND userId=?", new String[]{number, userId}, null);
        }

        /** Those of the given group ids that are stored for the user. */
        public static ArrayList<String> queryGroupIds(Context context, Uri uri, String[] gIds, String userId) {
            return queryExisting(context, uri, "gId", gIds, userId);
        }
    }

    /**
     * A piece of member metadata: one row of MetaData (CacheContract.Mt). mT is its kind
     * ("m_teach_course", "m_disturb_on", "m_show_mobile", "m_stage", ...), cId the member it
     * belongs to, ex the group it applies to, key the id of the value and obj the value itself.
     * Not stored, as the table has no column for them: name, sort.
     */
    public static class Extension {

        private String userId;
        private String mId;
        private String mT;
        private String ex;
        private Integer ds;
        private String cId;
        private String status;
        private String key;
        private String obj;
        private Long cTime;
        private Long lTime;
        private String name;
        private Integer sort;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMId() {
            return mId;
        }

        public void setMId(String mId) {
            this.mId = mId;
        }

        public void setMT(String mT) {
            this.mT = mT;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setCId(String cId) {
            this.cId = cId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getObj() {
            return obj;
        }

        public void setObj(String obj) {
            this.obj = obj;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSort(Integer sort) {
            this.sort = sort;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (mId != null) {
                values.put("mId", mId);
            }
            if (mT != null) {
                values.put("mT", mT);
            }
            if (ex != null) {
                values.put("ex", ex);
            }
            if (ds != null) {
                values.put("ds", ds);
            }
            if (cId != null) {
                values.put("cId", cId);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (key != null) {
                values.put("key", key);
            }
            if (obj != null) {
                values.put("obj", obj);
            }
            if (cTime != null) {
                values.put("cTime", cTime);
            }
            if (lTime != null) {
                values.put("lTime", lTime);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Extension> ROWS = new RowReader<Extension>() {
            @Override
            Extension read(Cursor c) {
                Extension r = new Extension();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            mId = readString(c, "mId");
            mT = readString(c, "mT");
            ex = readString(c, "ex");
            ds = readInt(c, "ds");
            cId = readString(c, "cId");
            status = readString(c, "status");
            key = readString(c, "key");
            obj = readString(c, "obj");
            cTime = readLong(c, "cTime");
            lTime = readLong(c, "lTime");
        }

        /** Entries of kind mT for member cId in group gNo. */
        public static ArrayList<Extension> queryList(Context context, String userId, String mT, String cId, String gNo) {
            return ROWS.queryList(context, CacheContract.Mt.URI, "userId=? AND mT=? AND cId=? AND ex=?",
                    new String[]{userId, mT, cId, gNo}, "_id ASC");
        }

        /** The value of kind mT for member cId in group gNo, or null. */
        public static String queryObjByCid(Context context, String userId, String mT, String cId, String gNo) {
            return queryString(context, CacheContract.Mt.URI, "obj", "userId=? AND mT=? AND cId=? AND ex=?",
                    new String[]{userId, mT, cId, gNo}, "_id DESC");
        }

        /** The value of kind mT in group gNo, or null. */
        public static String queryObj(Context context, String userId, String mT, String gNo) {
            return queryString(context, CacheContract.Mt.URI, "obj", "userId=? AND mT=? AND ex=?",
                    new String[]{userId, mT, gNo}, "_id DESC");
        }

        /** The newest entry of kind mT in group gNo, or null. */
        public static Extension queryExtension(Context context, String gNo, String mT, String userId) {
            return ROWS.queryOne(context, CacheContract.Mt.URI, "ex=? AND mT=? AND userId=?",
                    new String[]{gNo, mT, userId}, "_id DESC");
        }

        /** The entries of the given kinds in group gNo. */
        public static ArrayList<Extension> queryObjsIn(Context context, String gNo, String[] kinds, String userId) {
            StringBuilder selection = new StringBuilder("ex=? AND mT");
            appendInClause(kinds.length, selection);
            selection.append(" AND userId=?");
            ArrayList<String> args = new ArrayList<String>();
            args.add(gNo);
            Collections.addAll(args, kinds);
            args.add(userId);
            return ROWS.queryList(context, CacheContract.Mt.URI, selection.toString(),
                    args.toArray(new String[args.size()]), "_id ASC");
        }

        /** Numbers of the groups in which the user turned notifications off. */
        public static ArrayList<String> queryDisturbOnIds(Context context, String userId) {
            return queryStrings(context, CacheContract.Mt.URI, "ex", "userId=? AND mT=? AND cId=? AND obj=?",
                    new String[]{userId, "m_disturb_on", userId, "TRUE"});
        }

        /** Those of the given metadata ids that are stored for the user. */
        public static ArrayList<String> queryMIds(Context context, String[] mIds, String userId) {
            return queryExisting(context, CacheContract.Mt.URI, "mId", mIds, userId);
        }
    }

    /**
     * A group message: one row of Message, Message_PS, Message_SUB or a per-group message table
     * (CacheContract.M URIs). ls is the local state: -12/-13 sending, -14 send failed, -10/-11/-15
     * on the server.
     * Not stored, as the table has no column for them: originId, relatedId, orgId, orgType, appendix.
     */
    public static class ChatMessage {

        private String userId;
        private String msgId;
        private String parentMsgId;
        private String groupNumber;
        private String messageType;
        private Long createTime;
        private Long modifyTime;
        private String status;
        private Integer localState;
        private String fromUserId;
        private String refId;
        private String fromUserName;
        private String fromUserAvatar;
        private String fcId;
        private String content;
        private String title;
        private Integer groupCount;
        private Integer praiseCount;
        private String extension;
        private String notifyList;
        private String tags;
        private String action;
        private String tName;
        private Integer shareCount;
        private String isP;
        private Integer readed;
        private Integer readCount;
        private String groupName;
        private String categoryId;
        private String categoryTitle;
        private Integer reviewCount;
        private Integer score;
        private Integer scoreFlag;
        private String orgName;
        private String sourceMsgId;
        private String relatedName;
        private String level;
        private String originId;
        private String relatedId;
        private String orgId;
        private String orgType;
        private String appendix;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getParentMsgId() {
            return parentMsgId;
        }

        public void setParentMsgId(String parentMsgId) {
            this.parentMsgId = parentMsgId;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setLocalState(int localState) {
            this.localState = localState;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public String getRefId() {
            return refId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public void setFromUserAvatar(String fromUserAvatar) {
            this.fromUserAvatar = fromUserAvatar;
        }

        public String getFcId() {
            return fcId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setGroupCount(int groupCount) {
            this.groupCount = groupCount;
        }

        public void setPraiseCount(int praiseCount) {
            this.praiseCount = praiseCount;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getNotifyList() {
            return notifyList;
        }

        public void setNotifyList(String notifyList) {
            this.notifyList = notifyList;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setShareCount(int shareCount) {
            this.shareCount = shareCount;
        }

        public String getIsP() {
            return isP;
        }

        public void setIsP(String isP) {
            this.isP = isP;
        }

        public int getReaded() {
            return readed == null ? 0 : readed;
        }

        public void setReaded(int readed) {
            this.readed = readed;
        }

        public void setReadCount(int readCount) {
            this.readCount = readCount;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryTitle() {
            return categoryTitle;
        }

        public void setCategoryTitle(String categoryTitle) {
            this.categoryTitle = categoryTitle;
        }

        public void setReviewCount(int reviewCount) {
            this.reviewCount = reviewCount;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public void setScoreFlag(int scoreFlag) {
            this.scoreFlag = scoreFlag;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public String getSourceMsgId() {
            return sourceMsgId;
        }

        public void setSourceMsgId(String sourceMsgId) {
            this.sourceMsgId = sourceMsgId;
        }

        public String getRelatedName() {
            return relatedName;
        }

        public void setRelatedName(String relatedName) {
            this.relatedName = relatedName;
        }

        public void setOriginId(String originId) {
            this.originId = originId;
        }

        public String getRelatedId() {
            return relatedId;
        }

        public void setRelatedId(String relatedId) {
            this.relatedId = relatedId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public void setOrgType(String orgType) {
            this.orgType = orgType;
        }

        public void setAppendix(String appendix) {
            this.appendix = appendix;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (parentMsgId != null) {
                values.put("pMsgId", parentMsgId);
            }
            if (groupNumber != null) {
                values.put("gNo", groupNumber);
            }
            if (messageType != null) {
                values.put("type", messageType);
            }
            if (createTime != null) {
                values.put("cTime", createTime);
            }
            if (modifyTime != null) {
                values.put("mTime", modifyTime);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (localState != null) {
                values.put("ls", localState);
            }
            if (fromUserId != null) {
                values.put("fuId", fromUserId);
            }
            if (refId != null) {
                values.put("refId", refId);
            }
            if (fromUserName != null) {
                values.put("fun", fromUserName);
            }
            if (fromUserAvatar != null) {
                values.put("fua", fromUserAvatar);
            }
            if (fcId != null) {
                values.put("fcId", fcId);
            }
            if (content != null) {
                values.put("content", content);
            }
            if (title != null) {
                values.put("title", title);
            }
            if (groupCount != null) {
                values.put("cc", groupCount);
            }
            if (praiseCount != null) {
                values.put("lc", praiseCount);
            }
            if (extension != null) {
                values.put("ex", extension);
            }
            if (notifyList != null) {
                values.put("nuIds", notifyList);
            }
            if (tags != null) {
                values.put("tags", tags);
            }
            if (action != null) {
                values.put("et", action);
            }
            if (tName != null) {
                values.put("tName", tName);
            }
            if (shareCount != null) {
                values.put("shc", shareCount);
            }
            if (isP != null) {
                values.put("isP", isP);
            }
            if (readed != null) {
                values.put("readed", readed);
            }
            if (readCount != null) {
                values.put("rc", readCount);
            }
            if (groupName != null) {
                values.put("gName", groupName);
            }
            if (categoryId != null) {
                values.put("cId", categoryId);
            }
            if (categoryTitle != null) {
                values.put("cName", categoryTitle);
            }
            if (reviewCount != null) {
                values.put("revC", reviewCount);
            }
            if (score != null) {
                values.put("score", score);
            }
            if (scoreFlag != null) {
                values.put("iss", scoreFlag);
            }
            if (orgName != null) {
                values.put("bh", orgName);
            }
            if (sourceMsgId != null) {
                values.put("smId", sourceMsgId);
            }
            if (relatedName != null) {
                values.put("smName", relatedName);
            }
            if (level != null) {
                values.put("lv", level);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<ChatMessage> ROWS = new RowReader<ChatMessage>() {
            @Override
            ChatMessage read(Cursor c) {
                ChatMessage r = new ChatMessage();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            msgId = readString(c, "msgId");
            parentMsgId = readString(c, "pMsgId");
            groupNumber = readString(c, "gNo");
            messageType = readString(c, "type");
            createTime = readLong(c, "cTime");
            modifyTime = readLong(c, "mTime");
            status = readString(c, "status");
            localState = readInt(c, "ls");
            fromUserId = readString(c, "fuId");
            refId = readString(c, "refId");
            fromUserName = readString(c, "fun");
            fromUserAvatar = readString(c, "fua");
            fcId = readString(c, "fcId");
            content = readString(c, "content");
            title = readString(c, "title");
            groupCount = readInt(c, "cc");
            praiseCount = readInt(c, "lc");
            extension = readString(c, "ex");
            notifyList = readString(c, "nuIds");
            tags = readString(c, "tags");
            action = readString(c, "et");
            tName = readString(c, "tName");
            shareCount = readInt(c, "shc");
            isP = readString(c, "isP");
            readed = readInt(c, "readed");
            readCount = readInt(c, "rc");
            groupName = readString(c, "gName");
            categoryId = readString(c, "cId");
            categoryTitle = readString(c, "cName");
            reviewCount = readInt(c, "revC");
            score = readInt(c, "score");
            scoreFlag = readInt(c, "iss");
            orgName = readString(c, "bh");
            sourceMsgId = readString(c, "smId");
            relatedName = readString(c, "smName");
            level = readString(c, "lv");
        }

        public static ChatMessage queryMessage(Context context, Uri uri, String msgId, String userId) {
            return ROWS.queryOne(context, uri, "msgId=? AND userId=?", new String[]{msgId, userId}, "_id DESC");
        }

        /** The local state of a message, or 0 when it is not stored. */
        public static int getLocalStatus(Context context, Uri uri, String msgId, String userId) {
            return queryInt(context, uri, "ls", "msgId=? AND userId=?", new String[]{msgId, userId});
        }

        /** Removes the stored message; true when a row was removed. */
        public static boolean removeMessage(Context context, Uri uri, String msgId, String userId) {
            return context.getContentResolver().delete(uri, "msgId=? AND userId=?", new String[]{msgId, userId}) > 0;
        }

        /** The sender's name of a message, or null. */
        public static String getTeacherName(Context context, Uri uri, String msgId, String userId) {
            return queryString(context, uri, "fun", "msgId=? AND userId=?", new String[]{msgId, userId}, "_id DESC");
        }

        /** Removes the message stored under a local id. */
        public static void deleteByRefId(Context context, Uri uri, String refId, String userId) {
            context.getContentResolver().delete(uri, "refId=? AND userId=?", new String[]{refId, userId});
        }

        /** A message that could not be sent: state -14, shown as failed. */
        public static void markHidden(Context context, Uri uri, String msgId, String userId) {
            ContentValues values = new ContentValues(1);
            values.put("ls", -14);
            context.getContentResolver().update(uri, values, "msgId=? AND userId=?", new String[]{msgId, userId});
        }

        /** Stores the read count and read state; true when a row changed. */
        public static boolean updateReadState(Context context, Uri uri, String msgId, String userId,
                                              int readCount, int readed) {
            ContentValues values = new ContentValues(2);
            values.put("rc", readCount);
            values.put("readed", readed);
            return context.getContentResolver().update(uri, values, "msgId=? AND userId=?",
                    new String[]{msgId, userId}) > 0;
        }

        /** Those of the given message ids that are stored for the user. */
        public static ArrayList<String> queryMsgIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryExisting(context, uri, "msgId", msgIds, userId);
        }

        /** Those of the given local ids that are stored for the user. */
        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return queryExisting(context, uri, "refId", refIds, userId);
        }

        /** The newest message of a type that the user sent, or null. */
        public static ChatMessage queryLatestByType(Context context, Uri uri, String type, String userId) {
            return ROWS.queryOne(context, uri, "type=? AND fuId=? AND userId=? AND status NOT IN ('d')",
                    new String[]{type, userId, userId}, "cTime DESC");
        }
    }

    /**
     * A notice summary: a message row of Notify or a per-group notify table (CacheContract.Ntf).
     */
    public static class ChatMessageSummary extends ChatMessage {
        /** Those of the given message ids that are stored for the user. */
        public static ArrayList<String> querySummaryIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryExisting(context, uri, "msgId", msgIds, userId);
        }
    }

    /**
     * A reply to a message: one row of Reply, ReplyCourse, ReplyCCourse or a per-group reply table
     * (CacheContract.Reply URIs). ls is the local state as for messages.
     */
    public static class Delivery {

        private String userId;
        private String replyId;
        private String msgId;
        private String groupNumber;
        private String fromUserId;
        private String fromUserName;
        private String fromUserAvatar;
        private String content;
        private Long createTime;
        private Long modifyTime;
        private Integer localState;
        private String status;
        private String refId;
        private String extra;
        private String toUserId;
        private String toUserName;
        private String toUserAvatar;
        private String notifyList;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getReplyId() {
            return replyId;
        }

        public void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public String getFromUserName() {
            return fromUserName;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public String getFromUserAvatar() {
            return fromUserAvatar;
        }

        public void setFromUserAvatar(String fromUserAvatar) {
            this.fromUserAvatar = fromUserAvatar;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getCreateTime() {
            return createTime == null ? 0 : createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public int getLocalState() {
            return localState == null ? 0 : localState;
        }

        public void setLocalState(int localState) {
            this.localState = localState;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getToUserId() {
            return toUserId;
        }

        public void setToUserId(String toUserId) {
            this.toUserId = toUserId;
        }

        public String getToUserName() {
            return toUserName;
        }

        public void setToUserName(String toUserName) {
            this.toUserName = toUserName;
        }

        public void setToUserAvatar(String toUserAvatar) {
            this.toUserAvatar = toUserAvatar;
        }

        public void setNotifyList(String notifyList) {
            this.notifyList = notifyList;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (replyId != null) {
                values.put("rId", replyId);
            }
            if (msgId != null) {
                values.put("mId", msgId);
            }
            if (groupNumber != null) {
                values.put("gNo", groupNumber);
            }
            if (fromUserId != null) {
                values.put("fuId", fromUserId);
            }
            if (fromUserName != null) {
                values.put("fun", fromUserName);
            }
            if (fromUserAvatar != null) {
                values.put("fua", fromUserAvatar);
            }
            if (content != null) {
                values.put("content", content);
            }
            if (createTime != null) {
                values.put("cTime", createTime);
            }
            if (modifyTime != null) {
                values.put("mTime", modifyTime);
            }
            if (localState != null) {
                values.put("ls", localState);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (refId != null) {
                values.put("refId", refId);
            }
            if (extra != null) {
                values.put("fcId", extra);
            }
            if (toUserId != null) {
                values.put("tuId", toUserId);
            }
            if (toUserName != null) {
                values.put("tuName", toUserName);
            }
            if (toUserAvatar != null) {
                values.put("tuAvatar", toUserAvatar);
            }
            if (notifyList != null) {
                values.put("nuIds", notifyList);
            }
        }

        /** The local state of reply rId of message mId, or 0 when it is not stored. */
        public static int getLocalStatus(Context context, Uri uri, String rId, String mId, String userId) {
            return queryInt(context, uri, "ls", "rId=? AND mId=? AND userId=?", new String[]{rId, mId, userId});
        }

        /** Sets the status of reply rId, e.g. "d" while its deletion is sent. */
        public static void updateStatus(Context context, Uri uri, String rId, String userId, String status) {
            ContentValues values = new ContentValues(1);
            values.put("status", status);
            context.getContentResolver().update(uri, values, "rId=? AND userId=?", new String[]{rId, userId});
        }

        public static void deleteByRidMid(Context context, Uri uri, String rId, String mId, String userId) {
            context.getContentResolver().delete(uri, "rId=? AND mId=? AND userId=?", new String[]{rId, mId, userId});
        }

        /** Removes the reply stored under a local id. */
        public static void removeLocalReply(Context context, Uri uri, String refId, String userId) {
            context.getContentResolver().delete(uri, "refId=? AND userId=?", new String[]{refId, userId});
        }

        /** A reply that has just been sent again: state -12 (sending), so it is not resent twice. */
        public static void markRetracted(Context context, Uri uri, String rId, String userId) {
            updateLs(context, uri, -12, "rId=? AND userId=?", new String[]{rId, userId});
        }

        /**
         * After the answer to sending reply refId of message mId: if it is still being sent (the answer
         * did not replace it), it failed: state -14.
         */
        public static void markSuppressed(Context context, Uri uri, String refId, String mId) {
            updateLs(context, uri, -14, "refId=? AND mId=? AND ls IN (?,?)", new String[]{refId, mId, "-12", "-13"});
        }

        /** Those of the given reply ids that are stored for the user. */
        public static ArrayList<String> queryReplyIds(Context context, Uri uri, String[] rIds, String userId) {
            return queryExisting(context, uri, "rId", rIds, userId);
        }

        /** Those of the given local ids that are stored for the user. */
        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return queryExisting(context, uri, "refId", refIds, userId);
        }
    }

    /**
     * An app shown in a group: one row of GroupAppRelation (CacheContract.Gar). url comes from the
     * user's App row when the two are read joined.
     * Not stored, as the table has no column for them: url, remark.
     */
    public static class GroupApp {

        private String appId;
        private String groupId;
        private String userId;
        private String status;
        private Integer displayMode;
        private String hideClient;
        private String type;
        private String name;
        private String category;
        private String logo;
        private String npIc;
        private String mnIc;
        private String mpIc;
        private String url;
        private String remark;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getDisplayMode() {
            return displayMode == null ? 0 : displayMode;
        }

        public void setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
        }

        public String getHideClient() {
            return hideClient;
        }

        public void setHideClient(String hideClient) {
            this.hideClient = hideClient;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getNpIc() {
            return npIc;
        }

        public void setNpIc(String npIc) {
            this.npIc = npIc;
        }

        public String getMnIc() {
            return mnIc;
        }

        public void setMnIc(String mnIc) {
            this.mnIc = mnIc;
        }

        public String getMpIc() {
            return mpIc;
        }

        public void setMpIc(String mpIc) {
            this.mpIc = mpIc;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getRemark() {
            return remark;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (appId != null) {
                values.put("aId", appId);
            }
            if (groupId != null) {
                values.put("gId", groupId);
            }
            if (userId != null) {
                values.put("userId", userId);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (displayMode != null) {
                values.put("dm", displayMode);
            }
            if (hideClient != null) {
                values.put("hc", hideClient);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (category != null) {
                values.put("ct", category);
            }
            if (logo != null) {
                values.put("logo", logo);
            }
            if (npIc != null) {
                values.put("npIc", npIc);
            }
            if (mnIc != null) {
                values.put("mnIc", mnIc);
            }
            if (mpIc != null) {
                values.put("mpIc", mpIc);
            }
        }

        /** Those of the given app ids that are stored for the user. */
        public static ArrayList<String> queryAppIds(Context context, String[] aIds, String userId) {
            return queryExisting(context, CacheContract.Gar.URI, "aId", aIds, userId);
        }
    }

    /**
     * An app of the user: one row of App (CacheContract.App).
     */
    public static class AppEntry {

        private String appId;
        private String userId;
        private Integer sort;
        private String status;
        private String type;
        private String name;
        private Long modifyTime;
        private String logo;
        private String npIc;
        private String mnIc;
        private String mpIc;
        private String url;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setNpIc(String npIc) {
            this.npIc = npIc;
        }

        public void setMnIc(String mnIc) {
            this.mnIc = mnIc;
        }

        public void setMpIc(String mpIc) {
            this.mpIc = mpIc;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (appId != null) {
                values.put("appId", appId);
            }
            if (userId != null) {
                values.put("userId", userId);
            }
            if (sort != null) {
                values.put("sort", sort);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (modifyTime != null) {
                values.put("lt", modifyTime);
            }
            if (logo != null) {
                values.put("logo", logo);
            }
            if (npIc != null) {
                values.put("npIc", npIc);
            }
            if (mnIc != null) {
                values.put("mnIc", mnIc);
            }
            if (mpIc != null) {
                values.put("mpIc", mpIc);
            }
            if (url != null) {
                values.put("url", url);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<AppEntry> ROWS = new RowReader<AppEntry>() {
            @Override
            AppEntry read(Cursor c) {
                AppEntry r = new AppEntry();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            appId = readString(c, "appId");
            userId = readString(c, "userId");
            sort = readInt(c, "sort");
            status = readString(c, "status");
            type = readString(c, "type");
            name = readString(c, "name");
            modifyTime = readLong(c, "lt");
            logo = readString(c, "logo");
            npIc = readString(c, "npIc");
            mnIc = readString(c, "mnIc");
            mpIc = readString(c, "mpIc");
            url = readString(c, "url");
        }

        /** The user's app of a type, or null. */
        public static AppEntry queryAppEntry(Context context, String userId, String type) {
            return ROWS.queryOne(context, CacheContract.App.URI, "userId=? AND type=?", new String[]{userId, type}, null);
        }

        /** Those of the given app ids that are stored for the user. */
        public static ArrayList<String> queryAppIds(Context context, String[] appIds, String userId) {
            return queryExisting(context, CacheContract.App.URI, "appId", appIds, userId);
        }
    }

    /**
     * A private or group chat message: one row of IMMsg, IMMailBox or a per-chat table
     * (CacheContract.Im URIs). cId is the chat, sId the server stream, ls the local state
     * (-10 unread, -11 read, -12/-13 sending, -14 failed, -15 sent), ss the send state.
     */
    public static class MessageRecord {

        private Long id;
        private String userId;
        private String msgId;
        private String refId;
        private String cId;
        private String sId;
        private Integer ls;
        private Integer ss;
        private String status;
        private Long lTime;
        private Long rTime;
        private String mType;
        private String fuId;
        private String fut;
        private String fun;
        private String fua;
        private String fcId;
        private String type;
        private String content;
        private String nuIds;
        private String sType;
        private String gno;

        public long getId() {
            return id == null ? 0 : id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getRefId() {
            return refId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public String getCId() {
            return cId;
        }

        public void setCId(String cId) {
            this.cId = cId;
        }

        public String getSId() {
            return sId;
        }

        public void setSId(String sId) {
            this.sId = sId;
        }

        public int getLs() {
            return ls == null ? 0 : ls;
        }

        public void setLs(int ls) {
            this.ls = ls;
        }

        public void setSs(int ss) {
            this.ss = ss;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public long getLTime() {
            return lTime == null ? 0 : lTime;
        }

        public void setLTime(long lTime) {
            this.lTime = lTime;
        }

        public long getRTime() {
            return rTime == null ? 0 : rTime;
        }

        public void setRTime(long rTime) {
            this.rTime = rTime;
        }

        public void setMType(String mType) {
            this.mType = mType;
        }

        public String getFuId() {
            return fuId;
        }

        public void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public String getFun() {
            return fun;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public String getFua() {
            return fua;
        }

        public void setFua(String fua) {
            this.fua = fua;
        }

        public String getFcId() {
            return fcId;
        }

        public void setFcId(String fcId) {
            this.fcId = fcId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getNuIds() {
            return nuIds;
        }

        public void setNuIds(String nuIds) {
            this.nuIds = nuIds;
        }

        public String getSType() {
            return sType;
        }

        public void setSType(String sType) {
            this.sType = sType;
        }

        public String getGno() {
            return gno;
        }

        public void setGno(String gno) {
            this.gno = gno;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (refId != null) {
                values.put("refId", refId);
            }
            if (cId != null) {
                values.put("cId", cId);
            }
            if (sId != null) {
                values.put("sId", sId);
            }
            if (ls != null) {
                values.put("ls", ls);
            }
            if (ss != null) {
                values.put("ss", ss);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (lTime != null) {
                values.put("lTime", lTime);
            }
            if (rTime != null) {
                values.put("rTime", rTime);
            }
            if (mType != null) {
                values.put("mType", mType);
            }
            if (fuId != null) {
                values.put("fuId", fuId);
            }
            if (fut != null) {
                values.put("fut", fut);
            }
            if (fun != null) {
                values.put("fun", fun);
            }
            if (fua != null) {
                values.put("fua", fua);
            }
            if (fcId != null) {
                values.put("fcId", fcId);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (content != null) {
                values.put("content", content);
            }
            if (nuIds != null) {
                values.put("nuIds", nuIds);
            }
            if (sType != null) {
                values.put("sType", sType);
            }
            if (gno != null) {
                values.put("gno", gno);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<MessageRecord> ROWS = new RowReader<MessageRecord>() {
            @Override
            MessageRecord read(Cursor c) {
                MessageRecord r = new MessageRecord();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            id = readLong(c, "_id");
            userId = readString(c, "userId");
            msgId = readString(c, "msgId");
            refId = readString(c, "refId");
            cId = readString(c, "cId");
            sId = readString(c, "sId");
            ls = readInt(c, "ls");
            ss = readInt(c, "ss");
            status = readString(c, "status");
            lTime = readLong(c, "lTime");
            rTime = readLong(c, "rTime");
            mType = readString(c, "mType");
            fuId = readString(c, "fuId");
            fut = readString(c, "fut");
            fun = readString(c, "fun");
            fua = readString(c, "fua");
            fcId = readString(c, "fcId");
            type = readString(c, "type");
            content = readString(c, "content");
            nuIds = readString(c, "nuIds");
            sType = readString(c, "sType");
            gno = readString(c, "gno");
        }

        public static MessageRecord queryById(Context context, Uri uri, long id) {
            return ROWS.queryOne(context, uri, "_id=?", new String[]{String.valueOf(id)}, null);
        }

        public static MessageRecord queryByMsgId(Context context, Uri uri, String msgId, String userId) {
            return ROWS.queryOne(context, uri, "msgId=? AND userId=?", new String[]{msgId, userId}, "_id DESC");
        }

        /** The next record of chat cId after row notifyId that still waits to be sent. */
        public static MessageRecord queryNext(Context context, Uri uri, long notifyId, String cId, String userId) {
            return ROWS.queryOne(context, uri, "_id>? AND cId=? AND userId=? AND ls IN (?,?)",
                    new String[]{String.valueOf(notifyId), cId, userId, "-12", "-13"}, "_id ASC");
        }

        /** Whether a record of chat cId before row notifyId still waits to be sent. */
        public static boolean hasUnreadAfter(Context context, Uri uri, long notifyId, String cId, String userId) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, new String[]{"_id"},
                        "_id<? AND cId=? AND userId=? AND ls IN (?,?)",
                        new String[]{String.valueOf(notifyId), cId, userId, "-12", "-13"}, "_id ASC");
                return hasRows(c);
            } finally {
                closeQuietly(c);
            }
        }

        /** The newest server time stored in a chat, or 0. */
        public static long queryRTime(Context context, Uri uri, String gno, String userId) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, new String[]{"MAX(CAST(rTime AS INTEGER))"},
                        "gno=? AND userId=?", new String[]{gno, userId}, null);
                return c != null && c.moveToFirst() ? c.getLong(0) : 0L;
            } finally {
                closeQuietly(c);
            }
        }

        /** A message that could not be sent: state -14, shown as failed. */
        public static void markHidden(Context context, Uri uri, String msgId, String userId) {
            updateLs(context, uri, -14, "msgId=? AND userId=?", new String[]{msgId, userId});
        }

        /** A received message that has been read: state -11. */
        public static void markRead(Context context, Uri uri, String msgId, String userId) {
            updateLs(context, uri, -11, "msgId=? AND userId=? AND ls=?", new String[]{msgId, userId, "-10"});
        }

        /** Those of the given message ids that are stored for the user. */
        public static ArrayList<String> queryMsgIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryExisting(context, uri, "msgId", msgIds, userId);
        }

        /** Those of the given local ids that are stored for the user. */
        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return queryExisting(context, uri, "refId", refIds, userId);
        }
    }

    /**
     * A member named by a message (a recipient, or someone who praised it): one row of MsgMember,
     * Praise or a per-group table of either (CacheContract.Mm URIs). muId is the member's user id,
     * pr 1 when the member praised the message.
     * Not stored, as the table has no column for them: groupName, groupId.
     */
    public static class GroupMember {

        private String userId;
        private String memberId;
        private String msgId;
        private String refId;
        private String memberUserId;
        private String name;
        private String avatar;
        private String status;
        private Integer praised;
        private Integer fw;
        private Long createTime;
        private Long modifyTime;
        private String type;
        private String uType;
        private String groupName;
        private String groupId;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMemberId() {
            return memberId;
        }

        public void setMemberId(String memberId) {
            this.memberId = memberId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getRefId() {
            return refId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public String getMemberUserId() {
            return memberUserId;
        }

        public void setMemberUserId(String memberUserId) {
            this.memberUserId = memberUserId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getPraised() {
            return praised == null ? 0 : praised;
        }

        public void setPraised(int praised) {
            this.praised = praised;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUType() {
            return uType;
        }

        public void setUType(String uType) {
            this.uType = uType;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (memberId != null) {
                values.put("mId", memberId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (refId != null) {
                values.put("refId", refId);
            }
            if (memberUserId != null) {
                values.put("muId", memberUserId);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (avatar != null) {
                values.put("avatar", avatar);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (praised != null) {
                values.put("pr", praised);
            }
            if (fw != null) {
                values.put("fw", fw);
            }
            if (createTime != null) {
                values.put("cTime", createTime);
            }
            if (modifyTime != null) {
                values.put("mTime", modifyTime);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (uType != null) {
                values.put("uType", uType);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<GroupMember> ROWS = new RowReader<GroupMember>() {
            @Override
            GroupMember read(Cursor c) {
                GroupMember r = new GroupMember();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            memberId = readString(c, "mId");
            msgId = readString(c, "msgId");
            refId = readString(c, "refId");
            memberUserId = readString(c, "muId");
            name = readString(c, "name");
            avatar = readString(c, "avatar");
            status = readString(c, "status");
            praised = readInt(c, "pr");
            fw = readInt(c, "fw");
            createTime = readLong(c, "cTime");
            modifyTime = readLong(c, "mTime");
            type = readString(c, "type");
            uType = readString(c, "uType");
        }

        /** The member's role, stored as its user type. */
        public void setRole(int role) {
            this.uType = String.valueOf(role);
        }

        /** Member memberUserId of message msgId, or null. */
        public static GroupMember queryMember(Context context, Uri uri, String userId, String msgId, String memberUserId) {
            return ROWS.queryOne(context, uri, "userId=? AND msgId=? AND muId=?",
                    new String[]{userId, msgId, memberUserId}, "_id DESC");
        }

        /** The members of a message. */
        public static ArrayList<GroupMember> queryMembersByMsg(Uri uri, Context context, String msgId, String userId) {
            return ROWS.queryList(context, uri, "msgId=? AND userId=? AND IFNULL(status, '') NOT IN ('d')",
                    new String[]{msgId, userId}, "_id ASC");
        }

        /** Those of the given member ids that are stored for the user. */
        public static ArrayList<String> queryMemberIds(Context context, Uri uri, String[] memberIds, String userId) {
            return queryExisting(context, uri, "mId", memberIds, userId);
        }

        /** Those of the given local ids that are stored for the user. */
        public static ArrayList<String> queryRefIds(Context context, Uri uri, String[] refIds, String userId) {
            return queryExisting(context, uri, "refId", refIds, userId);
        }
    }

    /**
     * A time set in a message (a deadline or a reminder): one row of MsgTime (CacheContract.Mti).
     * time is the text the server sent, timestamp the same moment in milliseconds.
     * Not stored, as the table has no column for them: description, repeat, extra.
     */
    public static class TimeEvent {

        private String timeId;
        private String msgId;
        private String userId;
        private String type;
        private String title;
        private String time;
        private Long timestamp;
        private String createTime;
        private String status;
        private String modifyTime;
        private String description;
        private String repeat;
        private String extra;

        public void setTimeId(String timeId) {
            this.timeId = timeId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getDescription() {
            return description;
        }

        public void setRepeat(String repeat) {
            this.repeat = repeat;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (timeId != null) {
                values.put("timeId", timeId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (userId != null) {
                values.put("userId", userId);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (title != null) {
                values.put("title", title);
            }
            if (time != null) {
                values.put("time", time);
            }
            if (timestamp != null) {
                values.put("timestamp", timestamp);
            }
            if (createTime != null) {
                values.put("cT", createTime);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (modifyTime != null) {
                values.put("mT", modifyTime);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<TimeEvent> ROWS = new RowReader<TimeEvent>() {
            @Override
            TimeEvent read(Cursor c) {
                TimeEvent r = new TimeEvent();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            timeId = readString(c, "timeId");
            msgId = readString(c, "msgId");
            userId = readString(c, "userId");
            type = readString(c, "type");
            title = readString(c, "title");
            time = readString(c, "time");
            timestamp = readLong(c, "timestamp");
            createTime = readString(c, "cT");
            status = readString(c, "status");
            modifyTime = readString(c, "mT");
        }

        /** The times of a message. */
        public static ArrayList<TimeEvent> queryByMessage(Context context, String msgId, String userId) {
            return ROWS.queryList(context, CacheContract.Mti.URI, "msgId=? AND userId=? AND status NOT IN ('d')",
                    new String[]{msgId, userId}, "timestamp ASC");
        }

        /** Those of the given time ids that are stored for the user. */
        public static ArrayList<String> queryTimeIds(Context context, Uri uri, String[] timeIds, String userId) {
            return queryExisting(context, uri, "timeId", timeIds, userId);
        }
    }

    /**
     * A course message: one row of CourseMessage, CCourseMessage or a per-course table
     * (CacheContract.Cm and Ccm URIs).
     * Not stored, as the table has no column for them: attachments, title, parentId, receiverId, sourceId, isReply.
     */
    public static class Submission {

        private String userId;
        private String msgId;
        private Integer type;
        private String fuId;
        private String fun;
        private String content;
        private String status;
        private Long createTime;
        private Long modifyTime;
        private String groupId;
        private String name;
        private String sN;
        private String gradeId;
        private String suId;
        private String versionId;
        private String cId;
        private Integer score;
        private Integer lC;
        private Integer coC;
        private Integer revC;
        private Integer repC;
        private Integer isc;
        private Integer iss;
        private Integer isl;
        private ArrayList<Attachment> attachments;
        private String title;
        private String parentId;
        private String receiverId;
        private String sourceId;
        private Integer isReply;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public int getType() {
            return type == null ? 0 : type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getFuId() {
            return fuId;
        }

        public void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public String getFun() {
            return fun;
        }

        public void setFun(String fun) {
            this.fun = fun;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSN() {
            return sN;
        }

        public void setSN(String sN) {
            this.sN = sN;
        }

        public void setSuId(String suId) {
            this.suId = suId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public void setCId(String cId) {
            this.cId = cId;
        }

        public int getScore() {
            return score == null ? 0 : score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public int getLC() {
            return lC == null ? 0 : lC;
        }

        public void setLC(int lC) {
            this.lC = lC;
        }

        public int getCoC() {
            return coC == null ? 0 : coC;
        }

        public void setCoC(int coC) {
            this.coC = coC;
        }

        public int getRevC() {
            return revC == null ? 0 : revC;
        }

        public void setRevC(int revC) {
            this.revC = revC;
        }

        public int getRepC() {
            return repC == null ? 0 : repC;
        }

        public void setRepC(int repC) {
            this.repC = repC;
        }

        public int getIsc() {
            return isc == null ? 0 : isc;
        }

        public void setIsc(int isc) {
            this.isc = isc;
        }

        public int getIss() {
            return iss == null ? 0 : iss;
        }

        public void setIss(int iss) {
            this.iss = iss;
        }

        public int getIsl() {
            return isl == null ? 0 : isl;
        }

        public void setIsl(int isl) {
            this.isl = isl;
        }

        public ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setReceiverId(String receiverId) {
            this.receiverId = receiverId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public void setIsReply(Integer isReply) {
            this.isReply = isReply;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (fuId != null) {
                values.put("fuId", fuId);
            }
            if (fun != null) {
                values.put("fun", fun);
            }
            if (content != null) {
                values.put("content", content);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (createTime != null) {
                values.put("cTime", createTime);
            }
            if (modifyTime != null) {
                values.put("mTime", modifyTime);
            }
            if (groupId != null) {
                values.put("gId", groupId);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (sN != null) {
                values.put("sN", sN);
            }
            if (gradeId != null) {
                values.put("gradeId", gradeId);
            }
            if (suId != null) {
                values.put("suId", suId);
            }
            if (versionId != null) {
                values.put("vId", versionId);
            }
            if (cId != null) {
                values.put("cId", cId);
            }
            if (score != null) {
                values.put("score", score);
            }
            if (lC != null) {
                values.put("lC", lC);
            }
            if (coC != null) {
                values.put("coC", coC);
            }
            if (revC != null) {
                values.put("revC", revC);
            }
            if (repC != null) {
                values.put("repC", repC);
            }
            if (isc != null) {
                values.put("isc", isc);
            }
            if (iss != null) {
                values.put("iss", iss);
            }
            if (isl != null) {
                values.put("isl", isl);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Submission> ROWS = new RowReader<Submission>() {
            @Override
            Submission read(Cursor c) {
                Submission r = new Submission();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            msgId = readString(c, "msgId");
            type = readInt(c, "type");
            fuId = readString(c, "fuId");
            fun = readString(c, "fun");
            content = readString(c, "content");
            status = readString(c, "status");
            createTime = readLong(c, "cTime");
            modifyTime = readLong(c, "mTime");
            groupId = readString(c, "gId");
            name = readString(c, "name");
            sN = readString(c, "sN");
            gradeId = readString(c, "gradeId");
            suId = readString(c, "suId");
            versionId = readString(c, "vId");
            cId = readString(c, "cId");
            score = readInt(c, "score");
            lC = readInt(c, "lC");
            coC = readInt(c, "coC");
            revC = readInt(c, "revC");
            repC = readInt(c, "repC");
            isc = readInt(c, "isc");
            iss = readInt(c, "iss");
            isl = readInt(c, "isl");
        }

        /** Those of the given message ids that are stored for the user. */
        public static ArrayList<String> queryMsgIds(Context context, Uri uri, String[] msgIds, String userId) {
            return queryExisting(context, uri, "msgId", msgIds, userId);
        }

        /** Those of the given message ids of one type that are stored for the user. */
        public static ArrayList<String> queryMsgIdsByType(Context context, Uri uri, String[] msgIds, String userId, int type) {
            StringBuilder selection = new StringBuilder();
            String[] args = buildSelection(selection, "msgId", msgIds, new String[]{"userId", "type"},
                    new String[]{userId, String.valueOf(type)});
            return queryStrings(context, uri, "msgId", selection.toString(), args);
        }

        /** The newest message of a type with its attachments, or null. */
        public static Submission queryByType(Context context, Uri uri, String msgId, int type, String userId) {
            Submission s = ROWS.queryOne(context, uri, "msgId=? AND type=? AND userId=?",
                    new String[]{msgId, String.valueOf(type), userId}, "_id DESC");
            if (s != null) {
                s.attachments = Attachment.queryByMsgId(context, CacheContract.Atta.CATTA_URI, msgId, userId);
            }
            return s;
        }
    }

    /**
     * A course exercise with its result: one row of CCourseMessage or a per-course table
     * (CacheContract.Ccm URIs); the course message columns plus ia and tScore.
     */
    public static class SubmissionDetail extends Submission {
        private Integer ia;
        private Integer tScore;
        private Integer isSubmit;
        private String remark;
        private String attachmentId;
        private String submitId;

        public void setIa(int ia) {
            this.ia = ia;
        }

        public void setTScore(int tScore) {
            this.tScore = tScore;
        }

        public void setIsSubmit(int isSubmit) {
            this.isSubmit = isSubmit;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setAttachmentId(String attachmentId) {
            this.attachmentId = attachmentId;
        }

        public void setSubmitId(String submitId) {
            this.submitId = submitId;
        }

        @Override
        public void fillValues(ContentValues values) {
            super.fillValues(values);
            if (ia != null) {
                values.put("ia", ia);
            }
            if (tScore != null) {
                values.put("tScore", tScore);
            }
        }

        @Override
        void read(Cursor c) {
            super.read(c);
            ia = readInt(c, "ia");
            tScore = readInt(c, "tScore");
        }

        public static SubmissionDetail queryDetail(Context context, Uri uri, String msgId, String userId) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, null, "msgId=? AND userId=?", new String[]{msgId, userId}, "_id DESC");
                if (!hasRows(c)) {
                    return null;
                }
                SubmissionDetail d = new SubmissionDetail();
                d.read(c);
                ((Submission) d).attachments = Attachment.queryByMsgId(context, CacheContract.Atta.CCATTA_URI, msgId, userId);
                return d;
            } finally {
                closeQuietly(c);
            }
        }
    }

    /**
     * The place of a message: one row of MPosition (CacheContract.Mp).
     */
    public static class Location {

        private String userId;
        private String msgId;
        private String placeId;
        private String status;
        private String name;
        private String longitude;
        private String latitude;
        private String placeType;
        private Long createTime;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getPlaceType() {
            return placeType;
        }

        public void setPlaceType(String placeType) {
            this.placeType = placeType;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (placeId != null) {
                values.put("pId", placeId);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (name != null) {
                values.put("name", name);
            }
            if (longitude != null) {
                values.put("lon", longitude);
            }
            if (latitude != null) {
                values.put("lat", latitude);
            }
            if (placeType != null) {
                values.put("pType", placeType);
            }
            if (createTime != null) {
                values.put("cTime", createTime);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Location> ROWS = new RowReader<Location>() {
            @Override
            Location read(Cursor c) {
                Location r = new Location();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            msgId = readString(c, "msgId");
            placeId = readString(c, "pId");
            status = readString(c, "status");
            name = readString(c, "name");
            longitude = readString(c, "lon");
            latitude = readString(c, "lat");
            placeType = readString(c, "pType");
            createTime = readLong(c, "cTime");
        }

        public static Location queryByMsgId(Context context, String userId, String msgId) {
            return ROWS.queryOne(context, CacheContract.Mp.URI, "msgId=? AND userId=?", new String[]{msgId, userId}, "_id DESC");
        }

        public static Location queryByPlaceId(Context context, String userId, String placeId) {
            return ROWS.queryOne(context, CacheContract.Mp.URI, "pId=? AND userId=?", new String[]{placeId, userId}, "_id DESC");
        }
    }

    /**
     * A conversation in the session list: one row of IMSession (CacheContract.Is). wuId is the
     * partner, rsId the server stream of the last message, draft the unsent text.
     */
    public static class Conversation {

        private String userId;
        private String status;
        private String wuId;
        private String wuType;
        private String type;
        private String title;
        private String wuName;
        private String wuAvatar;
        private Integer count;
        private String rsId;
        private String nmId;
        private String nmc;
        private String draft;
        private Long cTime;
        private Long mTime;
        private String gNo;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getWuId() {
            return wuId;
        }

        public void setWuId(String wuId) {
            this.wuId = wuId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getWuName() {
            return wuName;
        }

        public void setWuName(String wuName) {
            this.wuName = wuName;
        }

        public String getWuAvatar() {
            return wuAvatar;
        }

        public void setWuAvatar(String wuAvatar) {
            this.wuAvatar = wuAvatar;
        }

        public void setRsId(String rsId) {
            this.rsId = rsId;
        }

        public void setCTime(long cTime) {
            this.cTime = cTime;
        }

        public void setMTime(long mTime) {
            this.mTime = mTime;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (wuId != null) {
                values.put("wuId", wuId);
            }
            if (wuType != null) {
                values.put("wuType", wuType);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (title != null) {
                values.put("title", title);
            }
            if (wuName != null) {
                values.put("wuName", wuName);
            }
            if (wuAvatar != null) {
                values.put("wuAvatar", wuAvatar);
            }
            if (count != null) {
                values.put("count", count);
            }
            if (rsId != null) {
                values.put("rsId", rsId);
            }
            if (nmId != null) {
                values.put("nmId", nmId);
            }
            if (nmc != null) {
                values.put("nmc", nmc);
            }
            if (draft != null) {
                values.put("draft", draft);
            }
            if (cTime != null) {
                values.put("cTime", cTime);
            }
            if (mTime != null) {
                values.put("mTime", mTime);
            }
            if (gNo != null) {
                values.put("gNo", gNo);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Conversation> ROWS = new RowReader<Conversation>() {
            @Override
            Conversation read(Cursor c) {
                Conversation r = new Conversation();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            status = readString(c, "status");
            wuId = readString(c, "wuId");
            wuType = readString(c, "wuType");
            type = readString(c, "type");
            title = readString(c, "title");
            wuName = readString(c, "wuName");
            wuAvatar = readString(c, "wuAvatar");
            count = readInt(c, "count");
            rsId = readString(c, "rsId");
            nmId = readString(c, "nmId");
            nmc = readString(c, "nmc");
            draft = readString(c, "draft");
            cTime = readLong(c, "cTime");
            mTime = readLong(c, "mTime");
            gNo = readString(c, "gNo");
        }

        public static Conversation queryConversation(Context context, String wuId, String type, String userId) {
            return ROWS.queryOne(context, CacheContract.Is.URI, "wuId=? AND type=? AND userId=?",
                    new String[]{wuId, type, userId}, null);
        }

        /** The draft kept for a partner, or null. */
        public static String queryDraft(Context context, String wuId, String userId) {
            return queryString(context, CacheContract.Is.URI, "draft", "wuId=? AND userId=?",
                    new String[]{wuId, userId}, "mTime DESC");
        }

        /** The stream id of the conversation with a partner, or null. */
        public static String queryRsId(Context context, String wuId, String userId) {
            return queryString(context, CacheContract.Is.URI, "rsId", "wuId=? AND userId=?",
                    new String[]{wuId, userId}, "mTime DESC");
        }

        /** Those of the given stream ids that are stored for the user. */
        public static ArrayList<String> queryRsIds(Context context, String[] rsIds, String userId) {
            return queryExisting(context, CacheContract.Is.URI, "rsId", rsIds, userId);
        }
    }

    /**
     * An address with its dates attached to a message: one row of AddressDate (CacheContract.Ad).
     */
    public static class Receipt {

        private String recordId;
        private String userId;
        private String targetId;
        private String msgId;
        private String status;
        private String address;
        private String startDate;
        private String endDate;

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (recordId != null) {
                values.put("rId", recordId);
            }
            if (userId != null) {
                values.put("userId", userId);
            }
            if (targetId != null) {
                values.put("aId", targetId);
            }
            if (msgId != null) {
                values.put("mId", msgId);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (address != null) {
                values.put("address", address);
            }
            if (startDate != null) {
                values.put("sT", startDate);
            }
            if (endDate != null) {
                values.put("eT", endDate);
            }
        }

        /** Those of the given record ids that are stored for the user. */
        public static ArrayList<String> queryRecordIds(Context context, Uri uri, String[] rIds, String userId) {
            return queryExisting(context, uri, "rId", rIds, userId);
        }
    }

    /**
     * A system notice: one row of SysMsg (CacheContract.Smsg).
     */
    public static class Notice {

        private String userId;
        private String msgId;
        private String title;
        private String content;
        private String ex;
        private String gNo;
        private String status;
        private String iAction;
        private Long startTime;
        private Long endTime;
        private Long createTime;
        private Long modifyTime;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setEx(String ex) {
            this.ex = ex;
        }

        public void setGNo(String gNo) {
            this.gNo = gNo;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setIAction(String iAction) {
            this.iAction = iAction;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (title != null) {
                values.put("title", title);
            }
            if (content != null) {
                values.put("content", content);
            }
            if (ex != null) {
                values.put("ex", ex);
            }
            if (gNo != null) {
                values.put("gNO", gNo);
            }
            if (status != null) {
                values.put("status", status);
            }
            if (iAction != null) {
                values.put("iAction", iAction);
            }
            if (startTime != null) {
                values.put("sTime", startTime);
            }
            if (endTime != null) {
                values.put("eTime", endTime);
            }
            if (createTime != null) {
                values.put("cTime", createTime);
            }
            if (modifyTime != null) {
                values.put("modifyTime", modifyTime);
            }
        }

        /** Reads the columns the cursor holds; the others stay unset. */
        static final RowReader<Notice> ROWS = new RowReader<Notice>() {
            @Override
            Notice read(Cursor c) {
                Notice r = new Notice();
                r.read(c);
                return r;
            }
        };

        void read(Cursor c) {
            userId = readString(c, "userId");
            msgId = readString(c, "msgId");
            title = readString(c, "title");
            content = readString(c, "content");
            ex = readString(c, "ex");
            gNo = readString(c, "gNO");
            status = readString(c, "status");
            iAction = readString(c, "iAction");
            startTime = readLong(c, "sTime");
            endTime = readLong(c, "eTime");
            createTime = readLong(c, "cTime");
            modifyTime = readLong(c, "modifyTime");
        }

        /** The user's notices of one kind (iAction), newest first. */
        public static ArrayList<Notice> queryByType(Context context, String iAction, String userId) {
            return ROWS.queryList(context, CacheContract.Smsg.URI, "iAction=? AND userId=? AND status NOT IN ('d')",
                    new String[]{iAction, userId}, "cTime DESC");
        }

        /** Those of the given notice ids that are stored for the user. */
        public static ArrayList<String> queryMsgIds(Context context, String[] msgIds, String userId) {
            return queryExisting(context, CacheContract.Smsg.URI, "msgId", msgIds, userId);
        }
    }

    /**
     * The user's own remark name for a person: PersonMemoInfo (CacheContract.Pmi).
     */
    public static class PersonName {
        /** The remark name for a person, or null. */
        public static String queryPersonName(Context context, String personId, String userId) {
            return queryString(context, CacheContract.Pmi.URI, "name", "personId=? AND userId=?",
                    new String[]{personId, userId}, null);
        }
    }

    /**
     * A pending red dot: one row of Unread (CacheContract.Ur). et is the kind of event, gno the
     * group, e1 and e2 extra keys, st its state.
     */
    public static class ActionRecord {

        private String userId;
        private String msgId;
        private String refId;
        private String type;
        private String et;
        private Integer st;
        private String gno;
        private String e1;
        private String e2;
        private String lv;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setEt(String et) {
            this.et = et;
        }

        public void setSt(int st) {
            this.st = st;
        }

        public void setGno(String gno) {
            this.gno = gno;
        }

        public void setE1(String e1) {
            this.e1 = e1;
        }

        public void setE2(String e2) {
            this.e2 = e2;
        }

        public void setLv(String lv) {
            this.lv = lv;
        }

        /** Puts every column field that is set; unset (null) fields are left out. */
        public void fillValues(ContentValues values) {
            if (userId != null) {
                values.put("userId", userId);
            }
            if (msgId != null) {
                values.put("msgId", msgId);
            }
            if (refId != null) {
                values.put("refId", refId);
            }
            if (type != null) {
                values.put("type", type);
            }
            if (et != null) {
                values.put("et", et);
            }
            if (st != null) {
                values.put("st", st);
            }
            if (gno != null) {
                values.put("gno", gno);
            }
            if (e1 != null) {
                values.put("e1", e1);
            }
            if (e2 != null) {
                values.put("e2", e2);
            }
            if (lv != null) {
                values.put("lv", lv);
            }
        }

    }

}
