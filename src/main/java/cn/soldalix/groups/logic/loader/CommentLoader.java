package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.DataHelper.Delivery;

/**
 * Loads the comments of one message for one user from the URI passed in, newest cTime first. The
 * result is a list of Delivery objects.
 */
public final class CommentLoader extends BaseLoader {

    // 查询投影
    private static final String[] PROJECTION = new String[] {
	"rId",// 0
	"fuId",// 1
	"fun",// 2
	"fua",// 3
	"content",// 4
	"ls", // 5
        "tuId", // 6
        "tuName",// 7
	"cTime"// 8
    };

    // 回执列表
    private ArrayList<Delivery> results;

    // 注册用户ID.
    private String userId;

    // 消息ID
    private String messageId;

    // 开始时间.
    private long fromTime;

    private int pageSize = 20; //每页显示条数

    private Context context;

    private Uri uri;

    /**
     * 实例化指定消息的评论的列表加载对象。
     *
     * @param context 上下文环境.
     * @param messageId 消息ID.
     * @param userId 注册用户ID.
     */
    public CommentLoader(Context context, String messageId, String userId, Uri uri) {
        super(context);
	this.fromTime = 0;
	this.messageId = messageId;
	this.userId = userId;
	this.context = context;
	this.uri = uri;

        // Deliveries after content changes are spaced at least 200 ms apart.
        setUpdateThrottle(200);
    }

    /**
     * 获取评论列表.
     *
     * @return 评论列表.
     */
    private ArrayList<Delivery> loadComments() {
        String sortOrder = "cTime DESC ";
        StringBuilder selection = new StringBuilder();
        selection.append("userId=? AND ");
        selection.append("mId=? AND ");
        selection.append("status NOT IN('d')");

        String[] selectionArgs = new String[] { userId, messageId };

        // 第一次加载不用指定时间，后面加载需要指定源时间
	if (fromTime == 0) {
	    // The page limit is carried in the sort string, e.g. "cTime DESC  limit 0,20". The
	    // provider must append it last in the SQL.
	    sortOrder = "cTime DESC  limit 0," + pageSize;
	} else {
	    selection.append(" AND cTime>=?");
	    // The array is rebuilt so the order userId, messageId, fromTime matches the order of the
	    // placeholders.
	    selectionArgs = new String[] { userId, messageId, String.valueOf(fromTime) };
	}

	ContentResolver cr = context.getContentResolver();
	Cursor cursor = cr.query(uri, PROJECTION, selection.toString(), selectionArgs, sortOrder);
	ArrayList<Delivery> comments = null;

	try {
	    // No rows leaves comments null. The cached null then forces a new load on the next start.
	    int count = DataHelper.getCount(cursor);
	    if (count > 0) {
                comments = new ArrayList<Delivery>();

		while (cursor.moveToNext()) {
		    Delivery comment = new Delivery();
		    comments.add(comment);

		    // Indices follow PROJECTION. Setter order does not matter, but each index must match
		    // its column.
		    comment.setReplyId(cursor.getString(0));
		    comment.setFromUserId(cursor.getString(1));
		    comment.setFromUserName(cursor.getString(2));
		    comment.setFromUserAvatar(cursor.getString(3));
		    comment.setLocalState(cursor.getInt(5));
                    comment.setToUserId(cursor.getString(6));
                    comment.setToUserName(cursor.getString(7));
		    comment.setContent(cursor.getString(4));
		    comment.setCreateTime(cursor.getLong(8));
		}
	    }
	} finally {
	    DataHelper.closeQuietly(cursor);
	}

        return comments;
    }
    /**
     * 设置评论列表.
     *
     * @param result 评论列表.
     */
    private void setResult(ArrayList<Delivery> result) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (result != null) {
                result.clear();
            }

            return;
        }
        results = result;
        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results.
            super.deliverResult(result);
        }
    }

    /**
     * 设置返回数据的开始时间.
     *
     * @param fromTime 开始时间.
     */
    public final void setFromTime(long fromTime) {
	this.fromTime = fromTime;
    }

    @Override
    public final void deliverResult(Object data) {
        setResult((ArrayList)data);
    }

    @Override
    public final Object loadInBackground() {
        return loadComments();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // Ensure the loader has been stopped.
        stopLoading();

        if (results != null) {
            results.clear();
        }
        results = null;
    }

    @Override
    protected final void onStartLoading() {
        if (results != null) {
            // If we currently have a result available, deliver it immediately.
            setResult(results);
        }

        // Start watching for changes in the app data
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            // Only the given URI and its descendants are observed. Changes elsewhere do not
            // reload.
            cr.registerContentObserver(uri, true, observer);
        }

        if (takeContentChanged() || results == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    private ForceLoadContentObserver observer;
}
