/*
 * Checks BaseLocation in two uses. Picking: the location and address come from system properties
 * set before the screen starts, the test waits for the loading layout to hide, and the title
 * button returns latitude, longitude and address. Showing: a point and address passed to the other
 * newIntent overload are displayed, and the confirm button is hidden.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.BaseLocation;

/** Job H7 "location": the device is located and the address confirmed; a given point is shown. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void theLocatedPlaceIsReturnedAndAGivenOneShown() throws Exception {
        AppHost.startServers().accounts.add("13800000271", "secret-271", "周老师");
        AppHost.login("13800000271", "secret-271");
        // These properties are set before the screen starts, and the returned extras must match
        // them.
        System.setProperty("location.latitude", "23.1291");
        System.setProperty("location.longitude", "113.2644");
        System.setProperty("location.address", "广州市越秀区");
        Context app = RuntimeEnvironment.getApplication();

        Activity locate = AppHost.start(BaseLocation.newIntent(app));
        // The address is checked only after the loading layout is GONE.
        assertTrue(AppHost.runUntil(() -> locate.findViewById(R.id.layout_location_loading).getVisibility() == View.GONE, 10000));
        assertTrue(AppHost.shownTexts(locate).contains("广州市越秀区"));
        locate.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(locate.isFinishing());
        Intent result = shadowOf(locate).getResultIntent();
        // A 1e-9 tolerance on the doubles accepts only rounding differences from the values set
        // above.
        assertEquals(23.1291, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(113.2644, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("广州市越秀区", result.getStringExtra("address"));

        Activity show = AppHost.start(BaseLocation.newIntent(app, 116.3975, 39.9087, "北京市天安门"));
        assertTrue(AppHost.shownTexts(show).contains("北京市天安门"));
        // With a given point there is nothing to confirm, so the title button must be GONE.
        assertEquals(View.GONE, show.findViewById(R.id.title_right_img_btn).getVisibility());
    }
}
