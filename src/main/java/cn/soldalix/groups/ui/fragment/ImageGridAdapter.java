/*
 * Supplies the item layout, the add and delete icons and the image view lookup to
 * BaseImageGridAdapter, which builds the image grid for PublishMessageFragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.ui.view.membergrid.BaseImageGridAdapter;
import cn.jalrovo.gz.yuyan.R;

final class ImageGridAdapter extends BaseImageGridAdapter {

    final PublishMessageFragment owner;

    ImageGridAdapter(PublishMessageFragment f) {
        this.owner = f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_message_images_grid_image_item;
    }

    @Override
    protected int getIconRes(int fromWhat) {
        // Example: fromWhat 1 gives the delete icon and 0 gives the add icon. Any other value
        // returns 0, meaning no icon resource.
        return fromWhat == 1 ? R.drawable.ic_images_edit_grid_delete
                : fromWhat == 0 ? R.drawable.ic_images_edit_grid_add : 0;
    }

    @Override
    protected ImageView findImageView(View convertView) {
        return (ImageView) convertView.findViewById(R.id.image);
    }
}
