/*
 * Screen that hosts CampusSelectFragment and is configured entirely by Intent extras. createIntent
 * sets group_id, and the put helpers add submit_enable, group_number and title to that same
 * Intent.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.ui.joinclass.CampusSelectFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class SelectCampus extends MGBaseFragmentActivity {
  public static Intent createIntent(Context context, String groupId) {
    Intent intent = new Intent(context, SelectCampus.class);
    intent.putExtra("group_id", groupId);
    return intent;
  }

  /**
   * These helpers edit the Intent in place, so they only take effect if called before that Intent
   * starts this activity. Without putSubmitEnabled, the submit_enable key is simply absent.
   */
  public static void putSubmitEnabled(Intent intent) {
    intent.putExtra("submit_enable", true);
  }

  public static void putGroupNumber(Intent intent, String groupNumber) {
    intent.putExtra("group_number", groupNumber);
  }

  public static void putTitle(Intent intent, String title) {
    intent.putExtra("title", title);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    Intent intent = getIntent();
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, CampusSelectFragment.newInstance(intent.getExtras())).commit();
    }
  }

}
