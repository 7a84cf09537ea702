package cn.soldalix.groups.ui.view.membergrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.soldalix.groups.util.ImageDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of picked images (local paths or URLs) followed by an add cell (icon 0) and, while there
 * are images, a delete cell (icon 1), like the add and delete cells of a member grid. Subclasses
 * give the cell layout, the two icons and the image view of a cell.
 */
public abstract class BaseImageGridAdapter extends BaseAdapter {

    private final List<String> images = new ArrayList<String>();

    protected abstract int getLayoutId();

    /**
     * @param fromWhat 0 for the add cell, 1 for the delete cell
     */
    protected abstract int getIconRes(int fromWhat);

    protected abstract ImageView findImageView(View convertView);

    public final void setImages(List<String> images) {
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.isEmpty() ? 1 : images.size() + 2;
    }

    /**
     * The image at the position, null for the add and delete cells.
     */
    @Override
    public Object getItem(int position) {
        return position < images.size() ? images.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        }
        ImageView imageView = findImageView(view);
        if (imageView != null) {
            ImageDisplay.cancelDisplay(imageView);
            if (position < images.size()) {
                String image = images.get(position);
                ImageDisplay.displayPlain(imageView, image.contains("://") ? image : "file://" + image);
            } else {
                imageView.setImageResource(getIconRes(position - images.size()));
            }
        }
        return view;
    }
}
