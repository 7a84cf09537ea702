/*
 * Shows the current user's groups from the local store in a one-line list, and opens a group's
 * member screen when one is tapped. onViewCreated builds the adapter, with this fragment as its
 * text source. onActivityCreated then starts a GroupListLoader. Each result is copied, passed
 * through removeExistingMembers, and set on the adapter. Subclasses change the behaviour through
 * hooks: the title, the group types given to the loader, the removal filter, and the click action.
 * The fragment serves as the list's click listener, the adapter's formatter, and the loader's
 * callbacks at the same time.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.loader.GroupListLoader.GroupItem;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 群组列表：列出当前用户在本地库里的群组（GroupListLoader），点一个群查看它的成员。
 * 子类可限定群组类型、去掉某些群组，或改变点击后的动作。
 */
public class BaseMemberListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Object>, ListAdapter.AdapterListener {

    /**
     * Null until onViewCreated runs; the loader callbacks check for that.
     */
    private ListAdapter<GroupItem> adapter;

    public static BaseMemberListFragment newInstance() {
        return new BaseMemberListFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    /** 标题 */
    protected String getTitleText() {
        return getString(R.string.select_group_to_view_members_title);
    }

    /** 列表是否可搜索；这里的列表没有搜索栏 */
    protected boolean isSearchable() {
        return false;
    }

    /** 只列出这些类型的群组；为 null 时列出全部 */
    protected String[] getGroupTypes() {
        // Read only when the loader is created, so changing the result later does not reload the
        // list.
        return null;
    }

    /**
     * 显示之前从读到的群组里去掉不该出现的
     * @param children 读到的群组（副本，可直接修改）
     */
    protected void removeExistingMembers(ArrayList<GroupItem> children) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, getTitleText());
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        ViewUtil.bindEmptyView(listView, view);
        // Uses the two-argument constructor, so the last row keeps its divider as well.
        adapter = new ListAdapter<GroupItem>(getActivity(), R.layout.pref_item_a);
        adapter.setAdapterListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0. initLoader reuses an existing loader with the same id and delivers its
        // last result again instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the header count belong to header views, not groups. This fragment adds
        // no headers itself, but the check still holds if a subclass adds one.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        // getItemAtPosition takes the headers into account, so position can be passed as it is.
        GroupItem item = (GroupItem) parent.getItemAtPosition(position);
        if (item != null) {
            onGroupClick(item);
        }
    }

    /** 点了一个群组：查看它的成员 */
    protected void onGroupClick(GroupItem item) {
        // Passes the group's id, number, name and type to the members screen.
        startActivity(GroupMembers.createIntent(getActivity(), item.getGId(), item.getNumber(),
                item.getName(), item.getType()));
    }

    @Override
    public CharSequence formatItem(Object item) {
        // The cast holds because this list only ever holds GroupItem objects.
        return StringUtils.nullToEmpty(((GroupItem) item).getName());
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The user id is read when the loader is created; a later change of user needs a new
        // loader.
        return new GroupListLoader(getActivity(), UserInfo.getInstance().getUserId(), getGroupTypes());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // A result can arrive after the fragment is detached or before its view exists; it is
        // ignored in both cases.
        if (!isAdded() || adapter == null) {
            return;
        }
        // 加载器保留着它的结果，这里在副本上去掉不显示的群组
        ArrayList<GroupItem> groups = new ArrayList<GroupItem>();
        if (data != null) {
            // The loader hands back an ArrayList of GroupItem, which explains the unchecked cast.
            groups.addAll((ArrayList<GroupItem>) data);
        }
        removeExistingMembers(groups);
        adapter.setItems(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        if (adapter != null) {
            // Drops the adapter's reference to the loader's data once that data is reset.
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
        }
    }
}
