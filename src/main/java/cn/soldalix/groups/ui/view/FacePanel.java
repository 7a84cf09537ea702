/*
 * Shows the face set as pages in a ViewPager, each page a grid of up to 20 faces followed by a
 * delete cell, with an IndexBar following the current page. populateFaces splits EmojiHelper.faces
 * into pages, builds a grid and adapter for each page, and hands the views to a pager adapter that
 * keeps them all alive. Grid taps come back to onItemClick, which turns page and cell into an
 * index for the faces and for the face_texts_zh string array. It reports that text to
 * FaceSelectListener, or a delete tap to DeleteListener. populateFaces needs the children found in
 * onFinishInflate.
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

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 表情视图;
 * <p/>
 * 依赖 {@link EmojiHelper}.
 */
public class FacePanel extends LinearLayout implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

    // 表情指示器
    private IndexBar indexBar;
    // 表情翻页控件
    private ViewPager viewPager;
    // 表情选择回调
    private FaceSelectListener faceListener;
    // 表情删除回调
    private DeleteListener deleteListener;

    /**
     * 填充全部表情
     */
    public final void populateFaces() {
        final int[] faces = EmojiHelper.faces;
        final int numPages = 21;
        final int length = faces.length;

        ArrayList<int[]> pages = new ArrayList<int[]>();

        for (int from = 0; ; ) {
            int page;
            // from + 21 - 1 gives each page 20 faces, leaving the 21st cell for delete. Example:
            // 45 faces give pages 0..20, 20..40 and 40..45, the last holding 5.
            int m = from + numPages - 1;
            page = Math.min(m, length);
            if (from > page) {
                throw new IllegalArgumentException();
            }
            if (from < 0 || from > faces.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            // page never exceeds length, so copyLen equals valuesLen and every page array is
            // filled completely.
            int valuesLen = page - from;
            int copyLen = Math.min(valuesLen, faces.length - from);
            int[] newArray = new int[valuesLen];
            System.arraycopy(faces, from, newArray, 0, copyLen);
            pages.add(newArray);
            from = page;
            // With no faces, the first pass adds one empty page and then stops.
            if (from >= length) {
                break;
            }
        }

        final int size = pages.size();
        indexBar.setCount(size);

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ArrayList<View> viewList = new ArrayList<View>(size);

        for (int i = 0; i < size; i++) {
            PanelOptimizedGridView grid = (PanelOptimizedGridView) inflater.inflate(R.layout.face_grid_view,
                    viewPager, false);
            // Each grid gets its own adapter over its slice of faces, and all grids share this
            // panel as click listener.
            grid.setRowCount(3);
            grid.captureBasePadding();
            grid.setOnItemClickListener(this);
            FaceGridAdapter adapter = new FaceGridAdapter(context);
            adapter.setFaces(pages.get(i));
            grid.setAdapter(adapter);
            viewList.add(grid);
        }

        FacePagerAdapter pagerAdapter = new FacePagerAdapter();
        pagerAdapter.setPages(viewList);
        viewPager.setAdapter(pagerAdapter);
    }

    public final void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public final void setFaceListener(FaceSelectListener faceListener) {
        this.faceListener = faceListener;
    }

    public FacePanel(Context context) {
        super(context);
    }

    public FacePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FacePanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
        indexBar = (IndexBar) findViewById(R.id.index_bar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cell 20 is the last of the 21 cells every page shows, and is the delete key on each
        // page.
        if (position == 20) {
            // 点击的删除键
            if (deleteListener != null) {
                deleteListener.onDeleteClick();
            }
        } else {
            // 点击的表情
            if (faceListener == null) {
                return;
            }
            // Pages hold 20 faces each, so e.g. page 2, cell 4 is face 44. The check skips indexes
            // past the end; blank cells on a short last page are also disabled by the adapter's
            // isEnabled.
            final int index = viewPager.getCurrentItem() * 20 + position;

            int[] faces = EmojiHelper.faces;
            if (index < faces.length) {
                // The string array is read on each tap and indexed like EmojiHelper.faces, so the
                // two must match in length and order.
                String[] faceTexts = getContext().getResources().getStringArray(R.array.face_texts_zh);
                faceListener.onFaceSelected(faceTexts[index]);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (indexBar != null) {
            indexBar.setCurrentPage(position);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // 表情选择监听器
    public interface FaceSelectListener {
        /**
         * 当选中某个表情时的响应
         *
         * @param faceText 被选中的表情对应的文字串
         */
        void onFaceSelected(String faceText);
    }

    // 表情删除监听器
    public interface DeleteListener {
        /**
         * 当被点击时的响应
         */
        void onDeleteClick();
    }

    // 表情页面
    private final class FacePagerAdapter extends PagerAdapter {

        // 页面队列
        private ArrayList<View> pages;

        public final void setPages(ArrayList<View> pages) {
            this.pages = pages;
        }

        private FacePagerAdapter() {
        }

        /**
         * Pages are never removed from the container, so instantiateItem adds only a view without
         * a parent, which keeps a revisited page from being added twice.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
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
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final int getCount() {
            return pages != null ? pages.size() : 0;
        }
    }

    // 表情表格适配器
    private final class FaceGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private Integer getFaceResId(int position) {
            return faces[position];
        }

        // 表情序列
        private int[] faces;

        public final void setFaces(int[] values) {
            faces = values;
        }

        public FaceGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // Always 21 cells, whatever the page holds, so the delete cell stays in the last slot
            // even on a short page.
            return 21;
        }

        @Override
        public final Object getItem(int position) {
            return getFaceResId(position);
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled cells are reused as they are; every branch below sets or clears the
                // image, so no stale face stays visible.
                view = inflater.inflate(R.layout.face_grid_item, parent, false);
            }

            ImageView imageView = (ImageView) view;
            if (position < faces.length) {
                imageView.setImageResource(getFaceResId(position));
            } else if (position == getCount() - 1) {
                // 最后一个单元格是删除键, 其余空出的单元格不显示图片
                imageView.setImageResource(R.drawable.ic_face_panel_delete_normal);
            } else {
                imageView.setImageDrawable(null);
            }
            return view;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Blank cells on a short page are disabled, so tapping them does nothing.
            return position == getCount() - 1 || position < faces.length;
        }
    }
}
