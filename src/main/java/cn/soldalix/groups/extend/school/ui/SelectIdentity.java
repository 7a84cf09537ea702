/*
 * Screen that hosts IdentitySelectFragment, passing along the single "type" extra set by
 * createIntent.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.ui.joinclass.IdentitySelectFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class SelectIdentity extends MGBaseFragmentActivity {

  public static Intent createIntent(Context context, String type ) {
    Intent intent = new Intent(context, SelectIdentity.class);
    // Stored as given, null included; the fragment gets it back through the extras Bundle.
    intent.putExtra("type", type);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    Intent intent = getIntent();
    // Only on first creation, so a restored activity keeps its single fragment.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame, IdentitySelectFragment.newInstance(intent.getExtras())).commit();
    }
  }
}
