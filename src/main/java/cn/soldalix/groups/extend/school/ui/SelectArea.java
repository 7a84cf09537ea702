/*
 * Screen that picks one of three area fragments from the "type" extra and gives it all extras,
 * including area_id and area_name.
 */
package cn.soldalix.groups.extend.school.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.ui.joinclass.AreaListFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.AreaSelectFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.DistrictListFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.jalrovo.gz.yuyan.R;

public class SelectArea extends MGBaseFragmentActivity {
  public static Intent createIntent(Context context, String type, String areaId, String areaName) {
    Intent intent = new Intent(context, SelectArea.class);
    // A blank area id is left out rather than stored, while area_name is always written, even when
    // it is null.
    if (!StringUtils.isBlank(areaId)) {
      intent.putExtra("area_id", areaId);
    }
    intent.putExtra("area_name", areaName);
    intent.putExtra("type", type);
    return intent;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_frame);
    Intent intent = getIntent();
    String type = intent.getStringExtra("type");
    if (savedInstanceState == null) {
      // Example: type "1" opens DistrictListFragment, "2" opens AreaSelectFragment, and anything
      // else, null included, falls through to AreaListFragment. The literal-first equals calls
      // never throw on a null type.
      getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
          "1".equals(type) ? DistrictListFragment.newInstance(intent.getExtras()) :
              "2".equals(type) ? AreaSelectFragment.newInstance(intent.getExtras()) :
                  AreaListFragment.newInstance(intent.getExtras())).commit();
    }
  }
}
