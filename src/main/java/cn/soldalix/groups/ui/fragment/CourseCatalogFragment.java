package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 课程目录：分类树最后一级（CourseCategoryFragment 的类型 9）下一门课程的单元
 * （/rest/subject/query/unit/{id}.json，先显示缓存）。点一个单元，以 category_id、category_name
 * 结束本界面，结果沿分类各级返回。
 */
public final class CourseCatalogFragment extends TitledListFragment implements AdapterView.OnItemClickListener {

    /** 打开目录的那一级分类的类型，用作查询和缓存的分组 */
    private static final String CATALOG_TYPE = "9";

    private CategoryAdapter adapter;

    public static CourseCatalogFragment newInstance(Bundle args) {
        CourseCatalogFragment f = new CourseCatalogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void setUpList(ListView listView) {
        listView.setOnItemClickListener(this);
        adapter = new CategoryAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = UserInfo.getInstance().getUserId();
        String key = CategoryRequests.buildCategoryKeyWithGroup(userId, CATALOG_TYPE, categoryId);
        CategoryResponse r = Utility.readCacheJson(getActivity().getApplicationContext(), userId, key,
                CategoryResponse.class);
        long ts = 0;
        if (r != null) {
            if (r.getTs() != null) {
                ts = r.getTs();
            }
            showUnits(r.getCategorys());
        }
        initHandler();
        new CategoryRequests(getActivity().getApplicationContext()).querySubjectUnits(userId, ts, CATALOG_TYPE,
                categoryId, new ResponseCallback(this));
    }

    private void showUnits(List<CategoryInfo> units) {
        if (units != null && !units.isEmpty()) {
            adapter.setData(units);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        if (response.getHeader().getType() == 1282) {
            CategoryResponse r = (CategoryResponse) response.getData();
            if (r != null && r.getCode() == 1) {
                showUnits(r.getCategorys());
            } else {
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryInfo unit = (CategoryInfo) parent.getItemAtPosition(position);
        if (unit == null || unit.getId() == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("category_id", String.valueOf(unit.getId()));
        data.putExtra("category_name", unit.getName());
        finishWithResult(data);
    }
}
