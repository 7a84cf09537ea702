/*
 * Shows a transfer percentage for one item, whose id is stored by setProgress. Progress events
 * from MGApp reach onProgress, are matched against that id and are posted to a Handler, so the
 * text is set in handleMessage on the thread whose looper the Handler was built with. attach has
 * to be called before any event can be shown: it registers the listener and creates the Handler.
 * onDetachedFromWindow unregisters the view.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.util.ProgressListener;

/**
 * 显示IM进度百分比的文本视图
 */
public class IMProgressTextView extends TextView implements Handler.Callback, ProgressListener {
    /**
     * Holds the id of the tracked item, the source passed to setProgress, rather than a
     * percentage; onProgress and handleMessage compare incoming ids against it.
     */
    private long progress;

    private Handler handler;

    private boolean attached;

    public IMProgressTextView(Context context) {
        super(context);
    }

    public IMProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMProgressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IMProgressTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The attached flag makes repeated calls register only once; the Handler survives detaching,
     * so a later attach reuses it.
     */
    public final void attach() {
        if (!attached) {
            MGApp.addProgressListener(this);
            attached = true;

            if (handler == null) {
                handler = new Handler(this);
            }
        }
    }

    public final void setProgress(long source, long total) {
        this.progress = source;

        if (total > 0 && source > 0) {
            try {
                // The push value for the id is divided by total and truncated, e.g. 250 of 1000
                // shows "25%"; any exception from the lookup falls back to "0%".
                int percent = (int) (((float)MGApp.getService().getPushValue(source) / (float)total) * 100);
                setText(String.format("%d%%", percent));
            } catch (Exception ignored) {
                setText("0%");
            }
        } else {
            setText("0%");
        }
    }

    @Override
    public final void onProgress(long to, long progress, long total) {
        // Events for other items, for id 0 or before the Handler exists are dropped.
        if (to > 0 && to == this.progress && handler != null) {
            // Truncated percentage, e.g. 512 of 2048 gives 25.
            int percent = (int) (((float)progress / (float)total) * 100);
            // The percentage travels in arg1 and the id is boxed as a Long in obj for
            // handleMessage.
            handler.obtainMessage(0, percent, 0, to).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        long to = (Long) msg.obj;
        // The id is checked again because setProgress may switch to another item before the
        // message is handled.
        if (to == progress) {
            // Capped so an event never shows more than 99%.
            if (msg.arg1 >= 99) {
                msg.arg1 = 99;
            }
            setText(String.format("%d%%", msg.arg1));
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            // Removing the listener here stops events for a view that is no longer on screen;
            // attach can register it again.
            MGApp.removeProgressListener(this);
            attached = false;
        }
    }
}
