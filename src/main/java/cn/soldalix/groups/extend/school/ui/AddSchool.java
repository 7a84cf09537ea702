/*
 * Screen that opens AddSchoolFragment, passing it an optional area as JSON and a group name
 * through Intent extras.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.model.RegionList;
import cn.soldalix.groups.extend.school.ui.joinclass.AddSchoolFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class AddSchool extends MGBaseFragmentActivity {

  public static Intent createIntent(Context context, RegionList.Area area, String groupName) {
    Intent intent = new Intent(context, AddSchool.class);
    // With a null area no "text" extra is written at all, so the fragment finds that key absent
    // rather than empty.
    if (area != null)
      intent.putExtra("text", area.toJson());
    // Written even when groupName is null.
    intent.putExtra("group_name", groupName);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    // Only on first creation; after recreation the restored fragment is kept.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, AddSchoolFragment.newInstance(getIntent().getExtras())).commit();
    }
  }
}
