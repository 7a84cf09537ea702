/*
 * Single-text edit screen built on EditSingleText that shows ApplyJoinClassFragment.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinClassFragment;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

public class AttendanceRemark extends EditSingleText {
  @Override
  protected final EditSingleTextFragment createFragment(Intent intent) {
    return ApplyJoinClassFragment.newInstance(intent.getExtras());
  }

  /**
   * Adds no extras, so getExtras() in createFragment returns null for Intents made here.
   */
  public static Intent createIntent(Context context) {
    return new Intent(context, AttendanceRemark.class);
  }
}
