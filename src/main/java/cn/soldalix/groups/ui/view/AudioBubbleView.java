/*
 * Draws a voice message bubble whose animated icon faces left or right and whose width grows with
 * the clip's length. init must run before setDirection, because setDirection uses the progress
 * view that init finds. A nested player plays clips from a local path, or first downloads them,
 * and reports results through a callback. It tracks downloads in progress by message id and keeps
 * the paths of finished downloads.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.logic.FileUtils;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioBubbleView extends LinearLayout {

    private AnimationDrawable animation;

    private ImageView progressView;

    /**
     * Holds densityDpi, not a scale factor; setWidthForDuration divides it by 240.
     */
    private int density;

    public AudioBubbleView(Context context) {
        super(context);
    }

    public AudioBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AudioBubbleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void init() {
        inflate(getContext(), R.layout.audio_bubble_view_inner, this);
        progressView = (ImageView) findViewById(R.id.progress);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.densityDpi;
    }

    /**
     * 1 selects the right-facing animation with right gravity; any other value selects the
     * left-facing one. reset then shows its first frame.
     */
    public final void setDirection(int direction) {
        if (direction == 1) {
            animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_audio_anim_right);
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            animation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_audio_anim_left);
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        progressView.setImageDrawable(animation);
        reset();
    }

    public final void start() {
        if (animation != null) {
            animation.start();
        }
    }

    /**
     * Width in base units by duration: 113 up to 2, then +13 per unit up to 9 (5 gives 152), 217
     * for 10 to 19, then 217 + 13 per further full ten (25 gives 230).
     */
    public final void setWidthForDuration(int duration) {
        int width = 113;
        if (duration > 2 && duration < 10) {
            width = 113 + 13 * (duration - 2);
        } else if (duration >= 10 && duration < 20) {
            width = 217;
        } else if (duration >= 20) {
            width = 217 + 13 * ((duration - 10) / 10);
        }
        // The compound assignment scales by densityDpi / 240 and truncates to int; at 480 dpi, 152
        // becomes 304.
        width *= density / 240f;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = width;
        setLayoutParams(layoutParams);
    }

    /**
     * Stopping shows frame 1 while reset shows frame 0, so the two give different still images
     * after the animation ends.
     */
    public final void stop() {
        if (animation != null) {
            if (animation.isRunning()) {
                animation.stop();
            }
            animation.selectDrawable(1);
        }
    }

    public final void reset() {
        if (animation != null) {
            if (animation.isRunning()) {
                animation.stop();
            }
            animation.selectDrawable(0);
        }
    }

    /**
     * Plays voice messages, downloading them first when no local file is given.
     */
    public static final class AudioPlayer implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, Handler.Callback, TransportResponse.ResponseListener {

        private MediaPlayer player;

        /**
         * Local paths of finished downloads by message id, read through getCachedPath.
         */
        private HashMap<String, String> cachedPaths;

        /**
         * Message ids with a download in progress, so repeated play calls for one message start
         * only one download.
         */
        private ArrayList<String> pendingIds;

        private Context context;

        private TransferManager transport;

        /**
         * Once set by stopAll, it is never cleared in this class, so later download results are
         * dropped for the life of this player.
         */
        private boolean stopped;

        /**
         * Built on the constructing thread, whose looper then runs handleMessage; that thread must
         * have a looper.
         */
        private Handler handler = new Handler(this);

        private PlaybackCallback callback;

        public static interface PlaybackCallback {
            void onDownloadSucceeded(String messageId, String localPath);

            void onDownloadFailed(String messageId);

            void onPlaybackCompleted();

            void onPlaybackError();
        }

        public AudioPlayer(Context context, PlaybackCallback callback) {
            this.context = context.getApplicationContext();
            this.callback = callback;
        }

        /**
         * Returns true when playback starts, or when a download was started or is already running;
         * in the download case no sound plays from this call. Returns false when both paths are
         * null or local playback throws.
         */
        public final synchronized boolean play(String localPath, String remoteUrl,
                String messageId, String fileName) {

            // MediaPlayer accepts setDataSource only in its idle state, which reset restores after
            // a previous clip.
            if (player != null) {
                player.reset();
            }
            boolean ok;
            if (localPath == null) {
                if (remoteUrl != null) {
                    if (pendingIds == null || !pendingIds.contains(messageId)) {
                        if (transport == null) {
                            transport = TransferManager.getInstance(context);
                        }
                        VoiceUploadRequest tr = new VoiceUploadRequest();
                        tr.setUrl(ServerUrls.getFullUrl(remoteUrl));
                        // Each download gets a new file named after the current millisecond time
                        // with an .amr extension.
                        String filePath = FileUtils.getFilesFile(String.format(
                                "%d.amr", System.currentTimeMillis())).getPath();
                        tr.setLocalPath(filePath);
                        tr.setUri(CacheContract.Atta.IATTA_URI);
                        tr.setFileName(fileName);
                        tr.setUserId(UserInfo.getInstance().getUserId());
                        tr.setMessageId(messageId);

                        transport.startDownload(tr, new ResponseCallback(this));

                        if (pendingIds == null) {
                            pendingIds = new ArrayList<String>();
                        }
                        pendingIds.add(messageId);
                    }
                    ok = true;
                } else {
                    ok = false;
                }
            } else {
                // The player is made lazily and reused; releasePlayer nulls it so the next local
                // play makes a new one.
                if (player == null) {
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnCompletionListener(this);
                    player.setOnErrorListener(this);
                }
                try {
                    player.setDataSource(localPath);
                    // prepare is the blocking form, so the calling thread waits until the clip is
                    // ready.
                    player.prepare();
                    player.start();
                    ok = true;
                } catch (Exception e) {
                    Logger.error("AudioPlayCtrl", "play error", e);
                    callback.onPlaybackError();
                    ok = false;
                }
            }
            return ok;
        }

        /**
         * Runs on the handler's thread for each posted download result. A response code of 2
         * counts as success; success records the path and reports it, and any other code reports
         * failure.
         */
        @Override
        public final synchronized boolean handleMessage(Message msg) {
            boolean handled;
            do {
                if (stopped) {
                    handled = false;
                    break;
                }
                TransferManager.TransferResponse response =
                        (TransferManager.TransferResponse) msg.obj;
                // The request object passed to startDownload comes back as the header extra, which
                // gives back the message id and path.
                VoiceUploadRequest tr = (VoiceUploadRequest) response.getHeader().getExtra();
                boolean success = response.getResponse().getCode() == 2;
                String messageId = tr.getMessageId();
                // The id is removed on either outcome, so a failed message can be downloaded again
                // on the next play.
                pendingIds.remove(messageId);
                if (success) {
                    String localPath = tr.getLocalPath();
                    if (cachedPaths == null) {
                        cachedPaths = new HashMap<String, String>();
                    }
                    cachedPaths.put(messageId, localPath);
                    callback.onDownloadSucceeded(messageId, localPath);
                } else {
                    callback.onDownloadFailed(messageId);
                }
                handled = true;
            } while (false);
            return handled;
        }

        @Override
        public final void onCompletion(MediaPlayer mp) {
            callback.onPlaybackCompleted();
        }

        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            callback.onPlaybackError();
            return true;
        }

        @Override
        public final void onResponse(TransportResponse response) {
            // Results are moved to the handler thread so handleMessage runs there and is
            // synchronized with play and stopAll.
            if (!stopped) {
                handler.obtainMessage(0, response).sendToTarget();
            }
        }

        /**
         * Releases the player and forgets cached paths and pending ids; any download still running
         * has its result dropped.
         */
        public final synchronized void stopAll() {
            stopped = true;

            releasePlayer();

            if (cachedPaths != null) {
                cachedPaths.clear();
            }
            if (pendingIds != null) {
                pendingIds.clear();
            }
        }

        public final synchronized void releasePlayer() {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
        }

        /**
         * Returns null when nothing was cached or after stopAll cleared the cache.
         */
        public final String getCachedPath(String messageId) {
            return cachedPaths != null ? cachedPaths.get(messageId) : null;
        }

        private final class VoiceUploadRequest extends TransferManager.TransferRequest {

            private String messageId;

            public final void setMessageId(String messageId) {
                this.messageId = messageId;
            }

            public final String getMessageId() {
                return messageId;
            }
        }
    }
}
