/*
 * Message image area that shows a single attachment in a ResizingImageView or two or more in an
 * ImagesGridView. For one image, setImages prefers an existing local file sized by the original
 * dimensions, else the server thumbnail sized by the thumbnail dimensions, and shows a failure
 * drawable for URLs in failedUrls. For more than 9 images with a group key, an expand button
 * toggles the grid's collapsed flag and records the key in a list that callers can share through
 * setExpandedKeys. Taps on the single image reach onImagesClick and grid taps reach
 * onImageItemClick with the position. onFinishInflate must have found the children before
 * setImages is called.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.util.ImageDisplay;
import cn.jalrovo.gz.yuyan.R;
import cn.rallatra.android.framework.util.StringUtils;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

/**
 * A view that holds multiple images.
 */
public class ImagesView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** The listener */
    private ImagesViewListener listener;
    /** The single image view */
    private ResizingImageView singleImage;
    /** The grid view */
    private ImagesGridView gridView;
    /** The expand/collapse button if required */
    private TextView expandButton;
    /** The expanded messages infos */
    private ArrayList<String> expandedKeys;
    /** The group key */
    private String groupKey;

    public ImagesView(Context context) {
        super(context);
    }

    public ImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImagesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /** This method is used to toggle the expand/collapse operation */
    private synchronized void toggleExpanded() {
        // Does nothing until setImages has shown the button for a key; a key already in the list
        // is removed and the grid returns to its 9-cell cap, otherwise the key is added and the
        // grid is told to show all images.
        if (groupKey != null) {
            if (expandedKeys != null && expandedKeys.contains(groupKey)) {
                expandedKeys.remove(groupKey);
                expandButton.setText(R.string.expand_more);
                gridView.setCollapsed(false);
            } else {
                // The list is created on demand; one passed to setExpandedKeys is changed in
                // place, so its owner sees each toggle.
                if (expandedKeys == null) {
                    expandedKeys = new ArrayList<String>();
                }
                expandedKeys.add(groupKey);
                expandButton.setText(R.string.collapse);
                gridView.setCollapsed(true);
            }
        }
    }
    /** This method is used to set the listener */
    public final void setListener(ImagesViewListener l) {
        listener = l;
    }
    /** This method is used to set the expanded keys */
    public final void setExpandedKeys(ArrayList<String> keys) {
        expandedKeys = keys;
    }
    /** This method is used to bind the images */
    public final void setImages(ArrayList<DataHelper.Attachment> images,
                                ImageLoadingListener options,
                                ArrayList<String> failedUrls, String msgGrpKey) {
        if (images != null && !images.isEmpty()) {
            if (images.size() == 1) {
                gridView.setVisibility(GONE);
                singleImage.setVisibility(VISIBLE);
                expandButton.setVisibility(GONE);
                DataHelper.Attachment image = images.get(0);
                String url = image.getLUri();
                String remoteUrl = image.getRUri();
                String showUrl = null;
                // The size is reset first so dimensions from an earlier call are not kept when
                // none are found.
                singleImage.setSourceSize(0, 0);
                // The local file uses the original dimensions, while the remote path loads a
                // thumbnail and so uses the thumbnail dimensions.
                if (!StringUtils.isBlank(url) && new File(url).exists()) {
                    showUrl = url;
                    // The extra object is assumed to be a Thumbnails instance or null.
                    FileResponse.FileInfo.Thumbnails thumbnails = (FileResponse.FileInfo.Thumbnails) image.getExtraObject();
                    if (thumbnails != null) {
                        FileResponse.FileInfo.Thumbnails.Dimensions dimensions = thumbnails.getOriginal();
                        if (dimensions != null) {
                            singleImage.setSourceSize(dimensions.getWidth(), dimensions.getHeight());
                        }
                    }
                } else if (!StringUtils.isBlank(remoteUrl)) {
                    showUrl = ServerUrls.getThumbUrl(remoteUrl);
                    FileResponse.FileInfo.Thumbnails thumbnails = (FileResponse.FileInfo.Thumbnails) image.getExtraObject();
                    if (thumbnails != null) {
                        FileResponse.FileInfo.Thumbnails.Dimensions dimensions = thumbnails.getThumb();
                        if (dimensions != null) {
                            singleImage.setSourceSize(dimensions.getWidth(), dimensions.getHeight());
                        }
                    }

                    // failedUrls is matched against the thumbnail URL, not the raw remote URI; a
                    // match shows the failure drawable and skips loading.
                    if (failedUrls != null && failedUrls.contains(showUrl)) {
                        // a failed image, cancel any previous request
                        ImageDisplay.cancelDisplay(singleImage);
                        singleImage.setImageResource(R.drawable.ic_image_down_fail);
                        return;
                    }
                }
                // With neither a local file nor a remote URI, an empty string is displayed.
                if (showUrl == null) {
                    showUrl = "";
                }

                ImageDisplay.displayImageSimple(singleImage, showUrl, options);
                return;
            }

            singleImage.setVisibility(GONE);
            gridView.setImages(images);
            gridView.setVisibility(VISIBLE);

            // For example, 12 images with a key show the button, while 9 images or a null key fall
            // through to hide it.
            if (images.size() > 9 && msgGrpKey != null) {
                expandButton.setVisibility(VISIBLE);

                // The label follows the shared list, so a key expanded earlier shows "collapse"
                // when bound again.
                if (expandedKeys != null && expandedKeys.contains(msgGrpKey)) {
                    expandButton.setText(R.string.collapse);
                } else {
                    expandButton.setText(R.string.expand_more);
                }
                groupKey = msgGrpKey;
                return;
            }
        } else {
            singleImage.setVisibility(GONE);
            gridView.setVisibility(GONE);
        }

        // Reached for an empty or null list and for grids that need no expand button.
        expandButton.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // The expand button and the single image share this listener and are told apart by id.
        if (v.getId() == R.id.expand) {
            toggleExpanded();
        } else {
            if (listener != null) {
                listener.onImagesClick(this);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        singleImage = (ResizingImageView)findViewById(R.id.single);
        // The single image and the grid are optional in the layout, but the expand button is
        // required.
        if (singleImage != null) {
            singleImage.setOnClickListener(this);
        }

        gridView = (ImagesGridView)findViewById(R.id.grid);
        if (gridView != null) {
            gridView.setFullHeight();
            gridView.setOnItemClickListener(this);
        }

        expandButton = (TextView)findViewById(R.id.expand);
        expandButton.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the grid cell that was tapped.
        if (listener != null) {
            listener.onImageItemClick(this, position);
        }
    }

    public interface ImagesViewListener {
        void onImagesClick(ImagesView view);
        void onImageItemClick(ImagesView view, int position);
    }
}
