/*
 * Opens an in-app web page on the test backend with token sending switched on and checks that the
 * load carried tokenId and ClientId headers. It then feeds a link to another host through the
 * page's WebViewClient and checks that this load had no tokenId.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.ViewWebPage;
import server.BackendServer;

/** Job H6 "web page": a page of the app's own server gets the token; a link off it does not. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void theTokenGoesToTheAppsOwnServerOnly() throws Exception {
        BackendServer server = AppHost.startServers();
        server.accounts.add("13800000261", "secret-261", "周老师");
        AppHost.login("13800000261", "secret-261");
        Context app = RuntimeEnvironment.getApplication();

        String page = server.getUrl() + "/rest/group/report/unActive?userId=1";
        Activity screen = AppHost.start(ViewWebPage.withTakeToken(ViewWebPage.createIntent(app, "活跃度", page)));
        // The layout holds a com.tencent.smtt.sdk.WebView; getView() returns the platform WebView
        // whose shadow records loaded URLs and headers.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) screen.findViewById(R.id.webview)).getView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        assertNotNull(shadow.getLastAdditionalHttpHeaders().get("tokenId"));
        assertNotNull(shadow.getLastAdditionalHttpHeaders().get("ClientId"));

        String other = "http://localhost:9/help.html";
        // Acts as the user following a link; the client itself loads the URL, which then becomes
        // the last loaded one.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, other);
        assertEquals(other, shadow.getLastLoadedUrl());
        // The header map of this latest load lacks the key entirely, not just its value.
        assertFalse(shadow.getLastAdditionalHttpHeaders().containsKey("tokenId"));
    }
}
