/*
 * Screen that shows ClassInfoFragment for a group, receiving the group as JSON in the "text"
 * extra.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.ui.joinclass.ClassInfoFragment;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class ClassInfo extends MGBaseFragmentActivity {

  public static Intent createIntent(Context context, GroupInfo2 info) {
    Intent intent = new Intent(context, ClassInfo.class);
    // A null info gives an Intent with no extras, so getExtras() is null and
    // ClassInfoFragment.newInstance receives null.
    if (info != null)
      intent.putExtra("text", info.toJson());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    Intent intent = getIntent();
    // Guarded so that recreation reuses the restored fragment.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, ClassInfoFragment.newInstance(intent.getExtras())).commit();
    }
  }
}
