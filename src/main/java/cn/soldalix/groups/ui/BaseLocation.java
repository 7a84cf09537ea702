/*
 * Screen that hosts LocationFragment. The two newIntent overloads decide whether the fragment gets
 * a preset position, and onCreate forwards all extras to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.LocationFragment;
import cn.jalrovo.gz.yuyan.R;

public class BaseLocation extends MGBaseFragmentActivity {

    /**
     * Sets no extras, so "need_locate" is absent rather than false. How the fragment treats a
     * missing key is up to it.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BaseLocation.class);
        return intent;
    }

    /**
     * The parameters come longitude first, then latitude, so callers must pass them in that order.
     * need_locate is always set to false here.
     */
    public static Intent newIntent(Context context, double longitude, double latitude, String address) {
        Intent intent = new Intent(context, BaseLocation.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("address", address);
        intent.putExtra("need_locate", false);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Adds the fragment only on first creation, so it is not duplicated after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    LocationFragment.newInstance(getIntent().getExtras())).commit();
        }

    }
}
