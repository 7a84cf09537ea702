/*
 * Sorts a batch of cached MQTT payloads into message groups by their "type" field, hands each
 * group to its store, and passes the items that need the user's attention to MessageNotifier. A
 * payload is either a single object whose own type is "1000", or an object with a "content" array
 * whose items are sorted one by one. Lists are created only when first needed, and they are
 * flushed and cleared after each content array is processed. Only normalMessages can carry items
 * from one entry to the next. Type "1000" items must pass shouldProcess before they are queued,
 * and any still waiting when the loop ends are notified at the end of the call.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.AnnouncementInfo;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.util.ImageDisplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance fetches its store singletons once, at construction; audioSender is the only one
 * created later, on the first audio item that needs downloading.
 */
public final class MqttMessageDispatcher extends ContextHolder {

    private MessageManager messageStore;
    private IMManager pendingStore;
    private SysMessageManager notificationStore;
    /**
     * Stays null until an audio auto-download is actually started, so batches without audio never
     * touch TransferManager.
     */
    private TransferManager audioSender;
    private SysMessageManager receiptStore;

    public MqttMessageDispatcher(Context context) {
        super(context);
        messageStore = MessageManager.getInstance(context);
        pendingStore = IMManager.getInstance(context);
        notificationStore = SysMessageManager.getInstance(context);
        receiptStore = SysMessageManager.getInstance(context);
    }

    // Decides by the extension type whether a "1000" notification is handled at all.
    private boolean shouldProcess(MessageInfo message) {
        boolean shouldProcess = false;
        String type = message.getExtensionType();
        if ("1".equals(type) || "2".equals(type)) {
            shouldProcess = MessageManager.isAutoReadEnabled();
        } else if ("1008".equals(type) || "1009".equals(type) || "3003".equals(type)) {
            shouldProcess = IMManager.isEnabled();
        }
        return shouldProcess;
    }

