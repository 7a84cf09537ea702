/*
 * Drives the video player end to end against the test backend: a teacher owns a course with the
 * signed-in user as a member, a local clip is opened by path, and a posted card's video is opened
 * by URL through its cached attachment. Robolectric decodes no media, so prepare sets a duration
 * on the VideoView shadow and fires the prepared listener by hand, and only then is playback
 * checked. The remote screen is built with an ActivityController so the test can pause it and wait
 * for the server to record the seek position as watch time.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.VideoPlayer;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job H5 "play a video": a local and a remote video play once the player is prepared; the watch time reaches the server on pause. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void videosPlayAndTheWatchTimeIsReported() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000311", "secret-311", "周老师");
        User teacher = server.accounts.add("13800000312", "secret-312", "吴老师");
        Groups.Group course = server.groups.addGroup(teacher, "摄影课", "1");
        server.groups.addMember(course, me, "2", "2");
        AppHost.login("13800000311", "secret-311");
        AppHost.mountStorage();
        Context app = RuntimeEnvironment.getApplication();

        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // The bytes only need to exist on disk; the shadow never reads them, and readiness comes
        // from prepare.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
        Activity local = AppHost.start(VideoPlayer.createPathIntent(app, clip.getPath(), "clip"));
        VideoView player = prepare(local, 60000);
        assertEquals("file://" + clip.getPath(), shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());

        String video = server.files.add(new server.Files.StoredFile("lesson.mp4", "video/mp4", new byte[] {0, 0, 0, 24}));
        server.messages.postCard(teacher, course, null, "第一课", video);
        String id = String.valueOf(me.id);
        // Polls for up to 10 000 ms until the card's attachment is cached under this user's id;
        // the remote intent below names the same cache URI and video id.
        assertTrue(AppHost.runUntil(() -> DataHelper.Attachment.queryByAid(app, CacheContract.Atta.URI, video, id) != null, 10000));
        String url = server.getUrl() + "/rest/file/" + video;
        // Built through a controller instead of AppHost.start so that remote.pause() below can run
        // the pause lifecycle.
        ActivityController<VideoPlayer> remote = Robolectric.buildActivity(VideoPlayer.class,
                VideoPlayer.createIntent(app, CacheContract.Atta.URI, "1", url, "第一课", video, true)).setup();
        player = prepare(remote.get(), 120000);
        assertEquals(url, shadowOf(player).getVideoPath());
        // This is 45 000 ms into the 120 000 ms duration given by prepare, and it is the value the
        // server must record after the pause.
        player.seekTo(45000);
        remote.pause();
        // Calling equals on a Long keeps the check false, rather than throwing a
        // NullPointerException, while the server has no watch time yet.
        assertTrue(AppHost.runUntil(() -> Long.valueOf(45000).equals(server.messages.watchTime(me, video)), 10000));
    }

    /** The host's player has the video ready, of this length. */
    private static VideoView prepare(Activity screen, int duration) {
        VideoView player = screen.findViewById(R.id.video_view);
        ShadowVideoView host = shadowOf(player);
        // The duration is set first, so whatever the prepared listener reads is already 60 000 or
        // 120 000 ms. The listener then gets a null MediaPlayer, so it must not use its argument.
        host.setDuration(duration);
        host.getOnPreparedListener().onPrepared(null);
        return player;
    }
}
