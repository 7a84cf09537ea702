/*
 * Shows the client stage categories of one CRM group as a list and lets the user pick one. On
 * activity creation it shows any cached category list first, then queries the server with the
 * cached timestamp, and a non-empty reply replaces the rows. Tapping a row sends the chosen stage
 * as one MetaData modification, and a successful reply finishes the screen. CategoryFilter marks
 * the row matching the preselected id or name.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.ClientListResponse;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.adapter.ItemAdapter;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 阶段列表
 */
public final class CrmClientStageFragment extends BasePrefListFragment {
    /**
     * Group whose stages are listed; it keys the cache, the query and the modification, and stays
     * null if no arguments were given.
     */
    private String groupNumber;
    /**
     * Preselected stage id and name, used only by CategoryFilter; either may be null, and a null
     * one never matches.
     */
    private String selectedCategoryId;
    private String selectedCategoryName;

    /**
     * 建立一个 CrmClientStageFragment 的实例
     *
     * @param data 传入的参数
     * @return 返回 CrmClientStageFragment 的实例
     */
    public static CrmClientStageFragment newInstance(Bundle data) {
        CrmClientStageFragment f = new CrmClientStageFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            groupNumber = data.getString("group_number");
            selectedCategoryId = data.getString("selected_category_id");
            selectedCategoryName = data.getString("selected_category_name");
        }
    }

    @Override
    protected ItemAdapter.ItemBinder createItemBinder() {
        return new CategoryFilter();
    }

    @Override
    protected ItemAdapter createAdapter() {
        ItemAdapter adapter = super.createAdapter();
        adapter.disableCheckMark();
        adapter.disableArrow();
        return adapter;
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.crm_client_info_stage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<CategoryResponse.CategoryInfo> categoryList = null;
        String userId = UserInfo.getInstance().getUserId();

        // Built from the same userId, "16" and groupNumber that the query below sends, so cached
        // and fetched lists cover the same categories.
        String key = CategoryRequests.buildCategoryKeyWithGroup(userId, "16", groupNumber);
        CategoryResponse categoryResp = Utility.readCacheJson(getActivity(), userId
                , key, CategoryResponse.class);
        // Sent with the query; it stays 0 when there is no cache entry or the entry has no ts, so
        // a first visit sends 0.
        long lastTs = 0L;
        if (categoryResp != null) {
            // 获取缓存
            lastTs = categoryResp.getTs() == null ? 0 : categoryResp.getTs();
            categoryList = categoryResp.getCategorys();
        }

        if (categoryList != null && !categoryList.isEmpty()) {
            showItems(categoryList, false);
        }

        initHandler();
        CategoryRequests categoryRequests = new CategoryRequests(getActivity().getApplicationContext());
        categoryRequests.queryCategoriesByGroup(userId, lastTs, "16", groupNumber, new ResponseCallback(this));
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies can arrive after the fragment is detached, when getActivity() would be null;
        // they are dropped then.
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Reply read as a ClientListResponse with code 1 as success; failure or a null body
            // hides the progress dialog and shows an error, while success leaves the dialog up and
            // finishes with a null Intent.
            case 4099: {
                ClientListResponse r = (ClientListResponse) response.getData();
                if (r == null || r.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                }
                finishWithResult((Intent) null);
                break;
            }
            // No progress dialog was shown for the category query, so failure only shows an error;
            // an empty or null list keeps the cached rows.
            case 1280: {
                CategoryResponse r = (CategoryResponse) response.getData();
                if (r == null || r.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                } else {
                    List<CategoryResponse.CategoryInfo> categoryList = r.getCategorys();
                    if (categoryList != null && !categoryList.isEmpty()) {
                        showItems(categoryList, true);
                    }
                }
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A null item or a category without an id makes the tap do nothing.
        CategoryResponse.CategoryInfo categoryInfo = (CategoryResponse.CategoryInfo) parent.getItemAtPosition(position);
        if (categoryInfo != null) {
            Long cId = categoryInfo.getId();
            if (cId != null) {
                // The userId field holds the category id and obj its name; extension carries the
                // group number.
                MetaData metaData = new MetaData();
                metaData.setMetaType("m_stage");
                metaData.setExtension(groupNumber);
                metaData.setUserId(cId);
                metaData.setObj(categoryInfo.getName());
                List<MetaData> metaDatas = new ArrayList<MetaData>(1);
                metaDatas.add(metaData);

                initHandler();
                showProgressDialog(getString(R.string.submitting_data), false);
                CrmManager manager = new CrmManager(getActivity().getApplicationContext());
                manager.modifyClients(metaDatas, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            }
        }
    }

    /**
     * Because && binds tighter than ||, an item matches if its id as decimal text equals
     * selectedCategoryId, both ids being non-null, or its name equals selectedCategoryName.
     * Example: selectedCategoryId "7" matches id 7L, since String.valueOf(7L) is "7".
     */
    private final class CategoryFilter implements ItemAdapter.ItemBinder {
        @Override
        public boolean matches(Object data) {
            CategoryResponse.CategoryInfo categoryInfo = (CategoryResponse.CategoryInfo) data;
            return categoryInfo != null
                    && (selectedCategoryId != null && categoryInfo.getId() != null
                    && selectedCategoryId.equals(String.valueOf(categoryInfo.getId()))
                    || (selectedCategoryName != null && selectedCategoryName.equals(categoryInfo.getName())));
        }

        @Override
        public CharSequence getLabel(Object data) {
            CategoryResponse.CategoryInfo categoryInfo = (CategoryResponse.CategoryInfo) data;
            return categoryInfo.getName();
        }
    }
}
