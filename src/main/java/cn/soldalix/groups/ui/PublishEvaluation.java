/*
 * Launches EncourageSelectFragment with group details, a message type and a list of group members.
 * The member list travels as a JSON string built by the shared Gson instance. On first creation,
 * onCreate forwards every extra to the fragment. Back is passed on only when the content fragment
 * check returns false.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.EncourageSelectFragment;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class PublishEvaluation extends MGBaseFragmentActivity {

    /**
     * The parameter order is groupId, groupName, groupNumber, which differs from PublishApproval's
     * launcher. Since all are Strings, callers must match this order.
     */
    public static Intent newIntent(Context context, String groupId, String
            groupName, String groupNumber, String messageType,
                                   ArrayList<GroupMember> list) {
        Intent intent = new Intent(context, PublishEvaluation.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        // The members are serialized to JSON under the "text" key rather than stored as Parcelable
        // extras. A null list becomes the string "null" through Gson.
        intent.putExtra("text", GsonProvider.getGson().toJson(list));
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
                            EncourageSelectFragment.newInstance(intent.getExtras()))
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
