package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.util.ImageDisplay;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the images of a message one below the other, each as wide as the layout and as high as
 * its aspect ratio needs. Tapping an image asks the listener to open the images from that one on.
 */
public class MultiFullWidthImageLayout extends LinearLayout implements View.OnClickListener {

    public interface ImageClickListener {

        void onImageOpen(int startIndex, int imageCount);
    }

    private ImageClickListener listener;
    private int imageCount;

    public MultiFullWidthImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public final void setOnImageClickListener(ImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * A local copy that exists is shown, else the remote image. A remote URL listed in failedUrls
     * is not loaded again; the failed-image picture stands in its place.
     */
    public final void setImages(ArrayList<DataHelper.Attachment> images,
                                ImageLoadingListener loadingListener,
                                ArrayList<String> failedUrls) {
        imageCount = images == null ? 0 : images.size();
        // The image views are kept between binds; only the missing ones are added.
        while (getChildCount() > imageCount) {
            ImageView old = (ImageView) getChildAt(getChildCount() - 1);
            ImageDisplay.cancelDisplay(old);
            removeViewAt(getChildCount() - 1);
        }
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        while (getChildCount() < imageCount) {
            ImageView imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (getChildCount() > 0) {
                lp.topMargin = gap;
            }
            addView(imageView, lp);
        }
        for (int i = 0; i < imageCount; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setTag(i);
            DataHelper.Attachment image = images.get(i);
            String localPath = image.getLUri();
            String url;
            if (!StringUtils.isBlank(localPath) && new File(localPath).exists()) {
                url = "file://" + localPath;
            } else if (!StringUtils.isBlank(image.getRUri())) {
                url = ServerUrls.getFullUrl(image.getRUri());
                if (failedUrls != null && failedUrls.contains(url)) {
                    ImageDisplay.cancelDisplay(imageView);
                    imageView.setImageResource(R.drawable.ic_image_down_fail);
                    continue;
                }
            } else {
                url = "";
            }
            ImageDisplay.displayImageSimple(imageView, url, loadingListener);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (listener != null && tag instanceof Integer) {
            listener.onImageOpen((Integer) tag, imageCount);
        }
    }
}
