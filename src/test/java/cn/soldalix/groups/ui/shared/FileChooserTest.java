/*
 * Checks FileChooser over a mounted external storage that holds two folders, a subfolder and one
 * file. In mode 1, tapping a folder opens it and tapping a file finishes the chooser with that
 * file's path. In mode 2 the chooser is given a file name and length, and the title button returns
 * the folder on screen. Navigating into 2024 and back through the return row leaves the chooser in
 * Documents.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.FileChooser;

/** Job H4 "choose a file or a folder": a file picked in a folder; mode 2 saves into the folder on screen. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Test
    public void aFileIsPickedAndAFolderChosenToSaveIn() throws Exception {
        AppHost.startServers().accounts.add("13800000251", "secret-251", "周老师");
        AppHost.login("13800000251", "secret-251");
        AppHost.mountStorage();
        File root = Environment.getExternalStorageDirectory();
        File documents = new File(root, "Documents");
        new File(documents, "2024").mkdirs();
        new File(root, "Download").mkdirs();
        // The file's three bytes only make it exist on disk; only its name and path are checked.
        Files.write(new File(documents, "report.pdf").toPath(), new byte[] {1, 2, 3});
        Context app = RuntimeEnvironment.getApplication();

        Activity chooser = AppHost.start(new Intent(app, FileChooser.class).putExtra("mode", 1));
        ListView list = chooser.findViewById(R.id.list);
        // The listing is asserted without a wait, so the chooser must fill the list while it
        // starts.
        assertTrue(AppHost.rowTexts(list).containsAll(List.of("Documents", "Download")));
        assertTrue(AppHost.tap(list, "Documents"));
        assertTrue(AppHost.rowTexts(list).containsAll(List.of("2024", "report.pdf")));
        assertTrue(AppHost.tap(list, "report.pdf"));
        assertTrue(chooser.isFinishing());
        // The result carries the full path of the picked file under file_path.
        assertEquals(new File(documents, "report.pdf").getPath(), shadowOf(chooser).getResultIntent().getStringExtra("file_path"));

        Activity folder = AppHost.start(new Intent(app, FileChooser.class).putExtra("mode", 2)
                .putExtra("file_name", "plan.doc").putExtra("file_length", 1024L));
        ListView folders = folder.findViewById(R.id.list);
        assertTrue(AppHost.tap(folders, "Documents"));
        assertTrue(AppHost.tap(folders, "2024"));
        // The return row is labelled with the current folder's name through R.string.file_return.
        // Tapping it goes up one level, and the report.pdf row then proves the chooser is back in
        // Documents.
        assertTrue(AppHost.tap(folders, folder.getString(R.string.file_return, "2024")));
        assertTrue(AppHost.rowTexts(folders).contains("report.pdf"));
        folder.findViewById(R.id.title_right_btn).performClick();
        assertTrue(folder.isFinishing());
        // The returned path is the folder the chooser was left in, not the file name passed in.
        assertEquals(documents.getPath(), shadowOf(folder).getResultIntent().getStringExtra("file_path"));
    }
}
