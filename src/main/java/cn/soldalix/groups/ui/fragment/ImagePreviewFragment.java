/*
 * Shows a swipeable preview of the image paths passed in the arguments, lets the user toggle each
 * image in or out of a selection, and hands that selection back through finishWithResult.
 * onViewCreated binds the views and listeners. onActivityCreated then reads the arguments, starts
 * the selection as a copy of every path, sums file sizes when the original option is enabled, and
 * attaches the pager adapter. refreshPage is the one place that redraws the "n/total" title, the
 * choose check, the complete button count and the size label. It runs at start, on every page
 * change and after every toggle. selectedList and originalSize are the shared state that the
 * choose click changes and that both result intents and refreshPage read.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * 图片预览
 */
public final class ImagePreviewFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Overwritten from "max_count" and used only in the complete button label; nothing here limits
     * how many paths can be selected.
     */
    private int maxCount = 18;
    /**
     * Every path shown in the pager, in fixed order and indexed by page position; it never
     * changes, unlike selectedList.
     */
    private String[] selectedPaths;
    private TextView sizeView;
    private Button completeButton;
    private ImageView originalCheck;
    private ImageView chooseCheck;
    private View originalView;
    private GalleryViewPager galleryPager;
    private PreviewPagerAdapter pagerAdapter;

    /**
     * Flipped by the select_original view and returned as "select_original" in both result
     * intents; it does not change originalSize.
     */
    private boolean selectOriginal;
    private boolean originalEnabled;
    /**
     * Total bytes of the selected files, formatted by Utility.formatFileSize; it stays 0 at start
     * when the original option is disabled, and the choose toggles add or subtract from that
     * starting value.
     */
    private long originalSize;
    /**
     * Page position of the image on screen; starting at 0 opens the pager on the first image, and
     * refreshPage keeps it in sync.
     */
    private int currentIndex = 0;
    /**
     * Current selection. Removed paths leave and re-added ones go to the end, so for paths
     * [a,b,c], deselecting then reselecting b gives [a,c,b].
     */
    private ArrayList<String> selectedList;

    /**
     * 生成器
     * @param arguments 参数
     * @return 生成浏览
     */
    public static ImagePreviewFragment newInstance(Bundle arguments) {
        ImagePreviewFragment f = new ImagePreviewFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.preview_images, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The same "selected_paths" and "select_original" keys are used in the result intents, so
        // the caller reads the result the way it builds the arguments.
        selectedPaths = args.getStringArray("selected_paths");
        selectOriginal = args.getBoolean("select_original", false);
        originalEnabled = args.getBoolean("original_enable", false);
        maxCount = args.getInt("max_count", 18);

        // With no paths the fragment pops or finishes at once, and the pager never gets an
        // adapter.
        if (selectedPaths == null || selectedPaths.length <= 0) {
            popOrFinish();
            return;
        }
        // A separate list, so toggling a selection never alters selectedPaths, which still drives
        // the pager and the title.
        selectedList = new ArrayList<String>();
        for (String path : selectedPaths) {
            selectedList.add(path);
        }

        if (!originalEnabled) {
            originalView.setVisibility(View.GONE);
        } else {
            // File.length returns 0 for a missing file, so such a path adds nothing to the total.
            for (String path : selectedPaths) {
                File file = new File(path);
                originalSize += file.length();
            }
            originalView.setVisibility(View.VISIBLE);
            originalCheck.setSelected(selectOriginal);
        }

        // Called directly so the title, check and button text are set for the first page without
        // waiting for a page-change callback.
        refreshPage(currentIndex);

        // This fragment is passed as the click listener, so taps on the preview images reach
        // onClick.
        pagerAdapter = new PreviewPagerAdapter(getActivity(), this);
        pagerAdapter.setPaths(selectedPaths);
        galleryPager.setAdapter(pagerAdapter);
        galleryPager.setCurrentItem(currentIndex);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                // Back returns the current selection without the "completed" extra, which is what
                // separates it from the done button's result.
                Intent data = new Intent();
                data.putExtra("selected_paths", selectedList);
                data.putExtra("select_original", selectOriginal);
                finishWithResult(data);
            }
            break;

            case R.id.choose: {
                // 选中
                String path = selectedPaths[currentIndex];
                if (selectedList == null) {
                    selectedList = new ArrayList<String>();
                }
                // The same file length is added on select and subtracted on deselect, so toggling
                // an image twice leaves originalSize where it was.
                if (selectedList.contains(path)) {
                    // 取消选择
                    File file = new File(path);
                    originalSize -= file.length();
                    selectedList.remove(path);
                } else {
                    // 选择
                    File file = new File(path);
                    originalSize += file.length();
                    selectedList.add(path);
                }
                refreshPage(currentIndex);
            }
            break;

            case R.id.title_right_btn: {
                // 完成
                if (selectedList != null && !selectedList.isEmpty()) {
                    Intent data = new Intent();
                    data.putExtra("selected_paths", selectedList);
                    data.putExtra("select_original", selectOriginal);
                    data.putExtra("completed", true);

                    finishWithResult(data);
                }
            }
            break;

            case R.id.select_original: {
                selectOriginal = !selectOriginal;
                originalCheck.setSelected(selectOriginal);
            }
            break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each settled page redraws the title and the choose check for that position.
        refreshPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        galleryPager = (GalleryViewPager) view.findViewById(R.id.gallery);
        galleryPager.addOnPageChangeListener(this);
        // Keeps the current page plus one on each side, so at most three adjacent positions are
        // live; the adapter's five-view pool depends on this.
        galleryPager.setOffscreenPageLimit(1);

        originalView = view.findViewById(R.id.original_view);
        originalCheck = (ImageView) view.findViewById(R.id.select_original);
        originalCheck.setOnClickListener(this);

        chooseCheck = (ImageView) view.findViewById(R.id.choose);
        chooseCheck.setOnClickListener(this);

        sizeView = (TextView) view.findViewById(R.id.size);
        completeButton = (Button) view.findViewById(R.id.title_right_btn);
        completeButton.setOnClickListener(this);
    }

    /**
     * The parameter shadows the field and is stored first, so onClick's choose case later reads
     * the page shown here.
     */
    private void refreshPage(int currentIndex) {
        this.currentIndex = currentIndex;
        if (selectedPaths != null) {
            // For example, index 0 of four paths shows "1/4".
            ViewUtil.setTitle(this, String.format("%d/%d", currentIndex + 1, selectedPaths.length));
            String path = selectedPaths[currentIndex];
            if (selectedList != null && selectedList.contains(path)) {
                this.chooseCheck.setSelected(true);
            } else {
                this.chooseCheck.setSelected(false);
            }
        }

        // A null or empty selection shows 0 on the button, which matches done being ignored in
        // that state.
        int count = 0;
        if (selectedList != null && !selectedList.isEmpty()) {
            count = selectedList.size();
        }
        completeButton.setText(getString(R.string.completed_with_count, count, this.maxCount));
        completeButton.setVisibility(View.VISIBLE);
        sizeView.setText(getString(R.string.original_img_size_fmt,
                Utility.formatFileSize(originalSize)));
    }

    /**
     * Inflates at most five item views and reuses them by position modulo 5; destroyItem does
     * nothing, so views stay attached to the container and are rebound instead of rebuilt.
     */
    private static final class PreviewPagerAdapter extends PagerAdapter {

        /**
         * Shared by every adapter instance. RGB_565 stores 2 bytes per pixel instead of 4, memory
         * caching lets revisited pages load quickly, and the EXIF setting lets the loader use the
         * photo's stored orientation.
         */
        private static DisplayImageOptions displayOptions
                = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.transparent)
                .considerExifParams(true)
                .build();
        private String[] paths;
        private LayoutInflater inflater;
        private ArrayList<View> itemViews;
        private View.OnClickListener clickListener;

        /**
         * 生成器
         *
         * @param context  上下文
         * @param listener 事件接收者
         */
        public PreviewPagerAdapter(Context context, View.OnClickListener listener) {
            inflater = LayoutInflater.from(context);
            clickListener = listener;
        }

        /**
         * 设置文件路径
         * @param paths 文件路径
         */
        public void setPaths(String[] paths) {
            this.paths = paths;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return paths == null ? 0 : paths.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 最多复用5个页面视图
            int realPosition = position % 5;
            if (itemViews == null) {
                itemViews = new ArrayList<View>();
            }

            // Fills the pool up to the needed slot; a first call for position 3 on an empty pool
            // inflates slots 0 to 3.
            if (itemViews.size() <= realPosition) {
                for (int i = itemViews.size(); i <= realPosition; i++) {
                    View itemView = inflater.inflate(R.layout.view_images_item, container, false);
                    TouchImageView itemImage = (TouchImageView) itemView.findViewById(R.id.image);
                    if (clickListener != null) {
                        itemImage.setOnClickListener(clickListener);
                    }
                    itemView.findViewById(R.id.progress).setVisibility(View.GONE);
                    itemViews.add(itemView);
                }
            }

            View item = itemViews.get(realPosition);
            TouchImageView imageView = (TouchImageView) item.findViewById(R.id.image);
            // A reused view is already attached because destroyItem never removes it, so it is
            // added to the container only once.
            if (item.getParent() == null) {
                container.addView(item);
            }

            // The real position, not the pool slot, selects the image, so a shared view shows the
            // right file.
            String path = paths[position];
            if (path.startsWith("/")) {
                path = String.format("file://%s", path);
            }
            ImageDisplay.getImageLoader().displayImage(path, imageView, displayOptions);

            // The view itself is the page key, which is why isViewFromObject compares identity.
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Points the gallery pager's mCurrentView at the primary page's TouchImageView, so it
            // refers to the image on screen.
            super.setPrimaryItem(container, position, object);
            ((GalleryViewPager) container).mCurrentView =
                    (TouchImageView) ((View) object).findViewById(R.id.image);
        }
    }
}
