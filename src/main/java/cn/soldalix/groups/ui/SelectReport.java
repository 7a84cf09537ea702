/*
 * Opens the report screen. createIntent stores a message id and a type string, and onCreate places
 * ReportFragment in the content frame with those extras on first creation only.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ReportFragment;
import cn.jalrovo.gz.yuyan.R;

public class SelectReport extends MGBaseFragmentActivity {


    public static Intent createIntent(Context context, String msgId, String type) {
        Intent intent = new Intent(context, SelectReport.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Guarded so a recreated activity keeps its restored fragment instead of adding a
        // duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,ReportFragment.newInstance(getIntent().getExtras())).commit();
        }

    }

}