    /**
     * cacheEntries must not be null. userId is the owner passed to every store write, the key for
     * the do-not-disturb lookup, the member looked for in notify lists, and the value compared
     * with a sender so that the user's own media is not auto-downloaded.
     */
    public final void dispatchMessages(ArrayList<MqttManager.CacheEntry> cacheEntries, String userId) {
        ArrayList<MessageInfo> messageNotifications = null;
        ArrayList<MessageInfo> normalMessages = null;
        ArrayList<MessageInfo> secondMessages = null;
        ArrayList<MessageInfo> orderMessages = null;
        ArrayList<AnnouncementInfo> receivedAnns = null;
        ArrayList<MessageInfo> receiptMessages = null;

        for (MqttManager.CacheEntry entry : cacheEntries) {
            JsonElement jsonElement = entry.getElement();
            // Entries with no element, or an element that is not a JSON object, are skipped
            // without any effect on the lists.
            if (jsonElement == null || !jsonElement.isJsonObject()) {
                continue;
            }
            JsonObject cache = jsonElement.getAsJsonObject();
            if (cache.has("type")) {
                JsonElement element = cache.get("type");
                if (element.isJsonPrimitive()) {
                    // A top-level object typed "1000" is itself the message; the continue means
                    // any "content" array it carries is never read, and no flush runs for it, so
                    // it waits in normalMessages.
                    if ("1000".equals(element.getAsString())) {
                        MessageInfo information = MessageInfo.fromJsonElement(cache);
                        if (shouldProcess(information)) {
                            if (normalMessages == null) {
                                normalMessages = new ArrayList<MessageInfo>();
                            }
                            normalMessages.add(information);
                        }
                        continue;
                    }
                }
            }
            // An entry that is neither a "1000" object nor holds a "content" array is dropped, and
            // an empty or non-array content is skipped the same way.
            if (cache.has("content")) {
                JsonElement content = cache.get("content");
                if (!content.isJsonArray()) {
                    continue;
                }
                JsonArray messageArray = content.getAsJsonArray();
                int count = messageArray.size();
                if (count <= 0) {
                    continue;
                }
                String type;
                for (int i = 0; i < count; i++) {
                    JsonElement message = messageArray.get(i);
                    if (!message.isJsonObject()) {
                        continue;
                    }
                    JsonObject messageObject = message.getAsJsonObject();
                    // The type is reset for each item, so an item whose "type" is missing or not a
                    // primitive falls through to the final else and is stored as a secondMessages
                    // item.
                    type = null;
                    if (messageObject.has("type")) {
                        JsonElement typeElement = messageObject.get("type");
                        if (typeElement.isJsonPrimitive()) {
                            type = typeElement.getAsString();
                        }
                    }
                    if ("1000".equals(type)) {
                        MessageInfo information = MessageInfo.fromJsonElement(messageObject);
                        if (shouldProcess(information)) {
                            if (normalMessages == null) {
                                normalMessages = new ArrayList<MessageInfo>();
                            }
                            normalMessages.add(information);
                        }
                    } else if ("1009".equals(type) || "1008".equals(type) || "1038".equals(type) || "3003".equals(type)) {
                        MessageInfo messageInfo = MessageInfo.fromJsonElement(messageObject);
                        if (orderMessages == null) {
                            orderMessages = new ArrayList<MessageInfo>();
                        }
                        orderMessages.add(messageInfo);
                    } else if ("4".equals(type)) {
                        // A type "4" item stores nothing; each one starts a fresh group-list
                        // request for the user, so two such items in one array send two requests.
                        new GroupManager(getContext()).requestUserGroups(userId);
                    } else if ("9000".equals(type)) {
                        AnnouncementInfo messageInfo = AnnouncementInfo.parse(messageObject);
                        if (receivedAnns == null) {
                            receivedAnns = new ArrayList<AnnouncementInfo>();
                        }
                        receivedAnns.add(messageInfo);
                    } else if ("3".equals(type)) {
                        MessageInfo messageInfo = MessageInfo.fromJsonElement(messageObject);
                        // A receipt is kept only when it parses and carries a non-blank group id,
                        // a parent id and an original id; anything else is silently dropped.
                        if (messageInfo != null && !StringUtils.isBlank(messageInfo.getGroupId())
                                && messageInfo.getParentId() != null
                                && messageInfo.getOriginalId() != null) {
                            if (receiptMessages == null) {
                                receiptMessages = new ArrayList<MessageInfo>();
                            }
                            receiptMessages.add(messageInfo);
                        }
                    } else {
                        MessageInfo messageInfo = MessageInfo.fromJsonElement(messageObject);
                        if (secondMessages == null) {
                            secondMessages = new ArrayList<MessageInfo>();
                        }
                        secondMessages.add(messageInfo);
                    }
                }

                // Stores are written after each entry's array is parsed. If only "1000" items were
                // gathered, the notification step below is skipped and they stay in normalMessages
                // until a later entry reaches it, or the batch ends.
                if ((orderMessages == null || orderMessages.isEmpty()) && (secondMessages == null || secondMessages.isEmpty()) && (receivedAnns == null || receivedAnns.isEmpty()) && (receiptMessages == null || receiptMessages.isEmpty())) {
                    continue;
                }
                if (secondMessages != null && !secondMessages.isEmpty()) {
                    // On a successful save, each message of type "1" that has an id, a parent id
                    // and a group id triggers a fetch of its parent message. A type "1" message
                    // whose extension is "1" is also queued for notification, whether or not it
                    // has those ids.
                    if (messageStore.saveMessages(secondMessages, userId, null, null, false, false, false, true, null).isSuccess()) {
                        String groupNumber;
                        for (MessageInfo messageInfo : secondMessages) {
                            if (messageInfo != null && "1".equals(messageInfo.getType())) {
                                Long recordIdentifier = messageInfo.getParentId();
                                groupNumber = messageInfo.getGroupId();
                                if (messageInfo.getId() != null && recordIdentifier != null && !StringUtils.isBlank(groupNumber)) {
                                    messageStore.getGroupMessageById(String.valueOf(recordIdentifier), groupNumber, userId, null);
                                }
                                String readOption = messageInfo.getExtension();
                                if ("1".equals(readOption)) {
                                    if (messageNotifications == null) {
                                        messageNotifications = new ArrayList<MessageInfo>();
                                    }
                                    messageNotifications.add(messageInfo);
                                }
                            }
                        }
                    }
                    // Cleared whether or not the save succeeded, so a failed batch is not retried
                    // during this call.
                    secondMessages.clear();
                }
                if (orderMessages != null && !orderMessages.isEmpty()) {
                    // On success, every order item with a non-blank group id is queued for
                    // notification, except "1038" items. A "1008" item is always notified when
                    // userId appears in its notify list. Otherwise it is suppressed when the
                    // group's do-not-disturb value is "TRUE" in any letter case. For example, with
                    // notify ["42"] and userId "42" the item is notified even with do-not-disturb
                    // on.
                    boolean saved = pendingStore.saveMessages(orderMessages, userId);
                    if (saved) {
                        String groupNumber;
                        if (messageNotifications == null) {
                            messageNotifications = new ArrayList<MessageInfo>();
                        }
                        String extType;
                        for (MessageInfo messageInfo : orderMessages) {
                            String recordIdentifier = messageInfo.getGroupId();
                            if (StringUtils.isBlank(recordIdentifier)) {
                                continue;
                            }
                            extType = messageInfo.getExtensionType();
                            if ("1038".equals(extType)) {
                                continue;
                            }
                            if ("1008".equals(extType)) {
                                List<String> notifyIds = messageInfo.getNotify();
                                if (notifyIds != null && !notifyIds.isEmpty()) {
                                    if (notifyIds.contains(userId)) {
                                        messageNotifications.add(messageInfo);
                                        continue;
                                    }
                                }
                                // skip the notification when do-not-disturb is on for the group
                                groupNumber = DataHelper.Extension.queryObjByCid(getContext(), userId, "m_disturb_on", userId, recordIdentifier);
                                if ("TRUE".equalsIgnoreCase(groupNumber)) {
                                    continue;
                                }
                            }
                            messageNotifications.add(messageInfo);
                        }
                    }
                    // Auto-download needs a successful save and an active
                    // network that is both available and connected.
                    if (saved && NetworkUtils.isAutoDownloadEnabled()) {
                        ConnectivityManager conn = (ConnectivityManager) getContext().getSystemService("connectivity");
                        NetworkInfo networkInfo = conn == null ? null : conn.getActiveNetworkInfo();
                        // The network is kept only if it is both available and connected; for
                        // example, a network that is available but still connecting becomes null,
                        // and nothing is downloaded.
                        networkInfo = networkInfo == null ? null : (networkInfo.isAvailable() ? (networkInfo.isConnected() ? networkInfo : null) : null);
                        if (networkInfo != null) {
                            // Only the active network's type name decides whether photo thumbnails
                            // are refreshed; audio is fetched on any connected network.
                            boolean isWifi = "WIFI".equalsIgnoreCase(networkInfo.getTypeName());
                            List<MessageMedia> medias;
                            Long from;
                            MessageMedia media;
                            String type2;
                            String fileId;
                            for (MessageInfo messageInfo : orderMessages) {
                                medias = messageInfo.getMedias();
                                if (medias == null || medias.isEmpty()) {
                                    continue;
                                }
                                from = messageInfo.getFromUserId();
                                // Only the first media entry of a message is considered, even when
                                // the message carries several.
                                media = medias.get(0);
                                // Messages the user sent are skipped; a null sender becomes the
                                // string "null", so it never equals a real userId and the media is
                                // still handled.
                                if (media != null && !userId.equals(String.valueOf(from))) {
                                    type2 = media.getType();
                                    if ("photo".equals(type2)) {
                                        if (isWifi) {
                                            fileId = media.getFileId();
                                            if (StringUtils.isBlank(fileId)) {
                                                continue;
                                            }
                                            // On Wi-Fi, the cached thumbnail for the photo's file
                                            // id is evicted; on other networks photos are left
                                            // alone.
                                            ImageDisplay.removeCachedImage(ServerUrls.getThumbUrl(fileId));
                                        }
                                    } else if ("audio".equals(type2)) {
                                        fileId = media.getFileId();
                                        Long mediaId = media.getId();
                                        if (StringUtils.isBlank(fileId) || mediaId == null) {
                                            continue;
                                        }
                                        if (audioSender == null) {
                                            audioSender = TransferManager.getInstance(getContext());
                                        }
                                        // The download takes the full file URL, uses the media id
                                        // as its file name, records against the attachment URI for
                                        // this user, and passes a null listener.
                                        TransferManager.TransferRequest req = new TransferManager.TransferRequest();
                                        req.setUrl(ServerUrls.getFullUrl(fileId));
                                        req.setUri(CacheContract.Atta.IATTA_URI);
                                        req.setFileName(String.valueOf(mediaId));
                                        req.setUserId(userId);
                                        // The local file name is the current time in milliseconds
                                        // and the media id, followed by ".amr".
                                        req.setLocalPath(FileUtils.getFilesFile(String.format("%d_%d.amr", System.currentTimeMillis(), mediaId)).getPath());
                                        audioSender.startDownload(req, null);
                                    }
                                }
                            }
                        }

                    }

                    orderMessages.clear();
                }
                if (receivedAnns != null && !receivedAnns.isEmpty()) {
                    // Announcements are saved without checking the result and are cleared either
                    // way.
                    notificationStore.saveSysMessages(receivedAnns, userId);
                    receivedAnns.clear();
                }
                if (receiptMessages != null && !receiptMessages.isEmpty()) {
                    // Receipt items are passed to deleteMessages rather than saved, and the list
                    // is cleared without checking the outcome.
                    receiptStore.deleteMessages(receiptMessages, userId);
                    receiptMessages.clear();
                }
                if ((messageNotifications != null && !messageNotifications.isEmpty()) || (normalMessages != null && !normalMessages.isEmpty())) {
                    // The combined list holds the queued notifications first and the waiting
                    // "1000" items after them. Because it is a new list, clearing the sources does
                    // not empty what the notifier received.
                    ArrayList<MessageInfo> needNotification = new ArrayList<MessageInfo>();
                    if (messageNotifications != null) {
                        needNotification.addAll(messageNotifications);
                        messageNotifications.clear();
                    }
                    if (normalMessages != null) {
                        needNotification.addAll(normalMessages);
                        normalMessages.clear();
                    }
                    MessageNotifier.getInstance(getContext()).handleMessages(needNotification);
                }
            }
        }
        // Notifies "1000" items from entries that never reached a flush, such as a batch made only
        // of top-level "1000" objects.
        if (normalMessages != null && !normalMessages.isEmpty()) {
            MessageNotifier.getInstance(getContext()).handleMessages(new ArrayList<MessageInfo>(normalMessages));
            normalMessages.clear();
        }
    }
}
