/*
 * Screen that opens JoinClassFragment for a chosen school, handing it every Intent extra
 * unchanged.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.model.SchoolList;
import cn.soldalix.groups.extend.school.ui.joinclass.JoinClassFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class AddClassInSchool extends MGBaseFragmentActivity {

  public static Intent createIntent(Context context, SchoolList.School school) {
    Intent intent = new Intent(context, AddClassInSchool.class);
    // The school travels as its JSON string under "text". school must be non-null, and if its
    // toJson fails the extra holds null.
    intent.putExtra("text", school.toJson());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    Intent intent = getIntent();
    // Skipped on recreation so the restored fragment is not duplicated.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, JoinClassFragment.newInstance(intent.getExtras())).commit();
    }
  }
}
