/*
 * Grid of attachment thumbnails: setImages picks two columns for exactly four images and three
 * otherwise, then hands the list to a private adapter, which it creates on the first call and
 * refreshes afterwards. The adapter shows at most 9 cells while its collapsed flag is false, and
 * up to 1000 while it is true. Each cell loads the local file if it exists, else the server
 * thumbnail URL of the remote URI, else an empty string.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.jalrovo.gz.yuyan.R;
import cn.rallatra.android.framework.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 多张图片显示容器
 */
public class ImagesGridView extends ExtendGridView {
    /**
     * The caller's list reference is stored and shared with the adapter, not copied.
     */
    private ArrayList<DataHelper.Attachment> images;
    private ImageAdapter adapter;

    public ImagesGridView(Context context) {
        super(context);
    }

    public ImagesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setImages(ArrayList<DataHelper.Attachment> images) {
        this.images = images;

        int count = images != null ? images.size() : 0;
        // For example, 4 images give a 2 by 2 grid, while 5 images give 3 columns over two rows.
        if (count == 4) {
            // 需要特殊处理，显示成2*2
            setNumColumns(2);
        } else {
            setNumColumns(3);
        }

        // Created on the first call; later calls reuse it and only notify it of the change.
        if (adapter == null) {
            adapter = new ImageAdapter(getContext());
            adapter.setImages(images);
            setAdapter(adapter);
        } else {
            adapter.setImages(images);
            adapter.notifyDataSetChanged();
        }
    }

    public final void setCollapsed(boolean collapsed) {
        // Before the first setImages there is no adapter, so the flag is dropped.
        if (adapter != null) {
            adapter.setCollapsed(collapsed);
            adapter.notifyDataSetChanged();
        }
    }

    /** 图片网格适配器 */
    private final class ImageAdapter extends BaseAdapter {
        private boolean collapsed;

        private ArrayList<DataHelper.Attachment> images;
        private LayoutInflater inflater;

        public ImageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        private DataHelper.Attachment getImageAt(int position) {
            return images.get(position);
        }

        public final void setImages(ArrayList<DataHelper.Attachment> images) {
            this.images = images;
        }

        public final void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        @Override
        public final int getCount() {
            // For example, 12 images show 9 cells while collapsed is false and all 12 once it is
            // true.
            int r = !collapsed ? 9 : 1000;
            int count = (images != null ? images.size() : 0);
            return Math.min(count, r);
        }

        @Override
        public final Object getItem(int position) {
            return getImageAt(position);
        }

        @Override
        public final long getItemId(int position) {
            // Every item has id 0, consistent with hasStableIds returning false.
            return 0;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        private final class ImageViewHolder {
            public AdapterOptimizedImageView imageView;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder = null;
            // A new cell gets a holder in its tag and a scale of 1.0 once; recycled cells reuse
            // the holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.images_grid_item, parent, false);

                holder = new ImageViewHolder();
                convertView.setTag(holder);

                holder.imageView = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                holder.imageView.setScale(1.0F);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            DataHelper.Attachment image = getImageAt(position);
            String imageUrl = image.getLUri();
            // A blank local path or a missing file falls back to the remote thumbnail.
            if (StringUtils.isBlank(imageUrl) || !new File(imageUrl).exists()) {
                String remoteUri = image.getRUri();
                if (!StringUtils.isBlank(remoteUri)) {
                    // 显示缩略图
                    imageUrl = ServerUrls.getThumbUrl(remoteUri);
                } else {
                    // An empty string is passed instead of null when no source is known.
                    imageUrl = "";
                }
            }
            holder.imageView.loadImage(imageUrl);
            return convertView;
        }
    }
}
