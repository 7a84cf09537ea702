/*
 * Screen that hosts CRMClientContactInfoFragment and forwards all intent extras to it. The two
 * newIntent overloads differ only in whether "relation_id" and "json_string" are present.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CRMClientContactInfoFragment;
import cn.jalrovo.gz.yuyan.R;

public class CRMClientContactInfo extends MGBaseFragmentActivity {

    /**
     * Puts only "group_number", so the fragment finds no "relation_id" or "json_string" key.
     */
    public static Intent newIntent(Context context, String goupNumber) {

        Intent intent = new Intent(context, CRMClientContactInfo.class);
        intent.putExtra("group_number", goupNumber);

        return intent;
    }

    /**
     * @param context context
     * @param goupNumber 群号
     */
    public static Intent newIntent(Context context, String goupNumber, String relationId, String jsonString) {

        Intent intent = new Intent(context, CRMClientContactInfo.class);
        intent.putExtra("group_number", goupNumber);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("json_string", jsonString);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Adds the fragment only on first creation. After recreation it is restored instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CRMClientContactInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
