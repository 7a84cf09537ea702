package cn.soldalix.groups.util;

import android.os.RemoteException;

import cn.soldalix.groups.MGApp;

/**
 * 聊天消息经 CoreService 的发送队列发出（ICoreService.sendPushRecord → MessageSyncManager.submitSend）。
 * 服务未绑定时抛出异常，由调用者处理。
 */
public final class MessageSender {

    private MessageSender() {
    }

    /**
     * @param id      本地记录id
     * @param msgId   本地消息id
     * @param type    消息类型（1008 群聊，1009 单聊，…）
     * @param cId     聊天对象id
     * @param userId  当前用户id
     * @param content 已组好的消息JSON，为 null 时由服务从本地记录重建
     */
    public static void send(long id, String msgId, String type, String cId, String userId, String content)
            throws RemoteException {
        MGApp.getService().sendPushRecord(id, msgId, type, cId, userId, content);
    }

    /**
     * 已读标记写入本地后调用：让服务上报未同步的已读记录。
     */
    public static void cancel(String userId) {
        try {
            MGApp.getService().sendPushTopic(userId);
        } catch (Exception e) {
            Logger.error("MessageSender", "sync readed error", e);
        }
    }
}
