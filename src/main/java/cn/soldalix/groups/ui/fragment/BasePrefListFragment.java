/*
 * Base list screen with a back button and a subclass-supplied title. showItems fills the list
 * through an ItemAdapter. The adapter is created on the first call from the subclass's item
 * binder; later calls replace its items and notify the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.ui.adapter.ItemAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 列表选择片段
 *
 */
public abstract class BasePrefListFragment<T> extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Assigned in onViewCreated, so it is null before the view exists.
     */
    private android.widget.ListView listView;

    protected final android.widget.ListView getListView() {
        return listView;
    }

    /**
     * 获取一个 itemAdapter
     * @return 结果
     */
    protected ItemAdapter<T> createAdapter() {
        // Each call builds a new adapter; showItems calls it only when the list has no adapter
        // yet.
        final ItemAdapter<T> adapter = new ItemAdapter<T>(getActivity());
        adapter.setItemBinder(createItemBinder());
        return adapter;
    }

    /**
     * 依赖 createAdapter 此一个方法
     * @return 结果
     */
    protected abstract ItemAdapter.ItemBinder<T> createItemBinder();

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        listView = (android.widget.ListView) view.findViewById(R.id.list);

        CharSequence titleText = getTitleText();
        if (titleText != null) {
            ViewUtil.setTitle(this, titleText);
        }
    }

    /**
     * 显示 itemAdapter 列表项
     * @param items 列表项
     * @param emptyView 是否显示 empty view
     */
    protected final void showItems(List<T> items, boolean emptyView) {
        // The first call installs a new adapter, and later calls reuse it, so createAdapter runs
        // once per list view.
        final ItemAdapter<T> adapter = (ItemAdapter<T>) listView.getAdapter();
        if (adapter == null) {
            final ItemAdapter<T> itemAdapter = createAdapter();
            itemAdapter.setItems(items);
            listView.setAdapter(itemAdapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        // The empty view is attached only when it is requested, the items are null or empty, and
        // no empty view is set yet. Once set, it stays attached for later calls.
        if (emptyView && (items == null || items.isEmpty()) && listView.getEmptyView() == null) {
            final View v = getView();
            if (v != null) {
                final View emptyViewObj = v.findViewById(R.id.empty_view);
                listView.setEmptyView(emptyViewObj);
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to a row tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    /**
     * 覆盖次方法返回标题文本
     */
    protected abstract CharSequence getTitleText();
}
