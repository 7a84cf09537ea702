/*
 * A progress bar that follows one task: it takes ProgressListener callbacks, turns them into a
 * percentage and applies it through a Handler. Callbacks for other task ids are dropped, and on
 * detach the bar unregisters from MGApp.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.util.ProgressListener;

public class IMProgressBar extends ProgressBar implements Handler.Callback, ProgressListener {

    private Handler handler;
    private long taskId;
    private boolean attached;

    @Override
    public final void onProgress(long id, long current, long total) {
        // Ids of zero or less and ids of other tasks are skipped. Example: 50 of 200 gives 0.25,
        // sent as 25 in arg1 with the id in obj.
        if (id > 0 && id == taskId && handler != null) {
            float value = (float) current / (float) total;
            int progress = (int) (value * 100);
            handler.obtainMessage(0, progress, 0, id).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Long taskId = (Long) msg.obj;
        // Checked again on the handler thread in case taskId changed after the message was sent.
        if (taskId != this.taskId) {
            return false;
        }
        // Capped at 99, so these callbacks alone never show the bar full.
        if (msg.arg1 >= 99) {
            msg.arg1 = 99;
        }
        setProgress(msg.arg1);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 在移除前判断一下是否添加, 防止无谓的移除.
        if (attached) {
            MGApp.removeProgressListener(this);
            attached = false;
        }
    }

    public IMProgressBar(Context context) {
        super(context);
    }

    public IMProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IMProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
