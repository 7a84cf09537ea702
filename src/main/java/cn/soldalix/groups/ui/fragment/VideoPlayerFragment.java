/*
 * Plays one video in a VideoView with a sliding title bar and control bar, and keeps a per-user
 * watch position for an attachment record. onViewCreated binds the views and listeners, which must
 * happen before onActivityCreated reads the arguments, loads the saved record and sets the path;
 * onResume may replace the path once the record reports getLs() of 100. onPrepared starts
 * playback, applies the saved position once and starts a handler loop (message 0) that refreshes
 * the time text and seek bar while playing. The flags prepared, completed, seeking and needSeek
 * are shared across these callbacks, and onPause writes the reached position locally and
 * optionally to the server.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.AttachmentOpener;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;

/**
 * 视频播放页面
 */
public final class VideoPlayerFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, Handler.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Delay in milliseconds between progress refreshes of the time text and seek bar.
     */
    private static final int UPDATE_INTERVAL_DEFAULT = 1000;

    private ImageView playOrPauseButton;
    private ImageView fullscreenButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private VideoView videoView;

    private ImageButton moreButton;

    private View titleBar;
    private View controlBar;

    private Handler handler;

    /**
     * Last progress value (0 to 100, the seek bar's max) chosen by the user's drag; applied when
     * the drag ends.
     */
    private int seekProgress;
    private int updateInterval = UPDATE_INTERVAL_DEFAULT;
    /**
     * True while the user drags the seek bar, so the refresh loop does not overwrite the thumb
     * position.
     */
    private boolean seeking;
    private boolean prepared;
    /**
     * When true, the next onPrepared seeks to the saved position; reset to false after one use and
     * set again by onResume when it loads a new path.
     */
    private boolean needSeek = true;
    /**
     * Set by onCompletion so the play button restarts from zero instead of resuming.
     */
    private boolean completed;
    private String videoPath;
    private String attachmentId;
    private Uri attachmentUri;
    /**
     * Saved watch position in milliseconds, taken from the record; 0 when there is no record.
     */
    private long startPosition;
    private Attachment playRecord;
    private boolean syncPlayTime = false;
    private String appType;
    /**
     * Server path used to report watch time; filled from the "extra_url" argument or a built-in
     * default.
     */
    private String watchTimeUrl;

    /**
     * 得到实例
     * @param arg 传递参数
     * @return 实例
     */
    public static VideoPlayerFragment newInstance(Bundle arg) {
        VideoPlayerFragment f = new VideoPlayerFragment();
        f.setArguments(arg);
        return f;
    }

    /**
     * 将毫秒时间转换成字符串
     *
     * @param millis 毫秒
     * @return 字符串
     */
    private static String formatTime(long millis) {
        // Partial seconds round up, so 59999 ms becomes 60 s and prints "01:00"; 3725400 ms
        // becomes 3726 s, giving hour 1, then 126 s left, min 2, seconds 6, printed "1:02:06".
        int seconds = (int) Math.ceil(millis / 1000f);
        int hour = seconds / 60 / 60;
        seconds -= hour * 60 * 60;
        int min = seconds / 60;
        seconds -= min * 60;
        // Hours appear only when non-zero; otherwise the text is minutes and seconds, both
        // zero-padded.
        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, min, seconds);
        } else {
            return String.format("%02d:%02d", min, seconds);
        }
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.video_player, container, false);
    }

    @Override
    protected final boolean applyTopPadding(View root, int topPadding) {
        // Returns false so no top padding is added to the root.
        return false;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Progress loop: runs only while the fragment is attached and the video is playing;
            // once playback stops it does not reschedule, and a later play action must send
            // message 0 again.
            case 0: { // Update.
                if (!isAdded()) {
                    return false;
                }
                if (videoView.isPlaying()) {
                    if (!seeking) {
                        long currentPosition = videoView.getCurrentPosition();
                        currentTimeView.setText(formatTime(currentPosition));
                        // Progress is a percentage of the duration, matching the seek bar max of
                        // 100; at 30000 ms of 120000 ms the bar shows 25.
                        seekBar.setProgress((int) (currentPosition * 100 / videoView.getDuration()));
                    }
                    // Removing pending updates before rescheduling keeps a single loop alive even
                    // when several paths post message 0.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, updateInterval);
                }
                return true;
            }

            case 1: { // Show title bar.
                showTitleBar();
                return true;
            }

            case 2: { // Hide title bar.
                hideTitleBar();
                return true;
            }

            case 3: { // Show control bar.
                showControlBar();
                return true;
            }

            case 4: { // Hide control bar.
                hideControlBar();
                return true;
            }

            // Messages 1 to 6 drive the bars; only 6 is posted in this class, two seconds after
            // preparation, to hide both bars.
            case 5: { // Show title bar and control bar.
                showTitleBar();
                showControlBar();
                return true;
            }

            case 6: { // Hide title bar and control bar.
                hideTitleBar();
                hideControlBar();
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler routes delayed messages back to handleMessage on this fragment.
        handler = new Handler(this);
        Bundle args = getArguments();
        String title = args.getString("title");
        String path = args.getString("path");
        attachmentId = args.getString("attachment_id");
        attachmentUri = args.getParcelable("attachment_uri");
        syncPlayTime = args.getBoolean("sync_play_time");
        appType = args.getString("appType");
        watchTimeUrl = args.getString("extra_url");
        if (StringUtils.isBlank(watchTimeUrl)) {
            watchTimeUrl = "/rest/universitysubject/modify/watchtime.json";
        }
        // A saved record is looked up only when an attachment id was passed; otherwise
        // startPosition stays 0 and no position is saved later.
        if (!StringUtils.isBlank(attachmentId)) {
            playRecord = Attachment.queryByAid(getActivity(), attachmentUri, attachmentId, UserInfo.getInstance().getUserId());
        }
        startPosition = 0;
        if (playRecord != null) {
            startPosition = playRecord.getWTime();
            String uri = playRecord.getLUri();
            // The more button is hidden only when getLs() is 100 and the local file named by
            // getLUri() exists; in every other case it stays visible.
            if (playRecord.getLs() == 100 && !StringUtils.isBlank(uri)
                    && (new File(uri).exists())) {
                moreButton.setVisibility(View.GONE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
            }
        }
        // Uses the path as the title when no title was given.
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(StringUtils.isBlank(title) ? path : title));
        if (!StringUtils.isBlank(path)) {
            // 本地路径需加上 file:// 前缀
            if (path.startsWith("/")) {
                path = String.format("file://%s", path);
            }
            videoPath = path;
            videoView.setVideoPath(path);
            Logger.debug("VideoPlayerFragment", String.format("Playing: %s", path));
        }
        KeyboardUtils.hideSoftInput(getActivity().getWindow());
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.debug("VideoPlayerFragment", String.format("onBufferingUpdate(%d)", percent));
        seekBar.setSecondaryProgress(percent);
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else  if (id == R.id.play_or_pause) {
            // Play/pause toggle: after completion it rewinds to 0 and resets the bar and time
            // text; otherwise it starts only once the player is prepared, so taps before
            // preparation do nothing.
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                if (completed) {
                    videoView.seekTo(0);
                    videoView.start();
                    seekBar.setProgress(0);
                    currentTimeView.setText(formatTime(0));
                    // Restarts the progress loop, which stopped when playback paused or completed.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, updateInterval);
                    completed = false;
                } else if (prepared) {
                    videoView.start();
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, updateInterval);
                }
            }
            // The icon follows the player's real state rather than the branch taken, so it stays
            // correct when start had no effect.
            updatePlayPauseIcon();
        } else if (id == R.id.fullscreen) {
            // Switches between landscape and portrait by requested orientation and swaps the
            // button icon to match.
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullscreenButton.setImageResource(R.drawable.ic_video_player_fullscreen_open);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fullscreenButton.setImageResource(R.drawable.ic_video_player_fullscreen_closed);
            }
        } else if (id == R.id.root) {
            //隐藏和显示顶部，底部菜单
            if (titleBar.getVisibility() == View.VISIBLE) {
                hideTitleBar();
                hideControlBar();
            } else {
                showTitleBar();
                showControlBar();
            }
        } else if (id == R.id.title_right_img_btn) {
            if (playRecord != null) {
                Attachment attachment = playRecord;
                String type = attachment.getType();
                // Records of type "url" are not opened here; other types are handed to
                // AttachmentOpener with the full remote URL and the local path.
                if (!"url".equals(type)) {
                    String filePath = attachment.getRUri();// 远端路径
                    if (!StringUtils.isBlank(filePath)) {
                        filePath = ServerUrls.getFullUrl(filePath);
                    }
                    String strSize = attachment.getSize();
                    long size = 0;
                    if (!StringUtils.isBlank(strSize)) {
                        // A size that fails to parse leaves size at 0 rather than aborting the
                        // open.
                        try {
                            size = Long.parseLong(strSize);
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    AttachmentOpener.open(this, attachmentUri, attachment.getAId(), filePath, attachment.getLUri(),
                            attachment.getName(), size, true, 0);
                }
            }
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        Logger.debug("VideoPlayerFragment", "onCompletion");
        // Forces the bar and time to their end values, since the refresh loop stops as soon as
        // playback ends.
        seekBar.setProgress(100);
        currentTimeView.setText(formatTime(videoView.getDuration()));
        updatePlayPauseIcon();
        completed = true;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            // Stops the player when the view is torn down so playback does not continue without a
            // screen.
            videoView.stopPlayback();
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("VideoPlayerFragment", String.format("onError(%d,%d)", what, extra));
        updatePlayPauseIcon();
        // Returning false reports the error as unhandled, leaving the player's default error
        // handling to proceed.
        return false;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.debug("VideoPlayerFragment", String.format("onInfo(%d,%d)", what, extra));
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saves only for an attachment; after completion the full duration is stored so the video
        // counts as fully watched.
        if (!StringUtils.isBlank(attachmentId)) {
            long time;
            if (completed) {
                time = videoView.getDuration();
            } else {
                time = videoView.getCurrentPosition();
            }
            // A position earlier than the saved start is not written, e.g. with startPosition
            // 30000 and a pause at 20000 nothing is saved, so the furthest point is kept.
            if (time>=startPosition) {
                Attachment.updateWriteTime(getActivity(), attachmentUri, attachmentId, UserInfo.getInstance().getUserId(), time);
                //告诉服务器观看时间
                if (playRecord != null && syncPlayTime) {
                    CourseCollegeManager courseCollegeManager = new CourseCollegeManager(getActivity().getApplicationContext());
                    courseCollegeManager.sendMessageStatus(UserInfo.getInstance().getUserId(), watchTimeUrl, attachmentId, appType, time, new ResponseCallback(this));
                }
            }

        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        Logger.debug("VideoPlayerFragment", "onPrepared");
        videoView.start();
        long duration = videoView.getDuration();
        // A negative duration is clamped to 0 for the total-time text.
        duration = duration < 0 ? 0 : duration;
        if (needSeek) {
            // The saved position is converted to a percentage of the record's stored duration, not
            // the player's: startPosition 30000 with getDr() 120000 gives 25, then seekToPercent
            // seeks to 25% of the real duration. startPosition is only ever set from playRecord,
            // so a positive value implies the record is present.
            if ((startPosition > 0) && playRecord.getDr() > 0) {
                seekToPercent((int) (startPosition * 100 / playRecord.getDr()));
            }
            // The saved position is applied only on the first prepare after a load, so later
            // prepares do not seek to it.
            needSeek = false;
        }
        totalTimeView.setText(formatTime(duration));
        currentTimeView.setText(formatTime(0));
        playOrPauseButton.setImageResource(R.drawable.ic_video_player_pause);
        // Starts the progress loop; the seek bar becomes usable only now, as it was disabled in
        // onViewCreated.
        handler.sendEmptyMessageDelayed(0, updateInterval);
        seekBar.setEnabled(true);
        prepared = true;

        // Auto-hides both bars two seconds after playback begins.
        handler.sendEmptyMessageDelayed(6, 2000);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags are stored; programmatic updates from the refresh loop are ignored.
            seekProgress = progress;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        //附件加载完成时重新设置播放地址
        Attachment currentRecord = null;
        // Re-reads the record each time the fragment resumes, so a download finished meanwhile is
        // picked up.
        if (!StringUtils.isBlank(attachmentId)) {
            currentRecord = Attachment.queryByAid(getActivity(), attachmentUri, attachmentId, UserInfo.getInstance().getUserId());
        }
        // Only a record with getLs() of 100 triggers a reload; the saved position is reapplied on
        // the next prepare because needSeek is set.
        if (currentRecord != null && currentRecord.getLs() == 100) {
            playRecord = currentRecord;
            startPosition = 0;
            startPosition = playRecord.getWTime();
            needSeek = true;
            String path = playRecord.getLUri();
            // Prefers the local file when it exists; otherwise plays the remote URL built from
            // getRUri() and shows the more button.
            if (playRecord.getLs() == 100 && !StringUtils.isBlank(path)
                    && (new File(path).exists())) {
                moreButton.setVisibility(View.GONE);
            } else {
                path = ServerUrls.getFullUrl(playRecord.getRUri());
                moreButton.setVisibility(View.VISIBLE);
            }
            if (!StringUtils.isBlank(path)) {
                // 本地路径需加上 file:// 前缀
                if (path.startsWith("/")) {
                    path = String.format("file://%s", path);
                }
                videoPath = path;
                videoView.setVideoPath(path);
                Logger.debug("VideoPlayerFragment", String.format("Playing: %s", path));
            }
            KeyboardUtils.hideSoftInput(getActivity().getWindow());
        }
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        Logger.debug("VideoPlayerFragment", "onSeekComplete");
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        Logger.debug("VideoPlayerFragment", "onStop");
        // Pauses when the fragment stops; the watch position was already saved by onPause.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Clears the dragging flag before seeking so the restarted loop reads the new position.
        seeking = false;
        // Applies the last user-chosen percentage, then restarts the refresh loop.
        seekToPercent(seekProgress);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, updateInterval);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playOrPauseButton = (ImageView) view.findViewById(R.id.play_or_pause);
        playOrPauseButton.setOnClickListener(this);

        fullscreenButton = (ImageView) view.findViewById(R.id.fullscreen);
        fullscreenButton.setOnClickListener(this);

        currentTimeView = (TextView) view.findViewById(R.id.current);
        totalTimeView = (TextView) view.findViewById(R.id.total);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        ViewUtil.showLeftBackButton(view, this);
        moreButton = ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);
        // Hidden until onActivityCreated or onResume decide from the record whether to show it.
        moreButton.setVisibility(View.GONE);

        videoView = (VideoView) view.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setKeepScreenOn(true);

        // A max of 100 makes progress a percentage, which handleMessage, onCompletion and
        // seekToPercent all rely on.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        // Disabled until onPrepared so the user cannot seek before a duration is known.
        seekBar.setEnabled(false);

        titleBar = view.findViewById(R.id.title_bar);
        // 半透明黑色背景
        titleBar.setBackgroundColor(0x7F000000);
        // Clickable bars consume taps themselves, so tapping them does not reach the root listener
        // that toggles them.
        titleBar.setClickable(true);

        controlBar = view.findViewById(R.id.ctrl_bar);
        controlBar.setClickable(true);

        view.findViewById(R.id.root).setOnClickListener(this);

        // Starts with the title bar shown and animated in.
        showTitleBar();
    }

    private void updatePlayPauseIcon() {
        playOrPauseButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_video_player_pause : R.drawable.ic_video_player_play);
    }

    private void seekToPercent(int percent) {
        // Multiplies in long before dividing, so large durations do not overflow; seek resolution
        // is 1% of the duration, e.g. 25% of 200000 ms seeks to 50000 ms.
        long totalTime = videoView.getDuration();
        videoView.seekTo((int) (totalTime * percent / 100));
    }

    private void showTitleBar() {
        // Slides in from 100 px above over 500 ms; the view is made visible after the animation
        // starts, and the hide methods mirror this by sliding out and setting GONE.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -100, 0);
        animation.setDuration(500);
        titleBar.startAnimation(animation);
        titleBar.setVisibility(View.VISIBLE);
    }

    private void hideTitleBar() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -100);
        animation.setDuration(500);
        titleBar.startAnimation(animation);
        titleBar.setVisibility(View.GONE);
    }

    private void showControlBar() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 100, 0);
        animation.setDuration(500);
        controlBar.startAnimation(animation);
        controlBar.setVisibility(View.VISIBLE);
    }

    private void hideControlBar() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 100);
        animation.setDuration(500);
        controlBar.startAnimation(animation);
        controlBar.setVisibility(View.GONE);
    }
}
