/*
 * Panel that splits a list of media items into grids of at most eight and shows them in a
 * ViewPager, with an IndexBar marking the current page. setItems builds every page view up front
 * and hands them all to a pager adapter that keeps them. It uses the pager and the index bar
 * directly, so onFinishInflate must have found both first. A tap on any grid item is passed to the
 * OnItemSelectListener along with the MediaItem from that grid's adapter.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class MediaPanel extends LinearLayout implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

    public interface OnItemSelectListener {
        public void onItemSelected(MediaItem item);
    }

    /**
     * Item data: a type code, a title and an icon resource, where iconRes can only be set through
     * setImageIcon.
     */
    public static final class MediaItem {
        private String type;
        private String title;
        private int iconRes;

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final int getIconRes() {
            return iconRes;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final String getTitle() {
            return title;
        }

        public final void setImageIcon() {
            iconRes = R.drawable.btn_footer_panel_image;
        }
    }

    private ViewPager viewPager;
    private IndexBar indexBar;

    private OnItemSelectListener listener;

    public MediaPanel(Context context) {
        super(context);
    }

    public MediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MediaPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds the image entry with type "1", its localized title and the image icon.
     */
    public final MediaItem createImageItem() {
        MediaItem item = new MediaItem();
        item.setType("1");
        item.setTitle(getContext().getString(R.string.im_footer_panel_image));
        item.setImageIcon();
        return item;
    }

    public final void setOnItemSelectListener(OnItemSelectListener l) {
        this.listener = l;
    }

    /**
     * Example: 19 items give pages of 8, 8 and 3, and the index bar count is 3. An empty list
     * gives one empty page, because the loop below always runs once.
     */
    public final void setItems(ArrayList<MediaItem> items) {
        int size = items.size();
        MediaItem[] itemArr = items.toArray(new MediaItem[size]);
        ArrayList<MediaItem[]> pageItems = new ArrayList<MediaItem[]>();

        // 每页最多 8 项
        int start = 0;
        do {
            int index = Math.min(start + 8, size);
            MediaItem[] pageItem = new MediaItem[index - start];
            System.arraycopy(itemArr, start, pageItem, 0, pageItem.length);
            pageItems.add(pageItem);
            // Stops once the current page reaches the last item.
            if (index >= size) {
                break;
            }
            start = index;
        } while (true);

        size = pageItems.size();
        indexBar.setCount(size);

        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ArrayList<View> views = new ArrayList<View>(size);

        for (int i = 0; i < size; i++) {
            // The pager is passed only for layout params, and the pager adapter adds the view when
            // the page is instantiated.
            PanelOptimizedGridView gridView = (PanelOptimizedGridView) inflater.inflate(R.layout.media_panel_grid_view, viewPager, false);
            gridView.setRowCount(2);
            gridView.captureBasePadding();
            // Every page shares this panel as its click listener, and onItemClick tells pages
            // apart through the clicked grid's adapter.
            gridView.setOnItemClickListener(this);
            MediaGridAdapter adapter = new MediaGridAdapter(context);
            adapter.setItems(pageItems.get(i));
            gridView.setAdapter(adapter);
            views.add(gridView);
        }

        PanelPagerAdapter pagerAdapter = new PanelPagerAdapter();
        pagerAdapter.setPages(views);
        // Setting a new adapter replaces any pages built by an earlier call.
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.viewPager = (ViewPager) findViewById(R.id.view_pager);

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }

        this.indexBar = (IndexBar) findViewById(R.id.index_bar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OnItemSelectListener l = this.listener;
        if (l != null) {
            // getItemAtPosition reads from the clicked grid's adapter, which returns the MediaItem
            // from that page's array.
            l.onItemSelected((MediaItem) parent.getItemAtPosition(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the index bar's selected position in step with the page shown.
        if (indexBar != null) {
            indexBar.setSelectedIndex(position);
        }
    }

    /**
     * Holds every page view for the life of the adapter. destroyItem is empty, so pages stay
     * attached to the pager, and instantiateItem adds a view only if it has no parent yet.
     */
    private final class PanelPagerAdapter extends PagerAdapter {

        private ArrayList<View> pages;

        public final void setPages(ArrayList<View> pages) {
            this.pages = pages;
        }

        @Override
        public final void destroyItem(ViewGroup container,
                                      int position,
                                      Object object) {

        }

        @Override
        public final int getCount() {
            // Returns 0 before setPages is called.
            return pages != null ? pages.size() : 0;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            if (view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object obj) {
            // The page objects are the views themselves, as instantiateItem returns them.
            return view == obj;
        }
    }

    /**
     * Adapter over one page's item array, with ViewHolder tags used to reuse item views.
     */
    private final class MediaGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private MediaItem[] items;

        public MediaGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public final void setItems(MediaItem[] items) {
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public final Object getItem(int i) {
            return items[i];
        }

        @Override
        public final long getItemId(int i) {
            // Every item reports id 0, and hasStableIds returns false.
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            // New views get a ViewHolder tag, and recycled views reuse theirs so findViewById is
            // not called again.
            if (convertView == null) {
                view = inflater.inflate(R.layout.media_panel_grid_item, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.title = (TextView) view.findViewById(R.id.title);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final MediaItem item = items[position];
            holder.icon.setImageResource(item.getIconRes());
            holder.title.setText(item.getTitle());
            return view;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        public final class ViewHolder {
            public ImageView icon;
            public TextView title;
        }
    }
}
