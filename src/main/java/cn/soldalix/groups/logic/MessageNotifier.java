/*
 * Turns incoming message batches into one merged status-bar notification, plus a separate
 * kicked-out notice and a green LED pulse. handleMessages adds or removes NotifyItem entries in
 * two time-sorted lists: chat items of type "1", and notice items from type "3003" messages. It
 * then passes the newest item either to buildMessageContent directly or, when two or more items
 * are pending, to showGroupNotification, which picks a count-based title first. Both paths post
 * under one notification id, so each post replaces the previous one, and lastTicker carries the
 * ticker text between calls. Dismissing the notification broadcasts a delete action that, once
 * registerDeleteReceiver has run, empties both lists through clearAll.
 */
package cn.soldalix.groups.logic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 消息通知 <p/> 使用NotificationManagerCompat。
 * 删除通知栏消息的广播接收器通过{@link #registerDeleteReceiver()}注册，
 * 通过{@link #unregisterDeleteReceiver()}注销。
 */
public class MessageNotifier {

    /** 删除消息 */
    private static final String ACTION_DELETE_NOTIFICATION = "cn.jalrovo.gz.yuyan.action.DELETE_NOTIFICATION";

    /** IM消息通知id */
    private static final int IM_NOTIFICATION_UNIQUE_ID = 4097;
    /** 提醒灯通知id */
    private static final int ALERT_NOTIFICATION_ID = 4100;
    /** 登录它处通知id */
    private static final int LOGIN_AT_OTHER_PLACE_NOTIFICATION_ID = 4101;

    /** 删除通知的广播接收器 */
    private final class DeleteReceiver extends BroadcastReceiver {

        /**
         * Keeps the given context so that register and unregister both act on the same context.
         */
        public DeleteReceiver(Context context) {
            super();
            this.context = context;
        }

        /**
         * Listens only for the delete action, which both the delete intent of every message
         * notification and cancelAll broadcast.
         */
        public final void register() {
            IntentFilter intentFilter = new IntentFilter(ACTION_DELETE_NOTIFICATION);
            context.registerReceiver(this, intentFilter);
        }

        /**
         * Must follow an earlier register on the same instance; unregisterDeleteReceiver keeps
         * this pairing by dropping the instance right after unregistering it.
         */
        public final void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // On the delete action both pending lists are emptied and the LED notification is
            // cancelled, so counts in the next notification start again from new messages only.
            if (ACTION_DELETE_NOTIFICATION.equals(intent.getAction())) {
                clearAll();
            }
        }

        private Context context;
    }

    /**
     * Snapshot of one pending message. id is the message id as a string and the lookup key for
     * findItem and removeItem, time is the parsed creation time in milliseconds used for ordering,
     * and type selects the layout in buildMessageContent.
     */
    final class NotifyItem {

        public final String getId() {
            return id;
        }

        public final void setTime(long time) {
            this.time = time;
        }

        public final void setServerId(Long serverId) {
            this.serverId = serverId;
        }

        public final void setId(String id) {
            this.id = id;
        }

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final Long getServerId() {
            return serverId;
        }

        public final void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public final String getSenderName() {
            return senderName;
        }

        public final void setDisplayText(String displayText) {
            this.displayText = displayText;
        }

        public final String getDisplayText() {
            return displayText;
        }

        public final void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public final String getGroupName() {
            return groupName;
        }

        public final void setExtraValue(String extraValue) {
            this.extraValue = extraValue;
        }

        public final long getTime() {
            return time;
        }

        public final String getExtraValue() {
            return extraValue;
        }

        private String id;
        private String type;
        /**
         * Parent id of a type "3003" message. handleMessages skips notices without one, so every
         * notice item carries a non-null value, which showGroupNotification compares to decide
         * whether all notices share one sender.
         */
        private Long serverId;
        private String senderName;
        private String displayText;
        /**
         * For "1008" notice items this holds the group id, used as the key into senderNames rather
         * than shown directly.
         */
        private String groupName;
        /**
         * Media type of the first attached media, when present; a non-blank value makes
         * buildMessageContent show a media type name instead of the message text.
         */
        private String extraValue;

        private long time;
    }

    /**
     * Orders items by ascending time, so after sortItems the newest item is the last element. For
     * example, times 500, 100, 300 sort to 100, 300, 500, and handleMessages reads 500 from the
     * tail. Equal times compare as 0, and Collections.sort is stable, so arrival order is kept
     * among them.
     */
    private final class ItemComparator implements Comparator {

        public final int compare(Object o1, Object o2) {
            long t1 = ((NotifyItem) o1).getTime();
            long t2 = ((NotifyItem) o2).getTime();
            return t1 > t2 ? 1 : (t1 < t2 ? -1 : 0);
        }
    }

    /**
     * Bundles the built notification with the ticker it used, so callers can post the notification
     * and remember the ticker in lastTicker.
     */
    private final class NotificationContent {

        public final Notification getNotification() {
            return notification;
        }

        public final void setNotification(Notification notification) {
            this.notification = notification;
        }

        public final void setTicker(String ticker) {
            this.ticker = ticker;
        }

        public final String getTicker() {
            return ticker;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final void setText(String text) {
            this.text = text;
        }

        private Notification notification;
        private String ticker;
        private String title;
        private String text;
    }

    /**
     * Private so the single instance comes from getInstance. Both lists start empty, and the
     * callback invoker and notification manager are captured once for the lifetime of the
     * instance.
     */
    private MessageNotifier(Context context) {
        this.context = context;
        this.chatItems = new ArrayList<NotifyItem>();
        this.noticeItems = new ArrayList<NotifyItem>();
        this.coreState = CoreService.getCallbackInvoker();
        this.notificationManager = NotificationManagerCompat.from(context);
        // Sound for message and kicked-out notifications: an android.resource URI built from this
        // app's package name and a fixed numeric resource path.
        this.soundUri = Uri.parse("android.resource://" + context.getPackageName()
                + "/2131034112");
    }

    /**
     * Shared builder for message and kicked-out notifications. The small icon is the notify
     * drawable and the large icon is the launcher bitmap, decoded on each call. The content intent
     * is set only when one is given, while the delete intent is passed through as is, including
     * null from notifyKickedOut.
     */
    private static Notification buildNotification(Context context, CharSequence ticker,
            CharSequence title, CharSequence detail, PendingIntent app,
            PendingIntent delete, long time) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher));
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(detail);
        if (null != app) {
            builder.setContentIntent(app);
        }
        builder.setDeleteIntent(delete);
        builder.setWhen(time);
        return builder.build();
    }

    /**
     * 构造消息内容。
     *
     * @param item   消息对象
     * @param append 是否是追加消息
     * @param alertTitle 尝试替换标题
     * @param isMultiContent 是否多条消息
     * @return 返回 {@code NotificationContent} 对象
     */
    @SuppressWarnings("deprecation")
	private NotificationContent buildMessageContent(
            NotifyItem item, boolean append, String alertTitle, boolean isMultiContent) {
        // The title defaults to the caller's alert title and is replaced per type only when that
        // is null. With append true the ticker is carried over from lastTicker, so a silent update
        // does not produce a new ticker.
        String contentTitle = alertTitle;
        String contentText = null;
        String tickerText = append ? lastTicker : null;

        String type = item.getType();
        String senderName;
        String groupName;
        // Chat message: title and ticker are the sender name followed directly by the group name,
        // so "Ann" and "Dev" give "AnnDev". In multi-item mode the text becomes that same pair
        // instead of the message body.
        if ("1".equals(type)) {
            senderName = StringUtils.nullToEmpty(item.getSenderName());
            groupName = StringUtils.nullToEmpty(item.getGroupName());
            contentTitle = null != alertTitle ? alertTitle : senderName + groupName;
            contentText = isMultiContent ? (senderName + groupName) : item.getDisplayText();
            // A blank body becomes null, so in single mode buildNotification gets no content text.
            if (contentText != null && StringUtils.isBlank(contentText)) {
            	contentText = null;
            }
            tickerText = append ? lastTicker : (senderName + groupName);
        } else if ("1008".equals(type)) {
            senderName = StringUtils.nullToEmpty(item.getSenderName());
            // The item's group name holds a group id here. It is resolved to a name cached by
            // earlier type "1008" messages, and an unknown id falls back to an empty string.
            groupName = null != senderNames ? senderNames.get(item.getGroupName()) : null;
            if (null == groupName) {
                groupName = "";
            }
            contentTitle = null != alertTitle ? alertTitle : groupName;
            tickerText = append ? lastTicker : context.getString(R.string.notification_im_ticker_text_single, groupName);
            String mediaType = item.getExtraValue();
            if (!StringUtils.isBlank(mediaType)) {
                contentText = context.getString(cn.soldalix.groups.util.Utility.getMediaTypeName(mediaType));
            } else {
                contentText = item.getDisplayText();
                if (contentText == null) {
                    contentText = "";
                }
            }
            // Prefixes the sender: sender "Ann" and body "hello" give "Ann:hello". With media, the
            // body is the resource string for that media type.
            contentText = String.format("%s:%s", senderName, contentText);
        } else if ("1009".equals(type)) {
            // Sender-only notice: title and ticker name the sender, and the text is either the
            // media type name or the display text, which may stay null here.
            senderName = item.getSenderName();
            if (null == senderName) {
                senderName = "";
            }
            contentTitle = null != alertTitle ? alertTitle : senderName;
            String mediaType = item.getExtraValue();
            if (!StringUtils.isBlank(mediaType)) {
                contentText = context.getString(cn.soldalix.groups.util.Utility.getMediaTypeName(mediaType));
            } else {
                contentText = item.getDisplayText();
            }
            tickerText = append ? lastTicker : context.getString(R.string.notification_im_ticker_text_single, senderName);
        }
        // In multi-item mode the text computed above is wrapped in the "latest" resource string,
        // with null turned into an empty string.
        if (isMultiContent) {
            contentText = context.getString(R.string.notification_content_text_latest,
                    contentText != null ? contentText : "");
        }
        // Every message notification carries the same delete broadcast. FLAG_UPDATE_CURRENT reuses
        // one PendingIntent for request code 0 instead of creating a new one per post.
        PendingIntent delete = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DELETE_NOTIFICATION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = buildNotification(context, tickerText, contentTitle, contentText, null,
                delete, item.getTime());
        NotificationContent content = new NotificationContent();
        content.setNotification(notification);
        content.setTicker(tickerText);
        content.setTitle(contentTitle);
        content.setText(contentText);
        return content;
    }

    /**
     * Linear search returning the first item whose id equals the given id, or null. Item ids are
     * never null, because handleMessages sets them from String.valueOf of a non-null message id.
     */
    private static NotifyItem findItem(ArrayList<NotifyItem> items, String id) {
        for (NotifyItem item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Double-checked lazy singleton. The volatile field and the class lock make concurrent first
     * calls create only one instance, and the context from the first call is the one kept for
     * every later use.
     */
    public static MessageNotifier getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MessageNotifier.class) {
                if (sInstance == null) {
                    sInstance = new MessageNotifier(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Posts a separate notification with no title or text whose visible effect is the LED: green,
     * 200 ms on and 2000 ms off. It has its own id, so it can be cancelled without touching the
     * message notification.
     */
    private void notifyLedAlert(NotificationManagerCompat manager) {
        Notification ledNotify = new Notification();
        ledNotify.ledARGB = Color.GREEN;
        ledNotify.ledOnMS = 200;
        ledNotify.ledOffMS = 2000;
        ledNotify.flags |= Notification.FLAG_SHOW_LIGHTS;
        Intent ledIntent = new Intent();
        PendingIntent pi = PendingIntent.getActivity(context, 0, ledIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        ledNotify.setLatestEventInfo(context, null, null, pi);
        manager.notify(ALERT_NOTIFICATION_ID, ledNotify);
    }

    /**
     * 显示分组消息。
     *
     * @param chatItems 群聊消息集合
     * @param noticeItems 系统通知消息集合
     * @param lastNotifyItem 最后的消息
     * @param silent 是否采用了静默通知的方式
     */
    private void showGroupNotification(ArrayList<NotifyItem> chatItems,
            ArrayList<NotifyItem> noticeItems, NotifyItem lastNotifyItem, boolean silent) {
        // Title choice depends on what is pending. Notices from one parent id give the
        // single-sender title with the notice count, and notices from several parent ids give the
        // general title with the notice count. A mix of chats and notices gives the general title
        // with the combined count, and chats alone give the chat title with the chat count.
        String alertTitle = null;
        Context c = context;
        if (null != noticeItems && !noticeItems.isEmpty()) {
            if (null == chatItems || chatItems.isEmpty()) {
                boolean sameSender = true;
                Long lastId = null;
                // Compares each serverId with the previous one and stops at the first difference,
                // so ids 7, 7, 9 clear sameSender at the third item. serverId is non-null for
                // notice items, so the equals call always has a value to work on.
                for (NotifyItem item : noticeItems) {
                    Long id = item.getServerId();
                    if (null != lastId) {
                        if (!id.equals(lastId)) {
                            sameSender = false;
                            break;
                        }
                    }
                    lastId = id;
                }

                if (sameSender) {
                    String senderName = null;
                    // The name comes from lastNotifyItem, the newest item overall; with no chat
                    // items this is the newest notice.
                    String type = lastNotifyItem.getType();
                    if ("1008".equals(type)) {
                        senderName = null != senderNames ? senderNames.get(lastNotifyItem.getGroupName()) : null;
                    } else if ("1009".equals(type)) {
                        senderName = lastNotifyItem.getSenderName();
                    }

                    if (null == senderName) {
                        senderName = "";
                    }
                    alertTitle = c.getString(R.string.notification_im_content_title_single, senderName, noticeItems.size());
                } else {//多个人的系统通知布样
                    alertTitle = c.getString(R.string.notification_content_title, noticeItems.size());
                }
            } else {//群聊消息和多个人的系统通知混在一起
                alertTitle = c.getString(R.string.notification_content_title,
                        chatItems.size() + noticeItems.size());
            }
        } else {//群聊消息
            alertTitle = c.getString(R.string.notification_notify_content_title, chatItems.size());
        }
        // Passes silent as append, so a silent refresh keeps lastTicker as its ticker;
        // isMultiContent makes the text the wrapped latest-message string.
        NotificationContent content = buildMessageContent(lastNotifyItem, silent, alertTitle, true);
        Notification notification = content.getNotification();
        MGApp.getInstance();
        // Tapping opens the app's main intent, and FLAG_AUTO_CANCEL removes the notification. The
        // delete intent set in buildMessageContent stays, so swiping the notification away sends
        // the delete broadcast.
        notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getMainIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        String tickerText = content.getTicker();
        // Only audible updates set a visible ticker. A silent update posts without
        // notification.tickerText, so the status bar does not scroll the text again.
        if (!silent) {
            tickerText = appendTickerSpace(tickerText);
            notification.tickerText = tickerText;
        }
        // Stored even when silent, where it equals the previous lastTicker, so appendTickerSpace
        // always compares against the last ticker built.
        lastTicker = tickerText;
        if (!silent) {
            // Sound and vibration follow the current user's settings and apply only when something
            // new arrived; the sound plays on the ring stream.
            String userId = UserInfo.getInstance().getUserId();
            if (UserSettings.isSoundOn(context, userId)) {
                notification.sound = soundUri;
                notification.audioStreamType = AudioManager.STREAM_RING;
            }
            if (UserSettings.isVibrateOn(context, userId)) {
                vibrate();
            }
        }
        notificationManager.notify(IM_NOTIFICATION_UNIQUE_ID, notification);

        // After every audible update the LED notification is cancelled and posted again, so each
        // new arrival reposts it.
        if (!silent) {
            notificationManager.cancel(ALERT_NOTIFICATION_ID);
            notifyLedAlert(notificationManager);
        }
    }

    /**
     * Alternates a trailing space when the new ticker equals the last one, so consecutive
     * identical tickers still differ. "Ann" after "Ann" becomes "Ann "; the next "Ann" no longer
     * equals "Ann ", so it stays "Ann". The strip branch only runs when the equal tickers
     * themselves end in a space.
     */
    private String appendTickerSpace(String tickerText) {
        if (StringUtils.equalsNullSafe(lastTicker, tickerText)
                && null != lastTicker
                && lastTicker.length() > 0) {
            char lastChar = lastTicker.charAt(lastTicker.length() - 1);
            if (' ' == lastChar) {
                tickerText = tickerText.substring(0, tickerText.length() - 1);
            } else {
                tickerText += " ";
            }
        }
        return tickerText;
    }

    /**
     * A second call while registered does nothing. Until this has run, swiping the notification
     * away does not empty the lists, so later counts include dismissed items.
     */
    public final void registerDeleteReceiver() {
        if (null == deleteReceiver) {
            deleteReceiver = new DeleteReceiver(context);
            deleteReceiver.register();
        }
    }

    /**
     * Clears the field so that a later registerDeleteReceiver creates and registers a new
     * receiver.
     */
    public final void unregisterDeleteReceiver() {
        if (null != deleteReceiver) {
            deleteReceiver.unregister();
            deleteReceiver = null;
        }
    }

    /**
     * Static so it works without an instance. It cancels the message and LED notifications and
     * sends the delete broadcast, which empties the lists only if a receiver is registered. The
     * kicked-out notification is left in place.
     */
    public static void cancelAll(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(IM_NOTIFICATION_UNIQUE_ID);
        cancelAlertNotification(context);
        context.sendBroadcast(new Intent(ACTION_DELETE_NOTIFICATION));
    }

    /**
     * The comparator is created on first use and reused after that.
     */
    private void sortItems(ArrayList<NotifyItem> items) {
        if (null == comparator) {
            comparator = new ItemComparator();
        }
        Collections.sort(items, comparator);
    }

    /**
     * Removes only the first item with a matching id and reports whether anything was removed,
     * which handleMessages uses to decide whether the batch changed anything.
     */
    private static boolean removeItem(ArrayList<NotifyItem> items, String id) {
        Iterator<NotifyItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId().equals(id)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern as the Vibrator API reads it: no delay, 150 ms on, 350 ms off, 150 ms on; -1
        // means no repeat.
        vibrator.vibrate(new long[] { 0, 150, 350, 150 }, -1);
    }

    /**
     * 在通知栏通知有人在其他地方登录。
     *
     * @param msg 通知内容
     */
    public final synchronized void notifyKickedOut(String msg) {
        // Clears message notifications first, so even when the status check below returns early
        // the old message notification is gone.
        cancelAll(context);
        // With callback status 1 no kicked-out notification is shown.
        if (coreState.getCallbackStatus() == 1) {
            return;
        }
        if (StringUtils.isBlank(msg)) {
            msg = context.getString(R.string.notification_login_at_other_place);
        }
        // Tapping opens the login screen through a clear-task intent. FLAG_CANCEL_CURRENT replaces
        // any earlier PendingIntent with request code 0 for the same intent.
        PendingIntent logout = PendingIntent.getActivity(context, 0, Login.createClearTaskIntent(
                context), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = buildNotification(context, msg,
                context.getString(R.string.notification_kick_out), msg,
                logout, null, System.currentTimeMillis());
        // Unlike message notifications, this sound is set regardless of the user's sound setting,
        // and no delete intent is attached.
        notification.sound = soundUri;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(LOGIN_AT_OTHER_PLACE_NOTIFICATION_ID, notification);
        notifyLedAlert(notificationManager);
    }

    @SuppressWarnings("deprecation")
	public final synchronized void handleMessages(ArrayList<MessageInfo> messages) {
        // With callback status 1 the batch is ignored entirely, so the lists are not updated
        // either.
        if (coreState.getCallbackStatus() == 1) {
            return;
        }

        String userId = UserInfo.getInstance().getUserId();
        // notImMsg stays true unless some item was added or removed. newByTarget and newNotice
        // record additions to the chat and notice lists, and later decide sorting and whether the
        // update is silent.
        boolean notImMsg = true;
        boolean newByTarget = false;
        boolean newNotice = false;
        NotifyItem last = null;
        String id = null;
        for (MessageInfo info : messages) {
            String type = info.getType();
            Long infoId = info.getId();
            // Messages without an id are dropped, except type "1000", which carries its target ids
            // in its title and content. In that case id keeps the previous message's value, but
            // the "1000" branch does not read it.
            if (null != infoId) {
                id = String.valueOf(infoId);
            } else {
                if (!"1000".equals(type)) {
                    continue;
                }
            }

            String action = info.getInternalAction();
            if ("1".equals(type)) {
                // Action "d" deletes the matching chat item. Any other action adds the message
                // only if its id is not already present, so a repeated id is ignored.
                if ("d".equals(action)) {
                    if (removeItem(chatItems, id)) {
                        notImMsg = false;
                    }
                } else {
                    NotifyItem notifyItem = findItem(chatItems, id);
                    if (null == notifyItem) {
                        // Messages whose creation time cannot be parsed are skipped, since the
                        // time orders the list.
                        Date time = TimeFormatUtil.parseGmtTime(info.getCreateTime());
                        if (null == time) {
                            continue;
                        }
                        notifyItem = new NotifyItem();
                        notifyItem.setId(id);
                        notifyItem.setType(type);
                        notifyItem.setSenderName(info.getFromUserName());
                        notifyItem.setGroupName(info.getTitle());
                        notifyItem.setDisplayText(MentionUtils.toDisplayText(info.getContent()));
                        notifyItem.setTime(time.getTime());
                        chatItems.add(notifyItem);
                        newByTarget = true;
                        notImMsg = false;
                    }
                }
            } else if ("1008".equals(type)) {
                // Type "1008" only fills the group-id-to-name cache used later for "1008" notices.
                // It never changes notImMsg, so on its own it posts nothing.
                String groupNo = info.getGroupId();
                String senderName = info.getUserName();
                if (null != groupNo && null != senderName) {
                    if (null == senderNames) {
                        senderNames = new HashMap<String, String>();
                    }
                    senderNames.put(groupNo, senderName);
                }
                continue;
            } else if ("3003".equals(type)) {
                Long fromUserId = info.getFromUserId();
                // Notices sent by the current user are ignored.
                if (null != fromUserId
                        && userId.equals(String.valueOf(fromUserId))) {
                    continue;
                }
                if ("d".equals(action)) {
                    if (removeItem(noticeItems, id)) {
                        notImMsg = false;
                    }
                } else {
                    String subType = info.getExtensionType();
                    // Only subtypes "1008" and "1009" become notice items. "1008" also needs a
                    // non-blank group id, and both need a parent id, which becomes serverId.
                    if ("1008".equals(subType) || "1009".equals(subType)) {
                        String groupNo = null;
                        if ("1008".equals(subType)) {
                            groupNo = info.getGroupId();
                            if (StringUtils.isBlank(groupNo)) {
                                continue;
                            }
                        }

                        Long serverId = info.getParentId();
                        if (null == serverId) {
                            continue;
                        }
                        NotifyItem notifyItem = findItem(noticeItems, id);
                        if (null == notifyItem) {
                            Date time = TimeFormatUtil.parseGmtTime(info.getCreateTime());
                            if (null == time) {
                                continue;
                            }
                            notifyItem = new NotifyItem();
                            notifyItem.setId(id);
                            notifyItem.setServerId(serverId);
                            notifyItem.setType(subType);
                            notifyItem.setSenderName(info.getFromUserName());
                            notifyItem.setGroupName(groupNo);
                            notifyItem.setTime(time.getTime());
                            notifyItem.setDisplayText(MentionUtils.toDisplayText(info.getContent()));
                            List<MessageMedia> medias = info.getMedias();
                            if (null != medias && !medias.isEmpty()) {
                                MessageMedia media = medias.get(0);
                                if (null != media) {
                                    notifyItem.setExtraValue(media.getType());
                                }
                            }
                            noticeItems.add(notifyItem);
                            newNotice = true;
                            notImMsg = false;
                        }
                    }
                }
            } else if ("1000".equals(type)) {
                String subType = info.getExtensionType();
                if ("1".equals(subType) || "1008".equals(subType) || "1009".equals(subType)
                        || "3003".equals(subType)) {
                    // Type "1000" removes items in bulk: title and content are comma-separated id
                    // lists. For example, "12,15" removes items "12" and "15" from the chat list
                    // for subtype "1", or from the notice list for the other subtypes.
                    ArrayList<NotifyItem> items = "1".equals(subType) ? chatItems : noticeItems;
                    String first = info.getTitle();
                    String second = info.getContent();
                    if (null != first && first.length() > 0) {
                        String[] ids = first.split(",");
                        if (ids.length > 0) {
                            for (String i : ids) {
                                if (removeItem(items, i)) {
                                    notImMsg = false;
                                }
                            }
                        }
                    }

                    if (null != second && second.length() > 0) {
                        String[] ids = second.split(",");
                        if (ids.length > 0) {
                            for (String i : ids) {
                                if (removeItem(items, i)) {
                                    notImMsg = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Nothing was added or removed, so the current notification is left untouched.
        if (notImMsg) {
            return;
        }

        // Lists are sorted only after additions, since removals keep the existing order.
        if (newByTarget && !chatItems.isEmpty()) {
            sortItems(chatItems);
        }

        if (newNotice && !noticeItems.isEmpty()) {
            sortItems(noticeItems);
        }

        int chatItemSize = chatItems.size();
        int noticeSize = noticeItems.size();
        // Everything was removed, so both the message and LED notifications are cancelled.
        if (chatItemSize <= 0 && noticeSize <= 0) {
            notificationManager.cancel(IM_NOTIFICATION_UNIQUE_ID);
            notificationManager.cancel(ALERT_NOTIFICATION_ID);
        } else {
            NotifyItem notifyItem = null;
            // Both lists are in time order, so their last elements are the newest of each. The
            // later of the two becomes last, and a tie keeps the chat item.
            if (chatItemSize > 0) {
                notifyItem = chatItems.get(chatItemSize - 1);
                last = notifyItem;
            }

            if (noticeSize > 0) {
                notifyItem = noticeItems.get(noticeSize - 1);
                if (null == last) {
                    last = notifyItem;
                } else {
                    if (last.getTime() < notifyItem.getTime()) {
                        last = notifyItem;
                    }
                }
            }

            // Silent means the batch only removed items. The notification is then refreshed with
            // the new count but without sound, vibration, LED or a new ticker.
            boolean silent = !newByTarget && !newNotice;
            // Exactly one pending item is shown with its own title and text. The steps below
            // mirror showGroupNotification, but with no alert title and single-item content.
            if (chatItemSize + noticeSize == 1) {
                NotificationContent content = buildMessageContent(last, silent, null, false);
                Notification notification = content.getNotification();
                MGApp.getInstance();
                notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getMainIntent(context),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                String tickerText = content.getTicker();
                if (!silent) {
                    tickerText = appendTickerSpace(tickerText);
                    notification.tickerText = tickerText;
                }
                lastTicker = tickerText;
                if (!silent) {
                    String uid = UserInfo.getInstance().getUserId();
                    if (UserSettings.isSoundOn(context, uid)) {
                        notification.sound = soundUri;
                        notification.audioStreamType = AudioManager.STREAM_RING;
                    }
                    if (UserSettings.isVibrateOn(context, uid)) {
                        vibrate();
                    }
                }
                notificationManager.notify(IM_NOTIFICATION_UNIQUE_ID, notification);
                if (!silent) {
                    notificationManager.cancel(ALERT_NOTIFICATION_ID);
                    notifyLedAlert(notificationManager);
                }
                return;
            }
            // 多条消息时分组显示
            showGroupNotification(chatItems, noticeItems, last, silent);
        }
    }

    /**
     * Cancels only the LED notification.
     */
    private static void cancelAlertNotification(Context context) {
        NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        mgr.cancel(ALERT_NOTIFICATION_ID);
    }

    /**
     * Called only from the delete receiver. It empties both lists so the next notification counts
     * only new messages, but leaves senderNames and lastTicker unchanged.
     */
    private synchronized void clearAll() {
        cancelAlertNotification(context);
        chatItems.clear();
        noticeItems.clear();
    }

    /**
     * Volatile so that the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile MessageNotifier sInstance;

    private Context context;
    private NotificationManagerCompat notificationManager;
    private ItemComparator comparator;
    private ArrayList<NotifyItem> chatItems;
    private ArrayList<NotifyItem> noticeItems;
    /** 按群号缓存的名称 */
    private HashMap<String, String> senderNames;
    private DeleteReceiver deleteReceiver;
    private CoreService.CallbackInvoker coreState;
    private Uri soundUri;
    /** 状态栏滚动的消息 */
    private String lastTicker;
}
