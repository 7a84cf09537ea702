/*
 * Edits a group nickname by giving the EditSingleText base a ContactRelationFragment, whose
 * arguments are the extras newIntent packs.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.fragment.ContactRelationFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

public class EditGroupNickName extends EditSingleText {


    /**
     * The current name is stored under the text key and the type as a String. The group number,
     * relation, contact and group type keep their own keys.
     */
    public static Intent newIntent(Context context, String relationId, String groupNumber, String contactId,
                                   String name, String type,String groupType) {
        Intent intent = new Intent(context, EditGroupNickName.class);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("text", name);
        intent.putExtra("type", type);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    @Override
    protected final EditSingleTextFragment createFragment(Intent initData) {
        return ContactRelationFragment.newInstance(initData.getExtras());
    }
}
