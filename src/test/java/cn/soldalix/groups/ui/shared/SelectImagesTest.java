/*
 * Picks images through a fake media store registered as the content provider under the authority
 * media. Three pictures in two albums are served from a shared static cursor. The test picks two
 * pictures in the all-pictures grid and one in the Screenshots album, ticks the original option in
 * the preview, and confirms there. A second run ticks the original in the preview but leaves it by
 * the back button, confirms from the grid, and still gets the original flag.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.SelectImages;

/** Job H1 "pick images": the media store's pictures in two albums, the preview and the original option; the paths go back. */
@RunWith(RobolectricTestRunner.class)
public class SelectImagesTest {

    /** The phone's media store: the pictures in the albums, newest first. */
    public static final class MediaStore extends ContentProvider {
        /**
         * The cursor is static so the test can add rows before the provider is built, and the
         * provider reads them on each query. Rows are served in the order they were added.
         */
        public static final MatrixCursor pictures = new MatrixCursor(new String[] {"_data", "bucket_id", "bucket_display_name"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query gets a new cursor copied from the shared one, so the caller can move or
            // close its cursor without affecting the rows. Projection, selection and sort order
            // are ignored.
            MatrixCursor copy = new MatrixCursor(pictures.getColumnNames());
            for (pictures.moveToFirst(); !pictures.isAfterLast(); pictures.moveToNext()) {
                // Column order is _data as a string, bucket_id as a long and bucket_display_name
                // as a string.
                copy.addRow(new Object[] {pictures.getString(0), pictures.getLong(1), pictures.getString(2)});
            }
            return copy;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picturesArePickedFromTwoAlbumsThroughThePreview() throws Exception {
        AppHost.startServers().accounts.add("13800000321", "secret-321", "周老师");
        AppHost.login("13800000321", "secret-321");
        AppHost.mountStorage();
        File beach = AppHost.picture("beach.jpg", 0x3399ff);
        File park = AppHost.picture("park.jpg", 0x33aa33);
        File screen = AppHost.picture("screen.jpg", 0x999999);
        MediaStore.pictures.addRow(new Object[] {beach.getPath(), 1L, "Camera"});
        MediaStore.pictures.addRow(new Object[] {park.getPath(), 1L, "Camera"});
        MediaStore.pictures.addRow(new Object[] {screen.getPath(), 2L, "Screenshots"});
        // create("media") registers the provider under the authority media, and it must be built
        // after the rows above are in the cursor.
        Robolectric.buildContentProvider(MediaStore.class).create("media");
        Context app = RuntimeEnvironment.getApplication();

        Intent pick = SelectImages.newIntent(app, null);
        SelectImages.putCaptureEnabled(pick);
        SelectImages.putOriginalEnable(pick);
        SelectImages.putMaxCount(pick);
        Activity select = AppHost.start(pick);
        AdapterView<?> grid = select.findViewById(R.id.grid);
        // With capture enabled the grid has one cell more than the three pictures. Taps at
        // positions 1 and 2 give beach and park, as the result below shows, so the extra cell is
        // at 0.
        assertTrue(AppHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4, 10000));
        tap(grid, 1);
        tap(grid, 2);

        select.findViewById(R.id.switch_category).performClick();
        ListView albums = select.findViewById(R.id.category_list);
        assertTrue(AppHost.rowTexts(albums).containsAll(java.util.List.of("Camera", "Screenshots")));
        assertTrue(AppHost.runUntil(() -> AppHost.tap(albums, "Screenshots"), 10000));
        // In the Screenshots album the grid has a single cell and no extra one, so the tap at 0
        // picks screen.
        assertEquals(1, grid.getAdapter().getCount());
        tap(grid, 0);

        select.findViewById(R.id.previews).performClick();
        Activity preview = AppHost.startForResult(select);
        preview.findViewById(R.id.select_original).performClick();
        preview.findViewById(R.id.title_right_btn).performClick();
        assertTrue(preview.isFinishing());
        AppHost.returnResult(select, preview);
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        // The paths come back in the order they were picked, across both albums.
        assertArrayEquals(new String[] {beach.getPath(), park.getPath(), screen.getPath()}, result.getStringArrayExtra("selected_paths"));
        // The original option ticked in the preview is reported under select_original.
        assertTrue(result.getBooleanExtra("select_original", false));

        // The original is ticked in the preview, which is left by its back button; the grid's ok returns it.
        Activity again = AppHost.start(pick);
        AdapterView<?> cells = again.findViewById(R.id.grid);
        assertTrue(AppHost.runUntil(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 4, 10000));
        tap(cells, 1);
        again.findViewById(R.id.previews).performClick();
        Activity back = AppHost.startForResult(again);
        back.findViewById(R.id.select_original).performClick();
        back.findViewById(R.id.title_left_img_btn).performClick();
        AppHost.returnResult(again, back);
        // Because the preview was left by its back button, nothing was confirmed there; the grid's
        // own title button returns the result, and the original must still be set.
        again.findViewById(R.id.title_right_btn).performClick();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("select_original", false));
    }

    /** Taps the grid's cell at the position. */
    private static void tap(AdapterView<?> grid, int position) {
        ((AdapterView) grid).performItemClick(((android.widget.Adapter) grid.getAdapter()).getView(position, null, grid), position, position);
    }
}
