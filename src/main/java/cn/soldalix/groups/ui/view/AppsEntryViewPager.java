/*
 * Splits a flat item list into pages of at most ITEM_LIMIT entries, each shown as a grid inside a
 * view pager. Grids are inflated once and kept in a list by page index, so later calls rebind new
 * slices into existing grids instead of inflating again. A caller-supplied provider turns each raw
 * item into an icon and text, and taps on any grid cell are passed back as the raw item object.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class AppsEntryViewPager extends ViewPager implements AdapterView.OnItemClickListener {

    private LayoutInflater inflater;

    /**
     * Grid views by page index, kept across calls; grids past the current page count stay cached
     * but are not handed to the pager.
     */
    private ArrayList<GridView> views;

    private ItemInfoProvider itemInfo;

    private ItemClickListener clickListener;

    private PanelPagerAdapter pagerAdapter;

    /**
     * Items per page; the panel uses the same value to count pages for its index bar.
     */
    public final static int ITEM_LIMIT = 8;

    /**
     * A nonzero icon resource makes the grid show that local image; zero makes it load an image
     * through the image helper.
     */
    public interface ItemInfoProvider<T> {
        int getIconRes(T obj);

        String getIconUrl(T obj);

        String getTitle(T obj);

        String getSubtitle(T obj);
    }

    public interface ItemClickListener {
        void onItemSelected(Object item);
    }

    public AppsEntryViewPager(Context context) {
        super(context);
    }

    public AppsEntryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setItemInfo(ItemInfoProvider info) {
        itemInfo = info;
    }

    public final void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public final synchronized void setItems(ArrayList items) {
        populatePages(items, R.layout.apps_entry_grid_view, true);
    }

    /**
     * The layout resource must inflate a PanelOptimizedGridView, because cached and new grids are
     * cast to it. styleGrid only affects grids inflated during this call, so a reused grid keeps
     * its earlier styling.
     */
    public final synchronized void populatePages(ArrayList items,
            int layoutRes, boolean styleGrid) {

        ArrayList<View> pagerViews = null;
        // The do/while(false) lets null or empty input break straight to the adapter step, leaving
        // pagerViews null so the pager shows zero pages.
        do {
            if (items == null || items.isEmpty()) {
                break;
            }
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }
            if (views == null) {
                views = new ArrayList<GridView>();
            }
            pagerViews = new ArrayList<View>();

            int itemCount = items.size();
            int pageCount = (int) Math.ceil(itemCount / (float) ITEM_LIMIT);
            Object[] itemArr = items.toArray();
            int from, to;

            for (int i = 0; i < pageCount; ++i) {
                from = i * ITEM_LIMIT;
                // The last page takes whatever remains; for example, 19 items give 3 pages of 8, 8
                // and 19 - 16 = 3 items.
                to = (i == pageCount - 1 ? itemCount - from : ITEM_LIMIT);
                Object[] copy = new Object[to];
                System.arraycopy(itemArr, i * ITEM_LIMIT, copy, 0, copy.length);
                PanelOptimizedGridView grid;
                // A cached grid is reused by page index; the same holds for its adapter, which is
                // given the new slice and told the data changed.
                if (i < views.size()) {
                    grid = (PanelOptimizedGridView) views.get(i);
                } else {
                    grid = (PanelOptimizedGridView) inflater.inflate(
                            layoutRes, this, false);
                    if (styleGrid) {
                        grid.setRowCount(2);
                        grid.setRowSpacing(getResources().getDimensionPixelOffset(
                                R.dimen.apps_entry_panel_grid_vertical_spacing));
                        grid.captureBasePadding();
                    }
                    grid.setOnItemClickListener(this);
                    views.add(grid);
                }
                GridPanelAdapter adapter = (GridPanelAdapter) grid.getAdapter();
                if (adapter == null) {
                    adapter = new GridPanelAdapter(getContext(), inflater);
                    adapter.bindItems(copy, itemInfo);
                    grid.setAdapter(adapter);
                } else {
                    adapter.bindItems(copy, itemInfo);
                    adapter.notifyDataSetChanged();
                }
                pagerViews.add(grid);
            }
        } while (false);

        if (pagerAdapter == null) {
            pagerAdapter = new PanelPagerAdapter();
        }
        pagerAdapter.setPageViews(pagerViews);
        // The adapter is set again on every call so the pager rebuilds its pages from the new
        // list, even when it is the same adapter object.
        setAdapter(pagerAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's object, which is the original item from the
        // bound slice.
        if (clickListener != null) {
            clickListener.onItemSelected(parent.getItemAtPosition(position));
        }
    }

    private final class PanelPagerAdapter extends PagerAdapter {

        private ArrayList<View> pageViews;

        public final void setPageViews(ArrayList<View> views) {
            this.pageViews = views;
        }

        @Override
        public final int getCount() {
            return pageViews != null ? pageViews.size() : 0;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * A page view that already has a parent is reused as is; adding it again would fail
         * because a view can have only one parent.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View pageView = pageViews.get(position);
            if (pageView.getParent() == null) {
                container.addView(pageView);
            }
            return pageView;
        }

        /**
         * Pages are never removed from the container, so every page view stays attached once the
         * pager has shown it.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    private final class GridPanelAdapter extends BaseAdapter {

        private Object[] items;

        private ItemInfoProvider itemInfo;

        private LayoutInflater inflater;

        private ImageDisplayHelper imageLoader;

        public GridPanelAdapter(Context context, LayoutInflater inflater) {
            imageLoader = ImageDisplayHelper.getInstance(context);
            this.inflater = inflater;
        }

        public final void bindItems(Object[] objs, ItemInfoProvider itemInfo) {
            this.items = objs;
            this.itemInfo = itemInfo;
        }

        @Override
        public final int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public final Object getItem(int position) {
            return items[position];
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A view holder is stored as the tag of each inflated cell so a recycled cell skips
            // the findViewById lookups.
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apps_entry_grid_item, parent, false);
                holder = new ItemViewHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.name);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            Object obj = getItem(position);

            int resId = itemInfo.getIconRes(obj);
            // Cancelling any pending load on this icon stops a recycled cell's earlier image
            // request from replacing the local resource.
            if (resId != 0) {
                imageLoader.cancelDisplay(holder.icon);
                holder.icon.setImageResource(resId);
            } else {
                imageLoader.displayImage(holder.icon, itemInfo.getSubtitle(obj),
                        itemInfo.getTitle(obj));
            }
            // A null string from the provider is shown as empty text.
            holder.title.setText(StringUtils.nullToEmpty(itemInfo.getIconUrl(obj)));

            return convertView;
        }

        private final class ItemViewHolder {
            public ImageView icon;
            public TextView title;
        }
    }
}
