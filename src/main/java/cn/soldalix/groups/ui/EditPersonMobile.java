/*
 * Shows ModifyMobileFragment with a contact id and the current number, both passed through from
 * newIntent as fragment arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ModifyMobileFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * Activity 页面入口类
 */
public class EditPersonMobile extends MGBaseFragmentActivity {
    /**
     * The number goes under the text key, not a number-specific one, so a reader must look it up
     * under text.
     */
    public static Intent newIntent(final Context context,String contactId,String number) {
        Intent intent = new Intent(context, EditPersonMobile.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("text",number);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adding only on a fresh start prevents a second fragment after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    ModifyMobileFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
