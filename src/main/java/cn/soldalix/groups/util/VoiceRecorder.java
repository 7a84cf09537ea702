/*
 * Drives one MediaRecorder at a time. startRecording sets up AMR-NB capture from the microphone.
 * On success it stores the recorder and schedules tick on a main-looper handler. Each tick reports
 * volume, reports progress when the whole-second count changes, stops at maxDuration, and
 * otherwise schedules itself again. stopRecording and cancel both clear the recorder field and
 * remove pending ticks first, so a queued tick finds null and exits, and a second stop returns
 * false. Callbacks from ticks run on the main thread; callbacks from start, stop and cancel run on
 * the calling thread.
 */
package cn.soldalix.groups.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * 用 MediaRecorder 录 AMR 语音：每秒报告进度，录音中报告音量（0-9），到最长时长自动结束。
 * 回调都在主线程。
 */
public final class VoiceRecorder {

    /** 录音过程的回调 */
    public interface VoiceRecorderListener {

        /** 录音已开始，显示录音浮窗 */
        void showRecordingPopup();

        /** @param time 已录秒数 */
        void onProgress(VoiceRecorder recorder, int time);

        /** 录音被取消，文件已删除 */
        void onRecordStopped(VoiceRecorder recorder, String path);

        /**
         * @param duration 录音时长（毫秒）
         * @param auto     true 表示到最长时长自动结束
         */
        void onRecordFinished(VoiceRecorder recorder, String path, long duration, boolean auto);

        void onRecordError(VoiceRecorder recorder, String path, boolean auto);
    }

    /** 录音完成的回调 */
    public interface VoiceRecordFinishListener {

        void onRecordFinished(VoiceRecorder recorder, String path, long duration, boolean auto);
    }

    /** 音量回调 */
    public interface OnVolumeChangedListener {

        /** @param volume 0-9，每 10 dB 一级 */
        void onVolumeChanged(int volume);
    }

    /**
     * This one interval sets both the volume sampling rate and how soon a new second is noticed.
     */
    private static final long VOLUME_INTERVAL = 100L;

    private final VoiceRecorderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnVolumeChangedListener volumeHolder;
    private MediaRecorder recorder;
    private String path;
    private int maxDuration;
    private long startTime;
    private int reportedSeconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public VoiceRecorder(Context context, VoiceRecorderListener listener) {
        this.listener = listener;
    }

    public void setVolumeHolder(OnVolumeChangedListener volumeHolder) {
        this.volumeHolder = volumeHolder;
    }

    /**
     * 开始录音到 path；正在录的会先被取消。
     *
     * @param maxDuration 最长秒数，0 或负数表示不限
     */
    public void startRecording(String path, int maxDuration) {
        // cancel deletes the previous file and reports it through onRecordStopped before path is
        // overwritten.
        if (recorder != null) {
            cancel();
        }
        this.path = path;
        this.maxDuration = maxDuration;
        // A bare file name has no parent, so dir is null and no directory is made.
        File dir = new File(path).getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(path);
            r.prepare();
            r.start();
        } catch (Exception e) {
            Logger.error("VoiceRecorder", "start recording failed", e);
            // On a failed start the recorder field stays null, so a later stop or cancel is a
            // no-op. The error is reported with auto false.
            r.release();
            new File(path).delete();
            listener.onRecordError(this, path, false);
            return;
        }
        recorder = r;
        // elapsedRealtime keeps counting regardless of wall-clock changes, so durations stay
        // correct if the clock is set.
        startTime = SystemClock.elapsedRealtime();
        // Resetting to 0 means the first onProgress fires when a full second has passed.
        reportedSeconds = 0;
        listener.showRecordingPopup();
        handler.postDelayed(tick, VOLUME_INTERVAL);
    }

    /**
     * 结束录音并交出文件。
     *
     * @return 没有在录音时为 false
     */
    public boolean stopRecording(boolean auto) {
        MediaRecorder r = recorder;
        if (r == null) {
            return false;
        }
        // The field is cleared before stop, so a listener that calls stopRecording or cancel again
        // sees no recording.
        recorder = null;
        handler.removeCallbacks(tick);
        // The duration is measured before stop and release, counting from the moment start
        // succeeded.
        long duration = SystemClock.elapsedRealtime() - startTime;
        boolean ok = true;
        try {
            r.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            ok = false;
        } finally {
            r.release();
        }
        // Three outcomes. If stop succeeds, the file is handed over. If stop fails under one
        // second, for example at 400 ms, the file is deleted but the listener still gets
        // onRecordFinished with 400. If stop fails after that, the file is deleted and the
        // listener gets onRecordError.
        if (ok) {
            listener.onRecordFinished(this, path, duration, auto);
        } else if (duration < 1000L) {
            // Too short to hold any audio: reported as a short recording.
            new File(path).delete();
            listener.onRecordFinished(this, path, duration, auto);
        } else {
            new File(path).delete();
            listener.onRecordError(this, path, auto);
        }
        return true;
    }

    /**
     * 取消录音并删除文件。
     */
    public void cancel() {
        MediaRecorder r = recorder;
        if (r == null) {
            return;
        }
        recorder = null;
        handler.removeCallbacks(tick);
        try {
            // A failed stop is ignored here, because the file is deleted either way.
            r.stop();
        } catch (RuntimeException ignored) {
        } finally {
            r.release();
        }
        new File(path).delete();
        listener.onRecordStopped(this, path);
    }

    private void onTick() {
        MediaRecorder r = recorder;
        if (r == null) {
            return;
        }
        if (volumeHolder != null) {
            int amplitude = 0;
            try {
                amplitude = r.getMaxAmplitude();
            } catch (RuntimeException ignored) {
            }
            // 20·log10(amplitude) dB, one step per 10 dB.
            int volume = amplitude > 1 ? (int) (20 * Math.log10(amplitude) / 10) : 0;
            volumeHolder.onVolumeChanged(volume);
        }
        // Seconds are truncated, so 2950 ms counts as 2.
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000L);
        if (seconds != reportedSeconds) {
            reportedSeconds = seconds;
            listener.onProgress(this, seconds);
        }
        // With maxDuration 60, the first tick at or past 60.0 s stops with auto true; the stop can
        // come up to one interval late.
        if (maxDuration > 0 && seconds >= maxDuration) {
            stopRecording(true);
            return;
        }
        // Only reached while still recording, so ticks end once the recorder is cleared.
        handler.postDelayed(tick, VOLUME_INTERVAL);
    }
}
