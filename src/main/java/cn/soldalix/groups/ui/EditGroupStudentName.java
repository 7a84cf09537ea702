/*
 * Edits a student name in a group by giving the EditSingleText base a
 * ContactRelationDetailFragment built from the intent extras.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.fragment.ContactRelationDetailFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

public class EditGroupStudentName extends EditSingleText {


    /**
     * Uses the same keys as the nickname editor, with the name under text, plus child_relation_id
     * for the second relation this screen carries.
     */
    public static Intent newIntent(Context context, String relationId, String groupNumber, String contactId,
                                   String name, String type, String childRelationId, String groupType) {
        Intent intent = new Intent(context, EditGroupStudentName.class);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("text", name);
        intent.putExtra("type", type);
        intent.putExtra("child_relation_id", childRelationId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    @Override
    protected final EditSingleTextFragment createFragment(Intent initData) {
        // Each call makes a new fragment from the given intent's extras.
        return ContactRelationDetailFragment.newInstance(initData.getExtras());
    }
}
