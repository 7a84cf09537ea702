/*
 * Loads up to three of the newest photo attachments that one sender posted in a group, as a
 * background loader that caches its last list and reloads when the group's message content
 * changes. loadInBackground runs the query, and deliverResult routes each result through
 * deliverAttachments, which drops lists arriving after reset and forwards the rest only while
 * started. onStartLoading redelivers the cached list, registers one content observer on the
 * group's message URI, and forces a load when a change was flagged or nothing is cached; onReset
 * undoes all of this.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

public final class AttachmentLoader extends BaseLoader {
    /**
     * Column order fixes the cursor indexes read in queryAttachments: aId is 0, lUri is 1, rUri is
     * 2.
     */
    private final String[] projection = {
        "aId",
        "lUri",
        "rUri"
    };

    private Loader<ArrayList<DataHelper.Attachment>>.ForceLoadContentObserver observer;
    private ArrayList<DataHelper.Attachment> attachments;
    private String groupId;
    private String userId;
    private String fuId;

    public AttachmentLoader(Context context, String groupId, String userId, String fuId) {
        super(context);
        this.userId = userId;
        this.groupId = groupId;
        this.fuId = fuId;
        // A 500 ms update throttle is passed to the loader machinery, so bursts of content changes
        // lead to fewer reloads.
        setUpdateThrottle(500);
    }

    private ArrayList<DataHelper.Attachment> queryAttachments() {
        final ArrayList<DataHelper.Attachment> l;

        final String prefix = MessageManager.buildMessageTag(groupId);
        final StringBuilder sel = new StringBuilder();
        sel.append(prefix).append(".gNo=? AND ");
        sel.append(prefix).append(".fuId=?");

        // Arguments bind in placeholder order: userId and the literal "photo" fill the two
        // Attachment conditions written in the query call, then groupId and fuId fill the gNo and
        // fuId conditions built on the prefix above.
        final String[] selArgs = new String[]{userId, "photo", groupId, fuId};

        // Only the three newest photos.
        final StringBuilder order = new StringBuilder();
        order.append(prefix).append(".cTime DESC LIMIT 0,3");

        final ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            final Uri uri = Uri.withAppendedPath(CacheContract.Atta.GNO_URI, groupId);
            cursor = resolver.query(uri, projection, "Attachment.userId=? AND " +
            "Attachment.type=? AND " + sel.toString(),
                selArgs, order.toString());

            // When the query yields no rows the method returns null rather than an empty list, so
            // onStartLoading sees nothing cached and forces a fresh load on each start.
            if (DataHelper.getCount(cursor) > 0) {
                l = new ArrayList<DataHelper.Attachment>();
                DataHelper.Attachment a;
                while (cursor.moveToNext()) {
                    a = new DataHelper.Attachment();
                    l.add(a);

                    a.setAId(cursor.getString(0));
                    a.setRUri(cursor.getString(2));
                    a.setLUri(cursor.getString(1));
                }
            } else {
                l = null;
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }
        return l;
    }

    private void deliverAttachments(ArrayList<DataHelper.Attachment> l) {
        if (isReset()) {
            if (l != null) {
                l.clear();
            }
            return;
        }
        // The list is cached even while stopped, so the next onStartLoading can hand it over
        // without querying again.
        attachments = l;
        if (isStarted()) {
            super.deliverResult(l);
        }
    }

    @Override
    public final void deliverResult(Object data) {
        @SuppressWarnings("unchecked")
        final ArrayList<DataHelper.Attachment> result = (ArrayList<DataHelper.Attachment>) data;
        deliverAttachments(result);
    }

    @Override
    public final Object loadInBackground() {
        return queryAttachments();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        stopLoading();
        if (attachments != null) {
            attachments.clear();
        }
        attachments = null;
    }

    @Override
    protected final void onStartLoading() {
        super.onStartLoading();
        if (attachments != null) {
            deliverAttachments(attachments);
        }
        if (observer == null) {
            observer = new Loader.ForceLoadContentObserver();
            final ContentResolver resolver = getContext().getContentResolver();
            resolver.registerContentObserver(MessageManager.buildMessageUri(groupId), true, observer);
        }
        if (takeContentChanged() || attachments == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }
}
