/*
 * Shows an app icon in an ImageView and, once both the icon and a larger image can be had as
 * bitmaps, replaces it with a drawable that shows the icon normally and the larger image while
 * pressed. displayImage records each view's URL pair in a weak map and passes this object as the
 * loading listener for both loads. onLoadingComplete matches the finished URI's last path segment
 * against the stored pairs, fetches the other image from the loader's memory or disk cache, and
 * removes the pair once the combined drawable is set. Both methods that touch the map are
 * synchronized on the single shared instance.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.jalrovo.gz.yuyan.R;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.ImageLoadHelper;
import cn.soldalix.groups.util.ImageDisplay;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageDisplayHelper implements ImageLoadingListener {
    
    private Context appContext;
    
    /**
     * Keyed weakly by view so pairs for views that are garbage collected drop out; each value
     * holds the icon URL at index 0 and the larger image URL at index 1.
     */
    private WeakHashMap<ImageView, String[]> pendingImages;
    
    private ImageDisplayHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The empty state set matches every state, so it must be added after the pressed state or the
     * pressed entry would never be chosen.
     */
    private static StateListDrawable buildPressedDrawable(Drawable normalDrawable, Drawable pressedDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        
        if (pressedDrawable != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }
        
        drawable.addState(new int[]{}, normalDrawable);
        
        return drawable;
    }
    
    private static volatile ImageDisplayHelper instance;
    
    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static ImageDisplayHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageDisplayHelper.class) {
                if (instance == null) {
                    instance = new ImageDisplayHelper(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Dropping the pair stops a later load from swapping the drawable into this view.
     */
    public final synchronized void cancelDisplay(ImageView imageView) {
        if (pendingImages != null) {
            pendingImages.remove(imageView);
        }
    }
    
    /**
     * Any earlier pair for the view is dropped first so a recycled view cannot receive images
     * meant for its previous content.
     */
    public final synchronized void displayImage(ImageView imageView, String appIconUrl, String bigUrl) {
        if (pendingImages != null) {
            pendingImages.remove(imageView);
        }
        
        // Without a network the default icon is shown and neither image is requested.
        if (!NetworkUtils.isNetworkAvailable()) {
            ImageDisplay.cancelDisplay(imageView);
            imageView.setImageResource(R.drawable.ic_app_default);
        } else if (!StringUtils.isBlank(appIconUrl) && !StringUtils.isBlank(bigUrl)) { // 大图和app图都不为空
            if (pendingImages == null) {
                pendingImages = new WeakHashMap<ImageView, String[]>();
            }
            pendingImages.put(imageView, new String[]{appIconUrl, bigUrl});
            
            // The larger image is only loaded, not displayed; the combined drawable is built when
            // results arrive in onLoadingComplete.
            ImageDisplay.showAppIcon(imageView, appIconUrl, this);
            ImageLoadHelper.loadImage(ImageDisplay.getImageLoader(), bigUrl, ImageDisplay.defaultOptions, this);
        } else {
            ImageDisplay.displayImageDefault(imageView, appIconUrl);
        }
        
    }
    
    @Override
    public final void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public final synchronized void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
        // Nothing is done unless a bitmap arrived and at least one view is still waiting.
        if (bmp == null || pendingImages == null || pendingImages.isEmpty()) {
            return;
        }
        
        int fi = imageUri.lastIndexOf('/');
        if (fi < 0) {
            return;
        }
        
        // Stored URLs are compared to the text after the last '/', so a completed URI matches a
        // pair only when that segment equals one of its two strings.
        String filetag = imageUri.substring(fi + 1);
        if (StringUtils.isBlank(filetag)) {
            return;
        }
        
        d_2 imageLoader = ImageDisplay.getImageLoader();
        if (imageLoader == null) {
            return;
        }
        
        Iterator<Map.Entry<ImageView, String[]>> it = pendingImages.entrySet().iterator();
        Resources res = appContext.getResources();
        
        MemoryCache memoryCache = imageLoader.getMemoryCache();
        DiskCache diskCache = imageLoader.getDiskCache();
        
        ImageSize target;
        String anotherImgUrl;
        
        ImageView imageView;
        Bitmap anotherImg;
        while (it.hasNext()) {
            Map.Entry<ImageView, String[]> entry = it.next();
            String[] urls = entry.getValue();
            
            // using0After is true when the finished bitmap is the icon, so the other image is the
            // larger one and will be the pressed state.
            boolean using0After = filetag.equals(urls[0]);
            if (using0After) {
                anotherImgUrl = urls[1];
            } else if (filetag.equals(urls[1])) {
                anotherImgUrl = urls[0];
            } else {
                continue;
            }
            
            anotherImg = null;
            // The other URL is turned into a full URL before it is used as a cache key.
            anotherImgUrl = ServerUrls.getFullUrl(anotherImgUrl);
            imageView = entry.getKey();
            // The target size is cached on the view tag so later lookups build the same memory
            // cache key; it is taken from the view's current width and height.
            target = (ImageSize) imageView
                    .getTag(R.id.tag_target_size);
            if (target == null) {
                target = new ImageSize(imageView.getWidth(), imageView.getHeight());
                imageView.setTag(R.id.tag_target_size, target);
            }
            
            // Only cached copies are used; when neither cache has the other image the pair stays
            // in the map until that image's own load completes.
            anotherImg = memoryCache.get(MemoryCacheUtils.generateKey(anotherImgUrl, target));
            if (anotherImg == null) {
                File file = diskCache.get(anotherImgUrl);
                if (file.exists()) {
                    imageView = entry.getKey();
                    anotherImg = imageLoader.loadImageSync(anotherImgUrl, target, ImageDisplay.defaultOptions);
                }
            }
            
            if (anotherImg != null) {
                StateListDrawable drawable;
                // Either way the icon is the normal state and the larger image the pressed state.
                if (using0After) {
                    drawable = buildPressedDrawable(new BitmapDrawable(res, bmp), new BitmapDrawable(res, anotherImg));
                } else {
                    drawable = buildPressedDrawable(new BitmapDrawable(res, anotherImg), new BitmapDrawable(res, bmp));
                }
                ImageDisplay.cancelDisplay(imageView);
                imageView.setImageDrawable(drawable);
                // Removing through the iterator keeps the loop valid and marks this view as done.
                it.remove();
            }
        }
    }

    @Override
    public final void onLoadingCancelled(String imageUri, View view) {

    }

}
