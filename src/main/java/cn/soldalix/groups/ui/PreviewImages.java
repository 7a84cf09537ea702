/*
 * Shows ImagePreviewFragment for a set of chosen image paths, together with the original-size
 * options and a selection limit. newIntent turns the path list into an array extra. On first
 * creation, onCreate gives the fragment the extras bundle.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ImagePreviewFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class PreviewImages extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, ArrayList<String> selected,
                                   boolean selectOriginal, boolean originalEnable, int maxCount) {
        Intent intent = new Intent(context, PreviewImages.class);
        // The list is stored as a String[] extra rather than as a list. selected must be non-null
        // because toArray is called on it; an empty list gives a zero-length array.
        intent.putExtra("selected_paths", selected.toArray(new String[selected.size()]));
        intent.putExtra("select_original", selectOriginal);
        intent.putExtra("original_enable", originalEnable);
        intent.putExtra("max_count", maxCount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            ImagePreviewFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
