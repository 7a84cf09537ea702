/*
 * Builds one shared d_2 on first use and routes image display requests to it. The instance gets an
 * LRU memory cache sized from the app's memory class, an unlimited disk cache under
 * MGApp.getImageDir(), and the ImageLoadHelper downloader. Each public show* method first checks
 * for a blank URI or no network. In that case it cancels pending work on the view and sets a fixed
 * placeholder; otherwise it passes the URI, with its own DisplayImageOptions, to
 * ImageLoadHelper.displayImage or straight to the loader. The generic display methods choose a
 * path by URI prefix, and two nested BitmapProcessor classes reshape decoded bitmaps into
 * rounded-corner or circular ones.
 */
package cn.soldalix.groups.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.rallatra.android.framework.http.HttpConnector;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.net.ImageLoadHelper;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * 加载图片
 *
 */
public final class ImageDisplay {
    /**
     * Shared instance, null until getImageLoader first runs. The two cancel methods read this
     * field directly, so cancelling never forces the loader and its caches to be built.
     */
    private static d_2 imageLoader;

    /**
     * Synchronized so two threads arriving while the field is null cannot both build and init
     * separate instances. Later calls return the cached instance at once, so the configuration
     * below is applied exactly once per process.
     */
    public synchronized static d_2 getImageLoader() {
        if (imageLoader != null) {
            return imageLoader;
        }

        imageLoader = new d_2();

        Context context = MGApp.getInstance();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is the per-app heap limit in megabytes, and one eighth of it becomes the
        // memory cache size. For example, 64 gives 8 MB, while 24 gives 3, which is raised to the
        // 4 MB floor.
        int memoryClass = (am.getMemoryClass() / 8);
        if (memoryClass < 4) {
            memoryClass = 4;
        }

        // The cache size is converted from megabytes to bytes here.
        // denyCacheImageMultipleSizesInMemory keeps one decoded size per URI in memory instead of
        // one per target view size.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.
                Builder(context).memoryCache(new LruMemoryCache(memoryClass * 1024 * 1024)).
                denyCacheImageMultipleSizesInMemory().writeDebugLogs();
        // The downloader is built from the app's version info and the HttpConnector connect and
        // socket timeouts, so network fetches follow the same limits as other HTTP calls.
        builder.imageDownloader(new ImageLoadHelper.ImageCacheEntry(MGApp.getVersionInfo(context), HttpConnector.connectTimeout, HttpConnector.socketTimeout));
        // These defaults apply only when a display call passes no options of its own. They use a
        // transparent drawable for the empty, failed and loading states and clear the view before
        // each load.
        builder.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).
                        showImageForEmptyUri(R.drawable.transparent).
                        showImageOnFail(R.drawable.transparent).
                        showImageOnLoading(R.drawable.transparent).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).build());
        // Disk cache with no size limit, no reserve directory (null), and file names produced by
        // ImageLoadHelper.ImageNameGenerator.
        builder.diskCache(new UnlimitedDiskCache(MGApp.getImageDir(), null, new ImageLoadHelper.ImageNameGenerator()));
        // init must happen before any displayImage call; since every display path gets the loader
        // through this method, no caller can reach an uninitialised instance.
        imageLoader.init(builder.build());
        return imageLoader;
    }

    public static void displayImageDefault(ImageView imageView, String imageUri) {
        showAppIcon(imageView, imageUri, null);
    }

    public static void displayPlain(ImageView imageView, String imageUri) {
        displayWithFallback(imageView, imageUri, null, null, 0);
    }

    public static void displayImage(Context context, ImageViewAware imageAware, String imageUri) {
        // Blank URI or no network: cancel any pending load so it cannot later overwrite the
        // placeholder, then show the default image. Local paths also take this branch when the
        // network is down.
        if (StringUtils.isBlank(imageUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplayTask(imageAware);
            Drawable drawable = context.getResources().getDrawable(R.drawable.bg_image_down_default);
            imageAware.setImageDrawable(drawable);
            return;
        }

        boolean isInSdCard = imageUri.startsWith("file://");
        if (isInSdCard) {
            loadLocalImage(imageAware, imageUri);
        } else if (imageUri.startsWith("/")) {
            imageUri = String.format("file://%s", imageUri);
            loadLocalImage(imageAware, imageUri);
        } else if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
            // Remote images use defaultOptions, which caches both in memory and on disk.
            DisplayImageOptions options = defaultOptions;

            getImageLoader().displayImage(imageUri, imageAware, options);
        }
    }

    public static void cancelDisplayTask(ImageViewAware imageAware) {
        if (null != imageLoader) {
            imageLoader.cancelDisplayTask(imageAware);
        }
    }

    /**
     * Local files use imageDownOptions, which turns on EXIF orientation handling but not disk
     * caching, so files already on the device are not copied into the disk cache.
     */
    private static void loadLocalImage(ImageViewAware imageAware, String imageUri) {
        DisplayImageOptions options = imageDownOptions;
        getImageLoader().displayImage(imageUri, imageAware, options);
    }

    /**
     * Circular avatar options: the placeholder is shown for empty, failed and loading states, and
     * CircleBitmapProcessor reshapes the decoded bitmap before it is displayed.
     */
    private static final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_avatar_def_2)
            .showImageOnFail(R.drawable.ic_avatar_def_2).showImageOnLoading(R.drawable.ic_avatar_def_2)
            .postProcessor(new CircleBitmapProcessor()).build();

    /**
     * Show avatar image
     *
     * @param imageView image view to show
     * @param avatarUri image file path or url
     */
    public static void showAvatar(ImageView imageView, String avatarUri) {
        if (StringUtils.isBlank(avatarUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.ic_avatar_def_2);
            return;
        }
        // Type 1 is passed through unchanged to ImageLoadHelper.displayImage, as in
        // showColumnCover and showSubscriberAvatar; the other show* methods pass 0.
        displayWithOptions(imageView, avatarUri, avatarOptions, 1, null);
    }

    private static final DisplayImageOptions personSpaceAvatarOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_person_space_avatar_default)
            .showImageOnFail(R.drawable.ic_person_space_avatar_default).showImageOnLoading(R.drawable.ic_person_space_avatar_default)
            .postProcessor(new CircleBitmapProcessor()).build();

    //定义默认的显示图片参数
    private static final DisplayImageOptions imageDownOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_image_down_default)
            .showImageOnFail(R.drawable.ic_image_down_fail).showImageOnLoading(R.drawable.bg_image_down_default)
            .considerExifParams(true).build();

    //定义默认的显示图片参数
    public static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_image_down_default)
            .showImageOnFail(R.drawable.ic_image_down_fail).showImageOnLoading(R.drawable.bg_image_down_default)
            .considerExifParams(true).build();

    /**
     * Loads with the given options, or with defaultOptions when none are given; the listener is
     * handed to the loader unchanged and may be null.
     */
    private static void displayWithDefaults(ImageView imageView, String imageUri, DisplayImageOptions options, ImageLoadingListener listener) {
        DisplayImageOptions option;

        if (options != null) {
            option = options;
        } else {
            option = defaultOptions;
        }

        getImageLoader().displayImage(imageUri, imageView, option, listener);
    }

    /**
     * Same pattern as displayWithDefaults, but the fallback is imageDownOptions, which leaves out
     * disk caching for local files.
     */
    private static void displayLocal(ImageView imageView, String imageUri, DisplayImageOptions options, ImageLoadingListener listener) {

        DisplayImageOptions option;
        if (options != null) {
            option = options;
        } else {
            option = imageDownOptions;
        }

        getImageLoader().displayImage(imageUri, imageView, option, listener);
    }

    // 圆角图片配置
    private static final int rounderId = MGApp.getInstance().getResources().getDimensionPixelSize(
            R.dimen.map_view_rounded);
    /**
     * Rounded-corner options. The corner radius is a pixel size read from a dimension resource
     * while the class is being initialised, so MGApp.getInstance() must already return a usable
     * context the first time this class is loaded.
     */
    private static final DisplayImageOptions roundedOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
            .postProcessor(new RoundBitmapProcessor(rounderId)).build();

    /**
     * Cache removal is skipped entirely when the network is unavailable.
     */
    public static void removeCachedImage(String imageUri) {
        if (NetworkUtils.isNetworkAvailable()) {
            getImageLoader().removeFromCache(imageUri);
        }
    }

    /**
     * Cancels by ImageView. The null check avoids building the loader just to cancel.
     */
    public static void cancelDisplay(ImageView imageView) {
        if (null != imageLoader) {
            imageLoader.cancelDisplayTask(imageView);
        }
    }

    /**
     * Handles a blank URI or no network by picking a placeholder in this order: the given options'
     * empty-URI drawable; else deftResId; else, when deftResId is 0, bg_image_down_default.
     * Otherwise it routes by prefix like displayImage(Context, ...), and the listener reaches the
     * loader only on the local and remote paths.
     */
    public static void displayWithFallback(ImageView imageView, String imageUri, DisplayImageOptions options, ImageLoadingListener listener, int deftResId) {
        if (StringUtils.isBlank(imageUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            if (options != null) {
                imageView.setImageDrawable(options.getImageForEmptyUri(imageView.getContext().getResources()));
            } else {
                if (deftResId == 0) {
                    deftResId = R.drawable.bg_image_down_default;
                }
                imageView.setImageResource(deftResId);
            }
            return;
        }

        boolean isInSdCard = imageUri.startsWith("file://");
        if (isInSdCard) {
            displayLocal(imageView, imageUri, options, listener);
        } else if (imageUri.startsWith("/")) {
            imageUri = String.format("file://%s", imageUri);
            displayLocal(imageView, imageUri, options, listener);
        } else if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
            if (options != null) {
                displayWithDefaults(imageView, imageUri, options, listener);
            } else {
                DisplayImageOptions o = defaultOptions;
                displayWithDefaults(imageView, imageUri, o, listener);
            }

        }
    }

    /**
     * 加载图片
     *
     * @param imageView          显示的位置
     * @param imageUri           图片地址
     * @param listener           监听
     */
    public static void displayImageSimple(ImageView imageView, String imageUri, ImageLoadingListener listener) {
        // Both options and deftResId are left unset, so the placeholder is bg_image_down_default
        // and remote loads use defaultOptions.
        displayWithFallback(imageView, imageUri, null, listener, 0);
    }

    private static final DisplayImageOptions subscriberCoverOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_default_subscriber_cover_image)
            .showImageOnFail(R.drawable.bg_default_subscriber_cover_image).showImageOnLoading(R.drawable.bg_default_subscriber_cover_image)
            .build();

    /**
     * Cover images keep their shape: unlike the avatar options, these options have no
     * post-processor.
     */
    public static void showSubscriberCover(ImageView imageView, String coverUri) {
        if (StringUtils.isBlank(coverUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.bg_default_subscriber_cover_image);
            return;
        }
        displayWithOptions(imageView, coverUri, subscriberCoverOptions, 0, null);
    }

    private static final DisplayImageOptions videoOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_video_default)
            .showImageOnFail(R.drawable.bg_video_default).showImageOnLoading(R.drawable.bg_video_default)
            .build();

    public static void showVideo(ImageView imageView, String videoUrl) {
        if (StringUtils.isBlank(videoUrl) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.bg_video_default);
            return;
        }
        displayWithOptions(imageView, videoUrl, videoOptions, 0, null);
    }

    private static final DisplayImageOptions videoItemOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_video_item)
            .showImageOnFail(R.drawable.bg_video_item).showImageOnLoading(R.drawable.bg_video_item)
            .build();

    /**
     * Takes no URI; the blank check is made on null, and a null URL is what reaches
     * displayWithOptions.
     */
    public static void showVideoItem(ImageView image) {
        if (StringUtils.isBlank((String) null) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(image);
            image.setImageResource(R.drawable.bg_video_item);
            return;
        }
        displayWithOptions(image, null, videoItemOptions, 0, null);
    }

    private static final DisplayImageOptions appOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_app_default)
            .showImageOnFail(R.drawable.ic_app_default).showImageOnLoading(R.drawable.ic_app_default)
            .build();

    /**
     * The only show* method that forwards a caller's listener; displayImageDefault reaches it with
     * a null listener.
     */
    public static void showAppIcon(ImageView imageView, String uri, ImageLoadingListener listener) {
        if (StringUtils.isBlank(uri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.ic_app_default);
            return;
        }
        displayWithOptions(imageView, uri, appOptions, 0, listener);
    }

    private static final DisplayImageOptions courseCoverOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ico_default_course_cover)
            .showImageOnFail(R.drawable.ico_default_course_cover).showImageOnLoading(R.drawable.ico_default_course_cover)
            .build();

    public static void showCourseCover(ImageView image, String url) {
        if (StringUtils.isBlank(url) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(image);
            image.setImageResource(R.drawable.ico_default_course_cover);
            return;
        }
        displayWithOptions(image, url, courseCoverOptions, 0, null);
    }

    private static final DisplayImageOptions columnOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ico_column_default)
            .showImageOnFail(R.drawable.ico_column_default).showImageOnLoading(R.drawable.ico_column_default)
            .build();

    public static void showColumnCover(ImageView image, String url) {
        if (StringUtils.isBlank(url) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(image);
            image.setImageResource(R.drawable.ico_column_default);
            return;
        }
        displayWithOptions(image, url, columnOptions, 1, null);
    }

    public static String thumbnailUrl(String url) {
        return String.format("%s?thumb", url);
    }

    /**
     * Clips a bitmap to a rectangle with rounded corners by drawing an opaque rounded shape, then
     * drawing the source bitmap over it with SRC_IN.
     */
    public static final class RoundBitmapProcessor implements BitmapProcessor {

        private int radius;
        /**
         * Set false by the constructor and never changed in this class, so the output always has
         * the input's width and height and the scaling branch is not taken.
         */
        private boolean square;

        /**
         * 创建圆角图片
         *
         * @param radius 圆角半径
         */
        public RoundBitmapProcessor(int radius) {
            this.radius = radius;
            this.square = false;
        }

        @Override
        public final Bitmap process(Bitmap bitmap) {
            boolean isSquare = square;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int dim = Math.max(width, height);
            // ARGB_8888 keeps an alpha channel, so the clipped-off corners can be transparent.
            Bitmap dest = Bitmap.createBitmap(isSquare ? dim : width, isSquare ? dim : height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);//对位图在进行背景填充
            Rect rect = new Rect(0, 0, isSquare ? dim : width, isSquare ? dim : height);
            RectF r = new RectF(rect);
            // Only the alpha of this white shape matters. With SRC_IN, source pixels survive only
            // where the shape is opaque, so on a 100x80 input with radius 16 only the four corner
            // arcs come out transparent.
            canvas.drawRoundRect(r, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (isSquare && (width != dim || height != dim)) {
                Matrix m = new Matrix();
                m.setScale((float) dim / width, (float) dim / height);
                canvas.concat(m);
            }
            // Source and destination rectangles are the same, so the bitmap is copied at 1:1 scale
            // into the masked area.
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return dest;
        }
    }

    /**
     * Clips a bitmap to a circle using the same draw-shape-then-SRC_IN method as
     * RoundBitmapProcessor.
     */
    public static final class CircleBitmapProcessor implements BitmapProcessor {

        /**
         * Always true here, so the output is a square whose side is the larger input dimension.
         */
        private boolean square = true;

        @Override
        public final Bitmap process(Bitmap bitmap) {
            boolean isSquare = square;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int border = Math.max(width, height);
            Bitmap dest = Bitmap.createBitmap(isSquare ? border : width, isSquare ? border : height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);//透明

            Rect rect = new Rect(0, 0, isSquare ? border : width, isSquare ? border : height);
            // With square set, the circle fills the square output. For a 100x60 input, border is
            // 100 and the circle is centred at (50, 50) with radius 50.
            canvas.drawCircle(isSquare ? border / 2 : width / 2, isSquare ? border / 2 : height / 2, isSquare ? border / 2 : Math.min(width, height) / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (isSquare && (width != border || height != border)) {
                Matrix matrix = new Matrix();

                // A non-square input is stretched to the square before drawing. For 100x60 the
                // scales are 1.0 horizontally and about 1.67 vertically.
                matrix.setScale((float) border / width, (float) border / height);
                canvas.concat(matrix);

            }
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return dest;
        }
    }

    public static void showEvaluation(ImageView image, String url) {
        if (StringUtils.isBlank(url) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(image);
            image.setImageResource(R.drawable.ic_evaluation_def);
            return;
        }
        // evaluationOptions is declared further down, but static fields are initialised when the
        // class loads, before any call can get here.
        displayWithOptions(image, url, evaluationOptions, 0, null);
    }

    /**
     * 圆形图片配置
     */
    private static final DisplayImageOptions evaluationOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_evaluation_def)
            .showImageOnFail(R.drawable.ic_evaluation_def).showImageOnLoading(R.drawable.ic_evaluation_def)
            .postProcessor(new CircleBitmapProcessor()).build();

    public static void showGroupCover(ImageView imageView, String imageUri) {
        if (StringUtils.isBlank(imageUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.bg_default_group_cover_image);
            return;
        }
        displayWithOptions(imageView, imageUri, groupCoverOptions, 0, null);
    }

    private static final DisplayImageOptions groupCoverOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_default_group_cover_image)
            .showImageOnFail(R.drawable.bg_default_group_cover_image).showImageOnLoading(R.drawable.bg_default_group_cover_image)
            .build();

    public static void showClassCover(ImageView imageView, String imageUri) {
        if (StringUtils.isBlank(imageUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.bg_default_class_cover_image);
            return;
        }
        displayWithOptions(imageView, imageUri, classCoverOptions, 0, null);
    }

    private static final DisplayImageOptions classCoverOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_default_class_cover_image)
            .showImageOnFail(R.drawable.bg_default_class_cover_image).showImageOnLoading(R.drawable.bg_default_class_cover_image)
            .build();


    public static void showSchoolCover(ImageView imageView, String imageUri) {
        if (StringUtils.isBlank(imageUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.bg_default_school_cover_image);
            return;
        }
        displayWithOptions(imageView, imageUri, schoolCoverOptions, 0, null);
    }

    private static final DisplayImageOptions schoolCoverOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.bg_default_school_cover_image)
            .showImageOnFail(R.drawable.bg_default_school_cover_image).showImageOnLoading(R.drawable.bg_default_school_cover_image)
            .build();

    private static final DisplayImageOptions subscriberAvatarOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ico_subscriber)
            .showImageOnFail(R.drawable.ico_subscriber).showImageOnLoading(R.drawable.ico_subscriber)
            .postProcessor(new CircleBitmapProcessor()).build();

    public static void showSubscriberAvatar(ImageView imageView, String imageUri) {
        if (StringUtils.isBlank(imageUri) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.ico_subscriber);
            return;
        }
        displayWithOptions(imageView, imageUri, subscriberAvatarOptions, 1, null);
    }

    /**
     * 加载图片
     *
     * @param imageView       显示图片控件
     * @param imageUrl        图片地址
     */

    public static void displayWithOptions(ImageView imageView, String imageUrl, DisplayImageOptions displayOptions, int type, ImageLoadingListener listener) {
        // Every show* method except showLink ends up here, passing the lazily built loader; what
        // type changes is decided inside ImageLoadHelper.displayImage.
        ImageLoadHelper.displayImage(getImageLoader(), imageUrl, imageView, displayOptions, type, listener);
    }

    private static final DisplayImageOptions linkOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_link_square)
            .showImageOnFail(R.drawable.ic_link_square).showImageOnLoading(R.drawable.ic_link_square)
            .build();

    public static void showLink(ImageView imageView, String url) {
        if (StringUtils.isBlank(url) || !NetworkUtils.isNetworkAvailable()) {
            cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.ic_link_square);
            return;
        }
        // Unlike displayWithFallback, there is no prefix check here: any non-blank URI goes to the
        // loader with linkOptions.
        displayWithDefaults(imageView, url, linkOptions, null);
    }
}
