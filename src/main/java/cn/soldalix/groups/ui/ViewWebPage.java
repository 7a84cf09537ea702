package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 显示WebPage的actviity
 *
 */
public class ViewWebPage extends MGBaseFragmentActivity {

    /**
     * create ViewWebPage Intent
     *
     * @param context context
     * @param pageTitle web page title, maybe null
     * @param url url
     * @return 显示WebPage的Intent
     */
    public static Intent createIntent(Context context, String pageTitle, String url) {
        Intent intent = new Intent(context, ViewWebPage.class);
        // pageTitle may be null; both values are forwarded to WebPageFragment.
        intent.putExtra("page_title", pageTitle);
        intent.putExtra("page_url", url);
        return intent;
    }

    /**
     * with disable cache
     *
     * @param intent intent
     * @return intent with disable  cache
     */
    public static Intent withDisableCache(Intent intent) {
        return intent.putExtra("disable_cache", true);
    }

    /**
     * @param intent intent
     * @return intent with take token flag
     */
    public static Intent withTakeToken(Intent intent){
    	return intent.putExtra("take_token", true);
    }

    /**
     * Both methods are final, so a subclass cannot relax the login requirement for web pages.
     */
    @Override
    protected final boolean shouldCheckLogin() {
        return true;
    }

    @Override
    protected final boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, WebPageFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
