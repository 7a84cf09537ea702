/*
 * Hosts SelectImagesFragment for picking images, seeded with paths that are already selected.
 * Helper methods turn on capture, the original-size choice and a selection limit through extras
 * before launch. onCreate forwards these to the fragment. Back uses the default handling only when
 * ViewUtil.isContentFragmentReady returns false.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectImagesFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class SelectImages extends MGBaseFragmentActivity {

    /**
     * The selected array is stored as given. If it is null, the extra is still present, with a
     * null value.
     */
    public static Intent newIntent(Context context, String[] selected) {
        return new Intent(context, SelectImages.class)
                .putExtra("selected_paths", selected);
    }

    public static void putCaptureEnabled(Intent intent) {
        intent.putExtra("capture_enabled", true);
    }

    public static void putOriginalEnable(Intent intent) {
        intent.putExtra("original_enable", true);
    }

    /**
     * Always writes 9. There is no count parameter, so every caller gets the same limit, and
     * leaving this call out leaves "max_count" unset.
     */
    public static void putMaxCount(Intent intent) {
        intent.putExtra("max_count", 9);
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
                            SelectImagesFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if(!ViewUtil.isContentFragmentReady(this)){
            super.onBackPressed();
        }
    }
}
