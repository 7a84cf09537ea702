/*
 * Screen that hosts AddClassSearchFragment in the content_frame container and takes no input from
 * its Intent.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.ui.joinclass.AddClassSearchFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class AddClass extends MGBaseFragmentActivity {
  public static Intent createIntent(Context context) {
    return new Intent(context, AddClass.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    getIntent();
    // Adding the fragment only on a fresh start stops a recreated activity from stacking a second
    // fragment over the one the FragmentManager restores.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, AddClassSearchFragment.newInstance()).commit();
    }
  }
}
