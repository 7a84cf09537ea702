/*
 * Checks that the section index bar scrolls a list to a touched letter's header row.
 * SectionIndexBuilder inserts one header per first letter into the rows, and the list shows them.
 * SectionIndexerView then maps a touch to a letter, tells the listener, and selects that header's
 * position.
 */
package cn.soldalix.groups.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.rallatra.android.framework.ui.indexer.SectionIndex;
import cn.rallatra.android.framework.ui.section.SectionIndexBuilder;
import cn.rallatra.android.framework.ui.view.IndexBar;

/**
 * Runs on the plain android.app.Application rather than the manifest's application class, so none
 * of the app's start-up code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionIndexerViewTest {

    @Test
    public void touchingALetterScrollsToItsSectionAndShowsIt() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> rows = new ArrayList<Object>(Arrays.asList("Anna", "Bill", "Bob", "Carl"));
        // Groups rows by the first letter of each name and inserts the letter itself as a header
        // row, changing the list in place.
        SectionIndex index = SectionIndexBuilder.build(rows, item -> (String) item,
                sortKey -> sortKey.substring(0, 1), (key, title) -> title, false);
        // Trace: Anna gives A, Bill and Bob share B, and Carl gives C, so three headers join four
        // names in seven rows.
        assertEquals(Arrays.asList("A", "Anna", "B", "Bill", "Bob", "C", "Carl"), rows);

        final int[] selected = {-1};
        // Records the requested position instead of scrolling, so the test can read where the view
        // jumped.
        ListView listView = new ListView(context) {
            @Override
            public void setSelection(int position) {
                selected[0] = position;
            }
        };
        listView.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, rows));
        final StringBuilder touched = new StringBuilder();
        SectionIndexerView view = new SectionIndexerView(context);
        view.attachTo(index, listView);
        view.setSectionListener(new IndexBar.OnSectionTouchListener() {
            @Override
            public void onSectionTouched(char section) {
                touched.append(section);
            }

            @Override
            public void onTouchUp() {
                touched.append('^');
            }
        });
        // 29 index letters on 290 px: 'B', the fourth, covers y 30 to 39.
        view.layout(0, 0, 20, 290);
        // Down and then up at y 35, inside B's band, should report B followed by the '^' that
        // onTouchUp appends.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 35, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 35, 0));

        assertEquals("B^", touched.toString());
        // Position 2 is the B header in the seven rows: A is at 0, Anna at 1 and B at 2.
        assertEquals(2, selected[0]);
    }
}
