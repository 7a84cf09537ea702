/*
 * Shows one web page in a com.tencent.smtt WebView with a title bar, a progress indicator and a
 * menu to copy the url or open it in another app. onCreate reads page_url, page_title and
 * take_token, and onViewCreated binds the views and installs the two clients. onActivityCreated
 * needs both: it configures settings and cache, builds the request headers and loads the page.
 * Every later navigation goes through shouldOverrideUrlLoading into loadUrl, so headersFor decides
 * per url whether tokenId is sent. onDestroyView destroys the WebView and drops the menu and
 * headers.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ItemClickDispatcher;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.PopupHelper;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

/**
 * 显示网页
 *
 */
public final class WebPageFragment extends BaseFragment implements View.OnClickListener,
        OptionsDialog.OnItemSelectedListener, ItemClickDispatcher.ItemSelectListener {
    /**
     * 页面地址
     */
    private String pageUrl;

    private String pageTitle;
    private TextView titleView;
    private WebView webView;
    private ProgressBar progressBar;

    private OptionsDialog optionMenu;
    private ImageButton moreButton;
    private HashMap<String, String> headers;
    private boolean takeToken;
    private ItemClickDispatcher bottomSheet;
    private PopupHelper dialog;

    public static WebPageFragment newInstance(Bundle bundle) {
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_page, container, false);
    }


    /**
     * Every load, the first one and each followed link, passes through here, so the header rule in
     * headersFor applies to each of them.
     */
    private void loadUrl(String url) {
        webView.loadUrl(url, headersFor(url));
    }

    /**
     * Returns the stored map itself when there is no token or the url counts as the page's origin;
     * otherwise it returns a copy without tokenId, so the stored map keeps the token for later
     * loads.
     */
    private HashMap<String, String> headersFor(String url) {
        // headers is null until onActivityCreated, and then null is returned as is.
        if (headers == null || !headers.containsKey("tokenId") || isPageOrigin(url)) {
            return headers;
        }
        HashMap<String, String> result = new HashMap<String, String>(headers);
        result.remove("tokenId");
        return result;
    }

    /**
     * A url counts as the page's origin when it equals pageUrl exactly, or has the same host
     * ignoring case and either uses https or the page's own scheme. Page on http and target on
     * https with the same host gives true; page on https and target on http gives false, so the
     * token is stripped.
     */
    private boolean isPageOrigin(String url) {
        if (url == null || pageUrl == null) {
            return false;
        }
        if (url.equals(pageUrl)) {
            return true;
        }
        Uri target = Uri.parse(url);
        Uri page = Uri.parse(pageUrl);
        // A pageUrl without a host, such as a bare path, matches only its exact string.
        String host = page.getHost();
        if (host == null || !host.equalsIgnoreCase(target.getHost())) {
            return false;
        }
        String scheme = target.getScheme();
        return "https".equalsIgnoreCase(scheme)
                || (scheme != null && scheme.equalsIgnoreCase(page.getScheme()));
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        // Only items from this fragment's own menu are handled; codes 1 and 2 match the items
        // added in onClick.
        if (dialog == this.optionMenu) {
            switch (item.getCode()) {
                case 1:
                    // 复制链接
                    Utility.copyToClipboard(getActivity(), pageUrl);
                    break;
                case 2:
                    // 在浏览器中打开
                    if (!pageUrl.startsWith("http://") && !pageUrl.startsWith("https://")) {
                        pageUrl = "http://" + pageUrl;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(pageUrl));
                    // Exceptions from startActivity, such as no app to handle the view intent, are
                    // printed and the screen stays as it is.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(ItemClickDispatcher.Choice choice, Object dataKey) {
        int mode = choice.getValue();
        // The popup is closed before the action runs; the codes mean the same as in the menu path
        // above.
        if (this.dialog != null && this.dialog.isPopupShowing()) {
            this.dialog.dismissPopup();
        }
        switch (mode) {
            case 1:
                // 复制链接
                Utility.copyToClipboard(getActivity(), pageUrl);
                break;
            case 2:
                // 在浏览器中打开
                if (!pageUrl.startsWith("http://") && !pageUrl.startsWith("https://")) {
                    pageUrl = "http://" + pageUrl;
                }
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(pageUrl));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        //设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        //设置支持缩放

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        // Holds the disable_cache argument: true switches to LOAD_NO_CACHE, false turns on the app
        // cache.
        boolean cache = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean disableLongClick = bundle.getBoolean("disable_long_click", false);
            if (disableLongClick) {
                webView.setLongClickable(false);
            }
            cache = bundle.getBoolean("disable_cache", false);
        }
        if (cache) {
            webSettings.setCacheMode((WebSettings.LOAD_NO_CACHE));
        } else {
            // 1024 * 1024 * 4 = 4,194,304 bytes, kept in the app-private directory named cache.
            webSettings.setAppCacheMaxSize(1024 * 1024 * 4);// 设置缓冲大小，4M
            webSettings.setAppCachePath(getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE)
                    .getPath());
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        try {
            // Hardware acceleration is requested on API 11 and above; any failure is only logged,
            // so the page still loads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            Logger.error("WebPageFragment", "setFlags error", e);
        }

        // Rebuilt on each onActivityCreated; capacity 2 fits ClientId and the optional tokenId.
        headers = new HashMap<String, String>(2);
        headers.put("ClientId", MGApp.getUserAgent());


        // tokenId is added only when take_token was set and the user has a non-blank token;
        // headersFor later strips it for other origins.
        if (takeToken) {
            String token = UserInfo.getInstance().getToken();
            if (!StringUtils.isBlank(token)) {
                headers.put("tokenId", token);
            }
        }

        loadUrl(pageUrl);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                popOrFinish();
                break;
            case R.id.title_right_img_btn:
                // The dialog is created once and reused; on reuse recycleItems runs before the two
                // items are added again.
                if (optionMenu == null) {
                    optionMenu = new OptionsDialog(getActivity());
                    optionMenu.setListener(this);
                } else {
                    optionMenu.recycleItems();
                }

                optionMenu.addItem(2, getString(R.string.open_in_other_browser));
                optionMenu.addItem(1, getString(R.string.copy_url));
                optionMenu.show();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pageUrl = args.getString("page_url");
            pageTitle = args.getString("page_title");
            takeToken = args.getBoolean("take_token", false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The WebView is hidden before it is destroyed, and optionMenu is set to null so the next
        // onClick builds a new one.
        if (bottomSheet != null) {
            bottomSheet.clear();
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.destroy();
        }
        if (optionMenu != null) {
            optionMenu.dismiss();
            optionMenu.recycleItems();
            optionMenu = null;
        }
        if (headers != null)
            headers.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);
        titleView = (TextView) view.findViewById(R.id.title_text);
        progressBar = (ProgressBar) view.findViewById(R.id.title_right_btn);
        webView = (WebView) view.findViewById(R.id.webview);
        //管理器条状样式只显示滚动条不显示空白
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        //设置web视图客户端
        webView.setWebViewClient(new PageViewClient());
        //设置web支持网页宿主
        webView.setWebChromeClient(new TitleChromeClient());
        moreButton = ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);

        if (pageTitle != null) {
            titleView.setText(pageTitle);
        }
    }

    private final class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // A page_title from the arguments takes precedence; the page's own title is shown only
            // when none was given.
            if (titleView != null
                    && StringUtils.isBlank(pageTitle)) {
                titleView.setText(title);
            }
        }
    }

    private final class PageViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (moreButton != null) {
                moreButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // 如果url不是以file开头时，显示加载进度
            if (!url.startsWith("file://")) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (moreButton != null) {
                    moreButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (moreButton != null) {
                moreButton.setVisibility(View.VISIBLE);
            }
            // After an error the view is replaced with a blank page.
            view.loadUrl("about:blank");
        }

        //            当WebView得url变化的时候回调 加载新页面
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the url here keeps the WebView from loading it itself,
            // so the header rule also holds for followed links.
            loadUrl(url);
            return true;
        }
    }
}
