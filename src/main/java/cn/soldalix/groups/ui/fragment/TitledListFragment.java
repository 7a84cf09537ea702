/*
 * Base for list screens with a back button. onCreate reads category_id and title from the
 * arguments, and the view inflates pref_list_view, sets the title and an empty view, then hands
 * the ListView to setUpList. Because of lifecycle order, categoryId and title are already set when
 * a subclass fills the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 带返回键的列表界面：标题为参数 title，参数 category_id 是所列内容所属的 id，列表为空时显示空白提示。
 */
public abstract class TitledListFragment extends BaseFragment implements View.OnClickListener {

    protected String categoryId;
    protected String title;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both fields stay null, and the title then shows empty.
        if (args != null) {
            categoryId = args.getString("category_id");
            title = args.getString("title");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
        ListView listView = (ListView) view.findViewById(R.id.list);
        // The empty view is attached before setUpList, so it is already in place when the subclass
        // sets its adapter.
        ViewUtil.setEmptyViewWithText(listView, getActivity(), View.NO_ID, null);
        setUpList(listView);
    }

    /** 给列表设适配器（和点击） */
    protected abstract void setUpList(ListView listView);

    @Override
    public void onClick(View v) {
        // Only the title's back button is handled, and any other clicked view is ignored.
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }
}
