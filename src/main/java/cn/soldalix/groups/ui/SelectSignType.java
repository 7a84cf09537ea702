/*
 * Opens SignTypeFragment in the content frame. createIntent turns a single current sign into a
 * one-item preselection list and adds the category name and group number. onCreate forwards the
 * extras on first creation.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SignTypeFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class SelectSignType extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String groupNumber,String sign, String category_name) {
        Intent localIntent = new Intent(context, SelectSignType.class);
        // When StringUtils.isBlank(sign) is true, no selected_ids_in is added. Otherwise a sign
        // such as "a" becomes the one-item list ["a"], the same ArrayList<String> shape that
        // SelectNoticeGroup and SelectSymptom store under that key.
        if(!StringUtils.isBlank(sign)) {
            ArrayList<String> selected = new ArrayList<String>();
            selected.add(sign);
            localIntent.putExtra("selected_ids_in", selected);
        }
        localIntent.putExtra("category_name", category_name);
        localIntent.putExtra("group_number", groupNumber);
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // The whole extras bundle, including any selection, is handed to
        // SignTypeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SignTypeFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
