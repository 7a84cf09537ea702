/*
 * Goes through Settings for a logged-in teacher. It checks the shown name and mobile, an avatar
 * chosen, cropped, uploaded and fetched back, and a name changed through its editor. It then
 * checks that the sound and vibrate switches are kept across openings, that tapping the title
 * exports the database, and that logging out works. Both Settings screens are started from the
 * Main activity that login returns, and the editor's result is fed back with Robolectric's
 * receiveResult. Logging out is checked in the stored login, the push broker and the server log,
 * then by starting Login.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.LoginAccount;
import server.BackendServer;
import server.User;

/** Job "settings": my name and mobile, avatar, name, the switches, the database export, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsChangeMyAvatarAndNameKeepTheSwitchesAndLogOut() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13900000005", "pass-55", "周老师");
        Activity main = AppHost.login("13900000005", "pass-55");
        Activity settings = AppHost.start(Settings.createIntent(main));
        assertTrue(AppHost.shownTexts(settings).contains("周老师"));
        assertTrue(AppHost.shownTexts(settings).contains("13900000005"));

        // The avatar: picked in the gallery, cropped, uploaded, and shown from the file server.
        AppHost.mountStorage();
        settings.findViewById(R.id.user_avatar).performClick();
        AppHost.chooseOption(settings.getString(R.string.choose_image));
        AppHost.pickImage(settings, AppHost.picture("me.jpg", 0x3366cc));
        AppHost.cropImage(settings);
        // me.avatar becomes non-null once the server stores the upload; downloaded then shows that
        // the file was fetched back.
        assertTrue(AppHost.runUntil(() -> me.avatar != null, 10000));
        assertNotNull(server.files.get(me.avatar));
        assertTrue(AppHost.runUntil(() -> server.files.downloaded(me.avatar), 10000));

        // The name, through its editor; an empty one is refused there.
        settings.findViewById(R.id.user_name).performClick();
        Intent edit = AppHost.nextStarted();
        Activity editor = AppHost.start(edit);
        View form = AppHost.top(editor);
        // An empty name must be refused by the editor with its empty toast.
        AppHost.type(form, R.id.edit, "");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(editor.getString(R.string.user_info_modify_empty_toast), ShadowToast.getTextOfLatestToast());
        AppHost.type(form, R.id.edit, "周明");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        assertEquals("周明", me.name);
        // The editor's result code and Intent are delivered to Settings with receiveResult, after
        // which Settings must show the new name.
        shadowOf(settings).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(AppHost.shownTexts(settings).contains("周明"));

        // The switches are kept for the next time Settings opens.
        CheckBox sound = settings.findViewById(R.id.chk_is_sound_on);
        CheckBox vibrate = settings.findViewById(R.id.chk_is_vibrate_on);
        // The starting states are read, not assumed, so the check holds whatever the defaults are.
        boolean soundOn = sound.isChecked();
        boolean vibrateOn = vibrate.isChecked();
        sound.performClick();
        vibrate.performClick();
        settings.finish();
        // A fresh Settings must show both switches flipped, so each choice was stored and not only
        // held by the view.
        Activity again = AppHost.start(Settings.createIntent(main));
        assertEquals(!soundOn, ((CheckBox) again.findViewById(R.id.chk_is_sound_on)).isChecked());
        assertEquals(!vibrateOn, ((CheckBox) again.findViewById(R.id.chk_is_vibrate_on)).isChecked());

        // Four double taps on the title export the database, into the app's own folder on the card.
        View title = again.findViewById(R.id.title_text);
        // Eight down-up pairs 100 ms apart, each tap lasting 50 ms, make the four double taps.
        for (long t = 0; t < 800; t += 100) {
            title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            title.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // The export must be a tmp file under getExternalFilesDir, and not under the package-named
        // folder at the root of external storage.
        assertTrue(new File(again.getExternalFilesDir(null), "tmp").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cn.jalrovo.gz.yuyan/tmp").exists());

        // Logging out clears the stored login and closes the push channel; Login stays, and so on the next start.
        again.findViewById(R.id.logout).performClick();
        // Confirms the logout dialog with its OK option.
        AppHost.chooseOption(again.getString(R.string.ok));
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the Intent it polls for, because nextStarted is
        // retried until it gives one.
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        // The push channel counts as closed once the broker has no clients left.
        assertTrue(AppHost.runUntil(() -> AppHost.brokerClients().isEmpty(), 10000));
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("userlogout 13900000005 ")));
        // A null from queryAutoLogin means no stored login remains.
        assertNull(LoginAccount.queryAutoLogin(RuntimeEnvironment.getApplication()));
        Activity login = AppHost.start(next[0]);
        // Login stays open after it starts and shows its login button.
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login));
        // AppHost.openLogin must return a screen as well, now that the stored login is gone.
        assertNotNull(AppHost.openLogin());
    }
}
