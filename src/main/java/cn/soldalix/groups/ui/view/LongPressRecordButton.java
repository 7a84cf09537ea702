/*
 * A TextView that works as a hold-to-talk button: the gesture callbacks (onDown, onTap, onRelease,
 * drag start and end, showRecordingPopup) come from the SlideGestureListener that init creates
 * with this view. onDown lazily builds the VoiceRecorder and the volume popup, then records into a
 * new timestamped file. The recorder reports progress, stop, finish or error back here. Each
 * report updates the button text and background, the popup and the countdown toast, and is passed
 * on to recorderListener and, on a successful finish, to finishListener. Recordings shorter than
 * one second are discarded with an alert that dismissRunnable hides after 800 ms.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.VoiceRecorder;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;

/**
 * <h1>显示一个可长按的录音，控件</h1>
 */
public class LongPressRecordButton extends TextView implements VoiceRecorder.VoiceRecorderListener,
        SlideGestureListener.GestureCallback {

    /** 录音实例 */
    private VoiceRecorder recorder;

    /** 直接设置的最大录音时长 */
    private int maxDuration = 60;

    /**
     * Obtained lazily the first time ten seconds remain.
     */
    private Vibrator vibrator;

    /**
     * One toast reused for every countdown second, and cancelled by resetButton.
     */
    private Toast countdownToast;

    private View popupView;

    /** 录音的弹出框 */
    PopupWindow popupWindow;

    /**
     * Created together with the popup in onDown; it stays null if no SD card was present at the
     * first press.
     */
    private RecordingPopupHolder volumeHolder;

    private SlideGestureListener gestureListener;

    private VoiceRecorder.VoiceRecorderListener recorderListener;

    private VoiceRecorder.VoiceRecordFinishListener finishListener;

    /**
     * Posted after a too-short recording and removed at the next onDown, so that a pending
     * dismissal cannot close the popup of a new recording.
     */
    private Runnable dismissRunnable = new DismissPopupTask(this);

    public LongPressRecordButton(Context context) {
        super(context);
    }

    public LongPressRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the button to its idle look and clears the popup and countdown toast; every normal
     * end of a recording passes through here.
     */
    private void resetButton() {
        setBackgroundResource(R.drawable.btn_im_footer_panel_record_normal);
        setText(R.string.im_footer_panel_start_record);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (countdownToast != null) {
            countdownToast.cancel();
        }
    }

    /**
     * 初始化当前控件
     */
    public final void init() {
        gestureListener = new SlideGestureListener(getContext(), this, this);
    }

    /** 设置录音完成监听 */
    public final void setFinishListener(VoiceRecorder.VoiceRecordFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public final void onProgress(VoiceRecorder vr, int time) {
        int maxSecond = maxDuration;
        // The countdown runs only while time is below a positive maximum. With maxDuration 60,
        // time 50 leaves 10 (vibrate 100 ms and show 10), time 55 shows 5, and time 60 or more
        // shows nothing.
        if (maxSecond > 0 && maxSecond > time) {
            int left = maxSecond - time;
            if (left <= 10) {
                // The vibration fires only on the exact report with 10 seconds left, so a progress
                // report that skips that value gives no vibration.
                if (left == 10) {
                    if (vibrator == null) {
                        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(100);
                }
                if (countdownToast == null) {
                    countdownToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
                }
                countdownToast.setText(getContext().getString(R.string.record_countdown, maxSecond - time));
                countdownToast.show();
            }
        }
        if (recorderListener != null) {
            recorderListener.onProgress(vr, time);
        }
    }

    @Override
    public final void onRecordStopped(VoiceRecorder vr, String path) {
        resetButton();
        if (recorderListener != null) {
            recorderListener.onRecordStopped(vr, path);
        }
    }

    @Override
    public final void onRecordFinished(VoiceRecorder vr, String path, long duration, boolean cancel) {
        KeyboardUtils.hideKeyboard((ViewGroup) getParent());
        // Under 1000 ms the recording is treated as too short: the popup stays to show the alert,
        // listeners are not told, and dismissRunnable closes it 800 ms later.
        if (duration < 1000L) {
            setBackgroundResource(R.drawable.btn_im_footer_panel_record_normal);
            setText(R.string.im_footer_panel_start_record);
            volumeHolder.showAlert(getContext().getString(R.string.record_too_short));
            postDelayed(dismissRunnable, 800L);
        } else {
            resetButton();
            if (recorderListener != null) {
                recorderListener.onRecordFinished(vr, path, duration, cancel);
            }
            if (finishListener != null) {
                finishListener.onRecordFinished(vr, path, duration, cancel);
            }
        }
    }

    @Override
    public final void onRecordError(VoiceRecorder vr, String path, boolean cancel) {
        resetButton();
        Toast.makeText(getContext(), R.string.record_error, Toast.LENGTH_LONG).show();
        if (recorderListener != null) {
            recorderListener.onRecordError(vr, path, cancel);
        }
    }

    public final void cancelRecording() {
        if (recorder != null) {
            // The recorder is asked to cancel, and the idle look is restored directly here instead
            // of waiting for a callback.
            recorder.cancel();
        }
        resetButton();
    }

    @Override
    public final synchronized void onDown() {
        // Without an SD card the press does nothing, so the recorder, popup and volumeHolder may
        // still be null afterwards.
        if (Utility.checkSdCard(getContext())) {
            setBackgroundResource(R.drawable.btn_im_footer_panel_record_pressed);
            setText(R.string.im_footer_panel_end_record);

            if (recorder == null) {
                recorder = new VoiceRecorder(getContext(), this);
            }
            // The popup and holder are built once and reused; the recorder receives the holder so
            // it can drive the volume display.
            if (popupWindow == null) {
                popupView = LayoutInflater.from(getContext()).inflate(R.layout.volume_win, null);
                volumeHolder = RecordingPopupHolder.create(popupView);
                popupWindow = new PopupWindow(popupView);
                recorder.setVolumeHolder(volumeHolder);
                // 录音Popup高度和宽度
                Resources res = getResources();
                int width = res.getDimensionPixelSize(R.dimen.volumn_win_width);
                int height = res.getDimensionPixelSize(R.dimen.volumn_win_height);
                popupWindow.setWidth(width);
                popupWindow.setHeight(height);
                // An animation style of 0 shows and hides the popup without animation.
                popupWindow.setAnimationStyle(0);
                popupWindow.setBackgroundDrawable(new ColorDrawable());
            }
            // Cancels a dismissal still pending from a previous too-short recording.
            removeCallbacks(dismissRunnable);
            // Named user_<millis>.amr in the app audio directory, so each press gets a new file
            // unless two fall in the same millisecond.
            File tmpFile = new File(MGApp.getAudioDir(), String.format("user_%d.amr", Long.valueOf(System.currentTimeMillis())));
            // The same maxDuration bounds the recording and drives the countdown in onProgress.
            recorder.startRecording(tmpFile.getPath(), maxDuration);
        }
    }

    @Override
    public final void onTap() {
        // If the recorder does not exist or stopRecording(false) returns false, the button is
        // reset here; otherwise the recorder's own callbacks reset it.
        if (recorder == null || !recorder.stopRecording(false)) {
            resetButton();
        }
    }

    @Override
    public final void onRelease() {
        cancelRecording();
    }

    @Override
    public final void onDragStart() {
        // volumeHolder is created by onDown and is absent when no SD card was available.
        if (volumeHolder == null) {
            return;
        }
        volumeHolder.showReleaseToCancel();
        setText(R.string.volumn_win_release_to_cancel);
    }

    @Override
    public final void onDragEnd() {
        if (volumeHolder == null) {
            return;
        }
        volumeHolder.showMoveUpToCancel();
        setText(R.string.im_footer_panel_end_record);
    }

    @Override
    public final void showRecordingPopup() {
        // Assumes onDown has already built popupWindow and volumeHolder; the holder's display is
        // reset on every call.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        }
        volumeHolder.reset();
    }
}
