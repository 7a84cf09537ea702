/*
 * Splash screen that opens the main screen or login after a 1.5 second delay, plus the user guide
 * when its stored version is not 6. While it waits, it shows a cached cover image whose time
 * window contains the current time. It reads the cover cache from JSON and asks the server for
 * newer covers using the highest cached id. A tap on an active cover opens its URL. Without a
 * device identifier it only shows a dialog and closes when that is dismissed.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.FileUtils;
import cn.soldalix.groups.logic.VersionUpdateManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.CoverResponse;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import cn.rallatra.android.framework.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 欢迎页面
 * 
 */
public class Welcome extends Activity implements View.OnClickListener {

    /**
     * The cover currently shown; it is set only when a cached cover's time window matches, and
     * onClick reads its URL.
     */
    private CoverResponse.CoverInfo coverItem;

    private ImageView logoView;

    private ImageView welcomeView;

    private ImageView copyRightView;

    /**
     * Counts the delayed retries in startNextPage; it starts at 0 for each new activity.
     */
    int retryCount;

    /**
     * Waits (up to 5 retries) until the stored version code has caught up with the
     * installed one, then opens the main or login page and, if needed, the user guide.
     */
    private void startNextPage() {
        int savedVersionCode = AppPreferences.getCurrentVersionCode(this);
        int versionCode = 0;
        try {
            // If the package lookup fails, versionCode stays 0.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // For example, with a saved code of 10 and an installed code of 11, it retries every 1.5
        // s; after the fifth retry, about 7.5 s later, it navigates anyway even if the code never
        // caught up.
        if (savedVersionCode < versionCode && retryCount < 5) {
            retryCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNextPage();
                }
            }, 1500L);
        } else {
            if (DataHelper.isLoggedIn(this)) {
                startActivity(Main.createIntent(this));
            } else {
                startActivity(Login.createClearTopIntent(this));
            }
            // The guide is started after the main or login screen, so it appears on top of it;
            // then the splash finishes.
            if (AppPreferences.getUserGuideVersion(this) != 6) {
                startActivity(UserGuide.createIntent(this));
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.welcome) {
            // Taps do nothing unless onCreate chose an active cover with a non-blank URL.
            if (coverItem == null || StringUtils.isBlank(coverItem.getUrl())) {
                return;
            }
            String url = coverItem.getUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                intent.setData(Uri.parse(url));
                // Tags the view intent with this package name under the browser's application-id
                // extra key.
                intent.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(intent);
            } catch (Exception ex) {
                Logger.error("UIAction", "startActivity error", ex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so the splash cannot be closed before navigation.
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        logoView = (ImageView) findViewById(R.id.logo);
        logoView.setImageResource(R.drawable.ic_welcome_soldalix);

        welcomeView = (ImageView) findViewById(R.id.welcome);
        welcomeView.setImageResource(R.drawable.bg_welcome);
        welcomeView.setOnClickListener(this);

        copyRightView = (ImageView) findViewById(R.id.copy_right);

        final String clientId = MGApp.getDeviceIdentifier(this);
        Logger.info("Welcome", String.format("ClientId: %s", clientId));
        // Without a device identifier no navigation is scheduled; the app stops at this dialog,
        // and dismissing it by any means finishes the activity.
        if (StringUtils.isBlank(clientId)) {
            ConfirmDialog dialog = ViewUtil.newCustomDialog(Welcome.this);
            dialog.setTitle(R.string.tip);
            dialog.setMessage(getString(R.string.client_id_not_found));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ViewUtil.configureDialog(dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dialog.show();
        } else {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Navigation is scheduled before the cover lookup, so the cover is visible only for
            // this 1.5 s window, or longer while startNextPage retries.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNextPage();
                }
            }, 1500);

            CoverResponse coverResponse = Utility.readCacheJson(this, "welcomeCoverFile", "welcomeCoverFile", CoverResponse.class);
            // 检查比已有封面更新的封面，下载后在下次启动时显示
            long lastCoverId = 0;
            // Keeps the highest cover id in the cache, or 0 when the cache is missing or empty;
            // for example, ids 3, 7 and 5 give 7.
            for (int i = 0; coverResponse != null && coverResponse.getCovers() != null && i < coverResponse.getCovers().size(); i++) {
                lastCoverId = Math.max(lastCoverId, coverResponse.getCovers().get(i).getId());
            }
            // The check runs even when the cached response is unusable, so a first launch with no
            // cache still asks the server for covers.
            new VersionUpdateManager(getApplicationContext()).requestCoverCheck(lastCoverId, null);
            if (coverResponse == null || coverResponse.getCode() != 1) {
                return;
            }

            List<CoverResponse.CoverInfo> list = coverResponse.getCovers();
            if (list == null || list.isEmpty()) {
                return;
            }

            String fileId = null;
            Date now = new Date();
            // Picks the first cover whose begin and end times are both present and parseable and
            // whose window strictly contains now; for example, begin 09:00, end 18:00 and now
            // 12:00 matches, while now at exactly 18:00 does not.
            for (CoverResponse.CoverInfo info : list) {
                String beginTimeStr = info.getBeginTime();
                if (StringUtils.isBlank(beginTimeStr)) {
                    continue;
                }
                Date beginTime = TimeFormatUtil.parseGmtTime(beginTimeStr);
                if (beginTime == null) {
                    continue;
                }
                String endTimeStr = info.getEndTime();
                if (StringUtils.isBlank(endTimeStr)) {
                    continue;
                }
                Date endTime = TimeFormatUtil.parseGmtTime(endTimeStr);
                if (endTime == null) {
                    continue;
                }
                if (now.after(beginTime) && now.before(endTime)) {
                    fileId = info.getFileId();
                    coverItem = info;
                    break;
                }
            }

            if (StringUtils.isBlank(fileId)) {
                logoView.setVisibility(View.VISIBLE);
                copyRightView.setVisibility(View.VISIBLE);
                return;
            } else {
                logoView.setVisibility(View.GONE);
                copyRightView.setVisibility(View.GONE);
            }
            // Prefers the locally cached <fileId>.png and otherwise loads the full server URL
            // built from the file id.
            File file = FileUtils.getCacheFile(String.format("%s.png", fileId));
            String url;
            if (file.exists()) {
                url = file.getPath();
            } else {
                url = ServerUrls.getFullUrl(fileId);
            }

            // The default background is used while loading, for an empty URI and on failure, so it
            // stays visible whenever the cover image is not available.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                    .showImageForEmptyUri(R.drawable.bg_welcome)
                    .showImageOnFail(R.drawable.bg_welcome)
                    .showImageOnLoading(R.drawable.bg_welcome)
                    .build();
            ImageDisplay.displayWithFallback(welcomeView, url, options, null, R.drawable.bg_welcome);
        }
    }
}
