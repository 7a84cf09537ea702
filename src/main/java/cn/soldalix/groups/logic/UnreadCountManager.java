package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.RedDotResponse;
import cn.soldalix.groups.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 未读计数（红点）：收到的未读消息在 Unread 表（CacheContract.Ur）中各有一行，st=0 未读，
 * st=1 已读待上报（MessageSyncManager 上报后删除）。
 * <ul>
 * <li>聊天消息（1008 群聊，1009 单聊，1038 信箱，3003 事件）：type=3003，et=消息类型，e1=会话id，e2=聊天对象id；</li>
 * <li>群消息：type=消息类型（1、2），et=扩展类型，e1=父消息id；</li>
 * </ul>
 * gno 为群号，lv 为消息等级。
 */
public final class UnreadCountManager extends ContextHolder {

    public UnreadCountManager(Context context) {
        super(context);
    }

    private static boolean isChatType(String type) {
        return "1008".equals(type) || "1009".equals(type) || "1038".equals(type) || "3003".equals(type);
    }

    /**
     * 为收到的一条未读消息追加插入 Unread 行的操作。record 与 values 由调用者复用。
     */
    public static void appendInsertOperation(MessageInfo message, DataHelper.ActionRecord record,
                                             ArrayList<ContentProviderOperation> operations,
                                             String userId, ContentValues values) {
        if (message.getId() == null) {
            return;
        }
        String type = message.getType();
        String groupNumber = message.getGroupId();
        Long parentId = message.getParentId();
        record.setUserId(userId);
        record.setMsgId(String.valueOf(message.getId()));
        record.setRefId(message.getRefId());
        record.setGno(groupNumber);
        record.setE1(parentId == null ? null : String.valueOf(parentId));
        record.setLv(message.getLevel());
        record.setSt(0);
        if (isChatType(type)) {
            // 聊天消息的 type 是 3003，会话类型（1008、1009、1038）在扩展类型里
            String chatType = "3003".equals(type) ? message.getExtensionType() : type;
            record.setType("3003");
            record.setEt(chatType);
            String chatId;
            if ("1008".equals(chatType)) {
                chatId = groupNumber;
            } else {
                Long from = message.getFromUserId();
                chatId = from == null ? null : String.valueOf(from);
            }
            record.setE2(chatId);
        } else {
            record.setType(type);
            record.setEt(message.getExtensionType());
            record.setE2(null);
        }
        values.clear();
        record.fillValues(values);
        operations.add(ContentProviderOperation.newInsert(CacheContract.Ur.URI).withValues(values).build());
        values.clear();
    }

    /**
     * 消息被删除时，追加删除它的 Unread 行的操作。
     */
    public static void appendDeleteOperation(MessageInfo message, ArrayList<ContentProviderOperation> operations,
                                             String userId) {
        if (message.getId() == null) {
            return;
        }
        operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI)
                .withSelection("msgId=? AND userId=?", new String[]{String.valueOf(message.getId()), userId})
                .build());
    }

    /**
     * 保存服务器返回的红点：已有的行更新，没有的插入（Ur.UPDATE_OR_INSERT_URI）。
     */
    public final void saveRedDots(List<RedDotResponse.Item> items, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        DataHelper.ActionRecord record = new DataHelper.ActionRecord();
        for (RedDotResponse.Item item : items) {
            if (item == null || item.getMsgId() == null) {
                continue;
            }
            String msgId = String.valueOf(item.getMsgId());
            Long parentId = item.getParentId();
            record.setUserId(userId);
            record.setMsgId(msgId);
            record.setType(item.getType());
            record.setEt(item.getExtensionType());
            record.setGno(item.getGroupId());
            record.setE1(parentId == null ? null : String.valueOf(parentId));
            record.setLv(item.getLevel());
            record.setSt(0);
            ContentValues values = new ContentValues();
            record.fillValues(values);
            operations.add(ContentProviderOperation.newUpdate(CacheContract.Ur.UPDATE_OR_INSERT_URI)
                    .withValues(values)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId})
                    .build());
        }
        if (operations.isEmpty()) {
            return;
        }
        try {
            getContext().getContentResolver().applyBatch("cn.jalrovo.gz.yuyan", operations);
        } catch (Exception e) {
            Logger.error("UnreadCountManager", "saveRedDots error", e);
        }
    }

    /**
     * 群里未读的群消息数（Unread 表中 st=0 的行），免打扰的群不计。
     *
     * @param disturbGroups 免打扰的群号，可为 null
     */
    public final UnreadResult queryUnread(String userId, String groupNumber, ArrayList<String> disturbGroups) {
        UnreadResult result = new UnreadResult();
        if (disturbGroups != null && disturbGroups.contains(groupNumber)) {
            return result;
        }
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(CacheContract.Ur.URI, DataHelper.PROJECTION_COUNT,
                    "userId=? AND gno=? AND st=? AND type IN (?,?)",
                    new String[]{userId, groupNumber, "0", "1", "2"}, null);
            result.count = DataHelper.readCount(c);
        } finally {
            DataHelper.closeQuietly(c);
        }
        return result;
    }

    /**
     * 未读计数的查询结果（由加载器生成，界面显示）。
     */
    public static final class UnreadResult {

        private int count;

        public int getCount() {
            return count;
        }
    }
}
