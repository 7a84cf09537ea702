/*
 * Builds a tabbed course list screen. onCreate reads the category id and title, styles a
 * PagerSlidingTabStrip and fills a ViewPager with three CourseListFragment pages, for indexes 0 to
 * 2. The inner adapter serves those fixed fragments and labels each tab from the course_type
 * string array, which also sizes the tabs. Instead of detaching pages, the adapter pulls a page's
 * view out of the pager and puts it back later.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CourseListFragment;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;

import java.util.ArrayList;

public class CourseMainTab extends MGBaseFragmentActivity implements View.OnClickListener {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private String categoryId;
    private String title;
    /**
     * Loaded from R.array.course_type in onCreate and read by the adapter for tab titles, so it
     * must be set before the pager asks for them.
     */
    private String[] courseTypes;
    private TabPagerAdapter adapter;

    public static Intent newIntent(Context context, String categoryId, String title) {
        Intent intent = new Intent(context, CourseMainTab.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            finish();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_main_tab);
        // Extras must be present, as newIntent supplies them; with none, b is null and the
        // getString calls throw.
        Bundle b = getIntent().getExtras();
        categoryId = b.getString("category_id");
        title = b.getString("title");
        ViewUtil.showLeftBackButton(this.findViewById(R.id.title_left_img_btn), this);
        ((TextView) findViewById(R.id.title_text)).setText(StringUtils.nullToEmpty(title));
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        courseTypes = getResources().getStringArray(R.array.course_type);

        tabStrip.enableTextBold();//支持文字加粗
        tabStrip.enableSelectedTextBold();//选中加粗
        tabStrip.disableShouldExpand();//不支持全部平分显示
        Resources resources = getResources();
        tabStrip.setIndicatorColor(resources.getColor(R.color.tab_line_color));/*  设置viewpager下面tab的那根线条的颜色  */
        tabStrip.setIndicatorHeight(resources.getDimensionPixelOffset(R.dimen.tab_line_height));/*  设置viewpager下面tab的那根线条的高度  */
        tabStrip.setUnderlineColor(resources.getColor(R.color.tab_line_color));/*  设置viewpager下面tab的那根线条的颜色  */
        tabStrip.setTextColor(resources.getColor(R.color.second_text_color));/*  设置viewpager下面tab文字颜色  */
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.ts_30));/*  设置viewpager下面tab文字大小  */
        int width = getWindowManager().getDefaultDisplay().getWidth();

        // Splits the screen width evenly by the number of course types; for example, a 1080-pixel
        // display with three types gives 360-pixel tabs. The array must not be empty, since its
        // length is the divisor.
        tabStrip.setTabWidth(width / courseTypes.length);

        ArrayList<Fragment> list = new ArrayList<>();

        // Exactly three pages are made regardless of the array length. Because getPageTitle
        // indexes courseTypes by page position, the array needs at least three entries.
        for (int i = 0; i < 3; i++) {
            list.add(CourseListFragment.newInstance(categoryId, i));

        }
        adapter = new TabPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);

        tabStrip.setViewPager(viewPager);

        // The status bar height is applied to the window view only on KitKat and later, and only
        // when that height is positive. Translucent status is then turned on only if ViewUtil
        // reports the height was applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int inset = KeyboardUtils.getStatusBarHeight(this);
            if (inset > 0) {
                View view = findViewById(R.id.window);
                if (ViewUtil.applyStatusBarHeight(view, inset)) {
                    ViewUtil.setTranslucentStatus((Activity) this);
                }
            }
        }
    }

    public final class TabPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Does not call super, so the fragment stays attached. Only its view is removed from the
         * pager, and instantiateItem later re-adds that same view.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            Fragment f = getItem(position);
            if (f != null) {
                View view = f.getView();
                if (view != null) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public final int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public final Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return courseTypes[position];
        }

        /**
         * Reuses a fragment that is already added and has a view, putting the view back only if it
         * has no parent so it is never added to a second container. Every other case goes to
         * FragmentPagerAdapter, which attaches or adds the fragment under its own tag.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = getItem(position);
            if (fragment.isAdded()) {
                View view = fragment.getView();
                if (view != null) {
                    if (view.getParent() == null) {
                        container.addView(fragment.getView());
                    }
                    return fragment;
                }
            }
            return super.instantiateItem(container, position);
        }
    }
}
