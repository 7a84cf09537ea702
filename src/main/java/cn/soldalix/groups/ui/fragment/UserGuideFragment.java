/*
 * Shows a four-page user guide in a GuideViewPager, with an index bar that follows the selected
 * page. Every page except the last is a plain ImageView; the last is an inflated layout whose "go"
 * button exits the guide, as the back key does. Bitmaps are decoded when a page is instantiated
 * and kept through weak references by position, cleared from views in destroyItem, and recycled in
 * onDestroyView. If the stored guide version is already 6, the activity finishes at once;
 * otherwise 6 is written.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.rallatra.android.framework.util.BitmapUtils;
import cn.rallatra.android.framework.util.PrefsUtils;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GuideViewPager;
import cn.jalrovo.gz.yuyan.R;

import java.lang.ref.WeakReference;

public final class UserGuideFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, GuideViewPager.OnScrollListener {

    /**
     * The number of entries sets the page count, the size of the index bar, and which page is
     * last.
     */
    private static final int[] guideImages = new int[] {
            R.drawable.user_guide_1,
            R.drawable.user_guide_2,
            R.drawable.user_guide_3,
            R.drawable.user_guide_4};

    private IndexBar indexBar;
    private GuideViewPager pager;
    private BitmapFactory.Options decodeOptions;
    /**
     * Weak references let the garbage collector reclaim page bitmaps that are no longer in use; a
     * cleared entry is decoded again.
     */
    private SparseArray<WeakReference<Bitmap>> bitmapCache = new SparseArray<>(guideImages.length);

    /**
     * 新建一个 UserGuideFragment 实例
     * @return 新建的 UserGuideFragment 实例
     */
    public static UserGuideFragment newInstance() {
        return new UserGuideFragment();
    }

    @Override
    public boolean onBackPressed() {
        exitGuide();
        // Back always leaves the guide instead of moving to the previous page.
        return true;
    }

    @Override
    protected boolean useStatusBarPadding() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        int length = guideImages.length;
        View[] views = new View[length];
        for (int i = 0; i < length; i++) {
            // Only the last index, 3 with four images, gets the layout with the go button.
            if (i == length - 1) {
                View v = getLayoutInflater(savedInstanceState).inflate(R.layout.user_guide_last_page, pager, false);
                v.findViewById(R.id.go).setOnClickListener(this);
                views[i] = v;
            } else {
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                views[i] = imageView;
            }
        }

        GuidePagerAdapter adapter = new GuidePagerAdapter(getResources(), views);
        pager.setPageCount(length);
        pager.setAdapter(adapter);
        // A stored version of 6 means the guide has been seen, so the activity closes. Any other
        // value records 6 in the "default_v2" preferences.
        if (AppPreferences.getUserGuideVersion(getActivity()) == 6) {
            getActivity().finish();
        } else {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS).edit();
            editor.putInt("user_guide_version", 6);
            PrefsUtils.save(editor);
        }
    }

    private final class GuidePagerAdapter extends PagerAdapter {

        private Resources resources;
        private View[] views;

        public GuidePagerAdapter(Resources resources, View[] views) {
            this.resources = resources;
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The last page's object is the inflated layout, so its image is found by id; other
            // pages are the ImageView itself.
            if (object instanceof ImageView) {
                ((ImageView) object).setImageBitmap(null);
            } else {
                View image = ((View) object).findViewById(R.id.image);
                ((ImageView) image).setImageBitmap(null);
            }
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views[position];
            // A page view is reused each time it is instantiated, and adding a view that already
            // has a parent would throw, so it is only added once.
            if (v.getParent() == null) {
                container.addView(v);
            }

            WeakReference<Bitmap> bitmapRef = bitmapCache.get(position);
            Bitmap bitmap = bitmapRef != null ? bitmapRef.get() : null;
            // The page is decoded again when there is no cache entry or its weak reference has
            // been cleared.
            if (bitmap == null) {
                bitmap = BitmapUtils.decodeResource(resources, guideImages[position]);
            }
            if (v instanceof ImageView) {
                ImageView imageView = ((ImageView) v);
                imageView.setImageBitmap(bitmap);
            } else {
                View image = v.findViewById(R.id.image);
                ((ImageView) image).setImageBitmap(bitmap);
            }
            // Only decoded bitmaps are cached, so a failed decode is retried the next time the
            // page is shown.
            if (bitmap != null) {
                bitmapCache.put(position, new WeakReference<>(bitmap));
            }
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view == object;
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.user_guide, container, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        indexBar.setCurrentIndex(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (GuideViewPager) view.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        pager.setExceedDistance(getResources().getDimensionPixelSize(R.dimen.user_guide_exceed_distance));
        pager.setOnScrollListener(this);
        indexBar = (IndexBar) view.findViewById(R.id.index_bar);
        indexBar.setCount(guideImages.length);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go:
                exitGuide();
                break;
        }
    }

    private void exitGuide() {
        getActivity().finish();
        // No enter animation is used, and the closing activity plays activity_open_exit.
        getActivity().overridePendingTransition(0, R.anim.activity_open_exit);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 强制回收指南页面的Bitmap
        int size = bitmapCache.size();
        for (int i = 0; i < size; i++) {
            WeakReference<Bitmap> bitmapRef = bitmapCache.valueAt(i);
            if (null != bitmapRef) {
                Bitmap bitmap = bitmapRef.get();
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        bitmapCache.clear();
        bitmapCache = null;
    }
}
