/*
 * Shows a row of group manager avatars. The current user's own avatar comes first if they are
 * among the members, then other members follow until the row holds three views. fetchManagers
 * fills the row from the cached manager list, then asks GroupManager for newer data using the
 * cache's timestamp, and registers a local receiver for the managers broadcast. Responses arrive
 * through onResponse and are re-posted to a Handler, so handleResult runs on the thread that
 * called fetchManagers. destroy sets a flag that makes later responses and broadcasts be ignored,
 * and unregisters the receiver.
 */
package cn.soldalix.groups.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public class ManagerAvatarsBar extends LinearLayout implements TransportResponse.ResponseListener {

    private LayoutInflater inflater;
    /**
     * Pool of avatar views taken out of the layout, reused by addAvatar before it inflates new
     * ones.
     */
    private ArrayList<View> avatarViews;

    private Handler handler;
    private BroadcastReceiver receiver;

    /**
     * Group whose broadcasts are accepted, set by loadCachedManagers and fetchManagers.
     */
    String groupNumber;

    /**
     * Set by destroy and checked by handleResult and the receiver. Nothing here resets it.
     */
    boolean destroyed;

    public ManagerAvatarsBar(Context context) {
        super(context);
    }

    public ManagerAvatarsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerAvatarsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ManagerAvatarsBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Moves every current child into the pool before refilling, so repeated refreshes reuse views.
     * Example with members [A, me, B, C] and uid me: the row becomes me, A, B, and C is skipped
     * once three views exist. A null or empty member list leaves the bar empty.
     */
    private synchronized void fillAvatars(GroupListResp r, String uid) {
        while (getChildCount() > 0) {
            if (avatarViews == null) {
                avatarViews = new ArrayList<View>();
            }
            final View view = getChildAt(0);
            avatarViews.add(view);
            removeView(view);
        }

        List<GroupMember> relations = r.getRelations();
        if (relations == null || relations.isEmpty()) {
            return;
        }
        
        for (GroupMember member : relations) {
            if (StringUtils.equalsNullSafe(member.getUserId(), uid)) {
                addAvatar(member.getAvatar());
                break;
            }
        }

        for (GroupMember member: relations) {
            if (!StringUtils.equalsNullSafe(member.getUserId(), uid)) {
                addAvatar(member.getAvatar());
                // Checked after adding, so the limit of three includes the user's own avatar.
                if (getChildCount() >= 3) {
                    break;
                }
            }
        }
    }

    private void addAvatar(String avatarUrl) {
        ImageView view;
        // Takes the first pooled view. Every pooled view was a child, and children are added only
        // by this method as ImageViews.
        if (avatarViews != null && !avatarViews.isEmpty()) {
            view = (ImageView) (avatarViews.remove(0));
        } else {
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }
            // Inflated with this bar as parent only for layout params, then attached by addView
            // below.
            view = (ImageView) inflater.inflate(R.layout.manage_avatars_bar_item, this, false);
        }

        ImageDisplay.showAvatar(view, avatarUrl);
        addView(view);
    }

    final class GroupReceiver extends BroadcastReceiver {

        final ManagerAvatarsBar avatarsBar = ManagerAvatarsBar.this;

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (destroyed) {
                return;
            }

            final String gn = intent.getStringExtra("group_number");
            // Broadcasts for other groups are ignored.
            if (!StringUtils.equalsNullSafe(gn, groupNumber)) {
                return;
            }

            // Posted to this view's message queue instead of running inside onReceive.
            post(new AvatarLoadTask(this, gn));
        }
    }

    public final void destroy() {
        destroyed = true;
        if (receiver != null) {
            GroupManager.unregisterLocalReceiver(getContext(), receiver);
            // Cleared after unregistering so a later fetchManagers registers a fresh receiver.
            receiver = null;
        }
        if (avatarViews != null) {
            avatarViews.clear();
        }
    }

    @Override
    public final void onResponse(TransportResponse response) {
        // handler is created only by fetchManagers, so responses that arrive before it exists are
        // dropped.
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        }
    }

    public final void loadCachedManagers(String groupNumber, String userId) {
        this.groupNumber = groupNumber;
        String cacheKey = GroupManager.getManagersTable(userId, groupNumber);
        GroupListResp r = Utility.readCacheJson(getContext(), userId, cacheKey, GroupListResp.class);
        if (r != null) {
            fillAvatars(r, userId);
        }
    }

    protected final void handleResult(TransportResponse response) {
        if (destroyed) {
            return;
        }

        final GroupListResp r = (GroupListResp) response.getData();
        // Only responses with code 1 are shown. The QueryParams carried in the response header
        // supply the user id used to order the avatars.
        if (r != null && r.getCode() == 1) {
            GroupManager.QueryParams params = (GroupManager.QueryParams) response.getHeader().getExtra();
            fillAvatars(r, params.getUserId());
        }
    }

    public final void fetchManagers(String groupNumber, String userId) {
        this.groupNumber = groupNumber;

        // Load cached data first
        String cacheKey = GroupManager.getManagersTable(userId, groupNumber);
        GroupListResp r  = Utility.readCacheJson(getContext(), userId, cacheKey, GroupListResp.class);
        // Stays 0 when there is no cache or the cache has no timestamp, and is passed to
        // queryManagers as it is.
        long ts = 0;
        if (r != null) {
            fillAvatars(r, userId);
            if (r.getTs() != null) {
                ts = r.getTs();
            }
        }

        if (handler == null) {
            handler = new Handler(new MessageCallback());
        }

        if (receiver == null) {
            receiver = new GroupReceiver();
            GroupManager.registerLocalReceiver(getContext(), receiver,
                    new IntentFilter("cn.jalrovo.gz.yuyan.action.GET_MANAGERS"));
        }

        GroupManager groupManager = new GroupManager(getContext().getApplicationContext());
        groupManager.queryManagers(userId, groupNumber, ts, new ResponseCallback(this));
    }

    private final class MessageCallback implements android.os.Handler.Callback {

        @Override
        public final boolean handleMessage(Message msg) {
            final TransportResponse response = (TransportResponse) msg.obj;
            handleResult(response);
            return true;
        }
    }
}
