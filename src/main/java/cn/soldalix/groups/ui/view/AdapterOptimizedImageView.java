/*
 * Starts loading the image only after the view has been measured once, so the loader can size the
 * decoded image from real view dimensions. loadImage stores the URL and starts a display at once
 * only if a measure pass has already happened; otherwise the first onMeasure starts the pending
 * URL. One MeasuredImageAware is created lazily and reused for every display and for cancellation.
 * That wrapper reports the measured width and height when they are positive, and falls back to the
 * library's own size rules otherwise.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.soldalix.groups.util.ImageDisplay;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 使用自定义ImageAware对象加载图片，
 * 首次测量完成后才开始加载。
 */
public class AdapterOptimizedImageView extends ScaleFixedImageView {

    private String imageUrl;
    /**
     * Set by the first onMeasure and never cleared, so it marks that a measure pass has run.
     */
    private boolean imageAware;
    /**
     * Stays null until the first display attempt, so cancelImageLoad before any load does nothing.
     */
    private MeasuredImageAware measuredAware;

    public AdapterOptimizedImageView(Context context) {
        super(context);
    }

    public AdapterOptimizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterOptimizedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 停止加载图片
     */
    public final void cancelImageLoad() {
        if (measuredAware != null) {
            ImageDisplay.cancelDisplayTask(measuredAware);
        }
    }

    /**
     *  加载图片
     */
    public final void loadImage(String imageUrl) {
        // The URL is kept even when not yet measured, so the first onMeasure can start it.
        this.imageUrl = imageUrl;
        if (imageAware) {
            if (measuredAware == null) {
                measuredAware = new MeasuredImageAware(this);
            }
            ImageDisplay.displayImage(getContext(), measuredAware, imageUrl);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure pass starts a load; later passes do not reload the image.
        if (!imageAware) {
            imageAware = true;
            if(imageUrl != null){
                if (measuredAware == null) {
                    measuredAware = new MeasuredImageAware(this);
                }
                ImageDisplay.displayImage(getContext(), measuredAware, imageUrl);
            }
        }
    }

    /**
     * 优先使用ImageView测量后的宽高作为图片尺寸。
     */
    public static final class MeasuredImageAware extends ImageViewAware {

        public MeasuredImageAware(ImageView imageView) {
            super(imageView);
        }

        /**
         * Width comes from the view's measured width when checkActualViewSize is set, the view is
         * still reachable and the width is positive. Otherwise the superclass result is used.
         */
        @Override
        public final int getWidth() {
            // checkActualViewSize and viewRef are inherited from the image loader's view wrapper;
            // viewRef can return null once the view is collected.
            if (checkActualViewSize) {
                ImageView v = (ImageView) viewRef.get();
                if(v != null){
                    int measuredWidth = v.getMeasuredWidth();
                    if(measuredWidth > 0){
                        return measuredWidth;
                    }
                }
            }
            return super.getWidth();
        }

        /**
         * Same rule as getWidth: the measured height is used when it is positive, otherwise the
         * superclass value is used.
         */
        @Override
        public final int getHeight() {
            if (checkActualViewSize) {
                ImageView v = (ImageView) viewRef.get();
                if(v != null){
                    int measuredHeight = v.getMeasuredHeight();
                    if(measuredHeight > 0){
                        return measuredHeight;
                    }
                }
            }
            return super.getHeight();
        }
    }
}
