/*
 * Removes one notification entry by passing a removal-type message to MessageNotifier.
 */
package cn.soldalix.groups.util;

import android.content.Context;

import cn.soldalix.groups.logic.MessageNotifier;
import cn.soldalix.groups.logic.transport.data.MessageInfo;

import java.util.ArrayList;

/**
 * 消息通知的辅助方法。
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * 从消息通知中去掉一条已读的提醒：交给 MessageNotifier 一条批量删除（类型 1000，子类型 3003，标题为 id）。
     */
    public static void cancel(Context context, String msgId) {
        MessageInfo removal = new MessageInfo();
        removal.setType("1000");
        removal.setExtensionType("3003");
        removal.setTitle(msgId);
        // handleMessages takes a list, so the single removal goes in a one-element list.
        ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
        messages.add(removal);
        MessageNotifier.getInstance(context.getApplicationContext()).handleMessages(messages);
    }
}
