/*
 * Screen that reads the join_type extra, shows either ApplyJoinFragment or CreateClassFragment,
 * and passes that fragment all extras. The three createIntent overloads decide which one appears.
 * The first leaves join_type unset, so it reaches the join screen. The other two write join_type 0
 * and group_type "2", so they reach the create screen.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CreateClassFragment;
import cn.jalrovo.gz.yuyan.R;

public class ApplyJoinClass extends MGBaseFragmentActivity {
  public static Intent createIntent(Context context, String groupNumber, String name, String type) {
    Intent intent = new Intent(context, ApplyJoinClass.class);
    intent.putExtra("group_number", groupNumber);
    intent.putExtra("group_name", name);
    intent.putExtra("group_type", type);
    return intent;
  }

  /**
   * campusId, schoolType and year are left out entirely when StringUtils.isBlank reports them
   * blank, so the fragment finds those keys absent. Example: with non-blank campusId, schoolType
   * and year, the Intent carries seven extras: group_name, school_id, campusId, schoolType, year,
   * join_type 0 and group_type "2".
   */
  public static Intent createIntent(Context context, String schoolName, String schoolId, String campusId, String schoolType, String year) {
    Intent intent = new Intent(context, ApplyJoinClass.class);
    intent.putExtra("group_name", schoolName);
    intent.putExtra("school_id", schoolId);
    if (!StringUtils.isBlank(campusId)) {
      intent.putExtra("campusId", campusId);
    }
    if (!StringUtils.isBlank(schoolType)) {
      intent.putExtra("schoolType", schoolType);
    }
    if (!StringUtils.isBlank(year))
      intent.putExtra("year", year);
    intent.putExtra("join_type", 0);
    intent.putExtra("group_type", "2");
    return intent;
  }


  /**
   * Leads to the same create screen as the overload above, but carries only the school name and an
   * optional avatar, with no school id.
   */
  public static Intent createIntent(Context context, String schoolName, String avatar) {
    Intent intent = new Intent(context, ApplyJoinClass.class);
    intent.putExtra("group_name", schoolName);
    intent.putExtra("join_type", 0);
    intent.putExtra("group_type", "2");
    if (!StringUtils.isBlank(avatar)) {
      intent.putExtra("avatar", avatar);
    }

    return intent;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);

    Intent intent = getIntent();
    // join type 1 (the default) applies to join; any other value opens the create screen
    int type = intent.getIntExtra("join_type", 1);
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, 1 == type ? ApplyJoinFragment.newInstance(intent.getExtras()) :
          CreateClassFragment.newInstance(intent.getExtras())).commit();
    }

    }
}
