/*
 * Hosts a single fragment for editing a client contact field. The static builder packs four
 * identifiers into an intent, and onCreate hands those extras unchanged to the fragment it places
 * in the content frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CrmEditClientContactInfoFieldFragment;
import cn.jalrovo.gz.yuyan.R;

public class CRMEditClientContactInfoField extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupNumber, String relationId,String metaDataId,int type){
         return new Intent(context, CRMEditClientContactInfoField.class)
                 .putExtra("group_number", groupNumber)
                 .putExtra("relation_id", relationId)
                 .putExtra("meta_data_id", metaDataId)
                 .putExtra("type", type);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the earlier one, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    CrmEditClientContactInfoFieldFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
