/*
 * Builds and queues network requests that query or add categories, and caches successful query
 * replies as JSON. Each request method fills a CategoryParams with its school, group and category
 * ids and attaches it, with a numeric type, to a ResponseHeader. That header goes into a
 * GsonRequest whose dispatcher is given both this object and the caller's listener. When a reply
 * arrives, onResponse reads the type and the same CategoryParams back from the header, then picks
 * a cache key from the static key helpers. Caching therefore depends on every request storing its
 * params as the header extra.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;

import java.util.ArrayList;

/**
 * Keeps its context through ContextHolder and uses it both to build requests and, in onResponse,
 * to write the cache.
 */
public final class CategoryRequests extends ContextHolder implements TransportResponse.ResponseListener {

    public CategoryRequests(Context context) {
        super(context);
    }

    /**
     * Key for cached category lists of a school and group: ("s1", "g2") gives "category_s1_g2". A
     * null id is formatted as the text "null".
     */
    public static String buildCategoryKey(String schoolId, String categoryId) {
        return String.format("category_%1$s_%2$s", schoolId, categoryId);
    }

    /**
     * Adds the category id as a third part: ("s1", "g2", "c3") gives "category_s1_g2_c3". A blank
     * category id falls back to buildCategoryKey, so ("s1", "g2", "") gives "category_s1_g2".
     */
    public static String buildCategoryKeyWithGroup(String schoolId, String groupId, String categoryId) {
        if (StringUtils.isBlank(categoryId)) {
            return buildCategoryKey(schoolId, groupId);
        }
        return String.format("category_%1$s_%2$s_%3$s", schoolId, groupId, categoryId);
    }

    /**
     * Uses a separate "column_category_" prefix, so these keys cannot match the "category_" keys
     * above: ("s1", "c3") gives "column_category_s1_c3".
     */
    public static String buildColumnCategoryKey(String schoolId, String categoryId) {
        return String.format("column_category_%1$s_%2$s", schoolId, categoryId);
    }

    public final RequestHandle queryCategories(String schoolId, long ts, String groupId, final TransportResponse.ResponseListener l) {
        ResponseHeader head = new ResponseHeader();
        // Type 1280 makes onResponse cache the reply; with no category id set, the key is
        // category_<school>_<group>.
        head.setType(1280);
        final CategoryParams params = new CategoryParams();
        params.setSchoolId(schoolId);
        params.setGroupId(groupId);
        head.setExtra(params);

        // This object is registered through the dispatcher alongside the caller's listener, which
        // is how onResponse gets to see the reply.
        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/category/query/%1$s.json?ts=%2$d", groupId, ts),
                null,
                head,
                new ResponseDispatcher(this, l),
                CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    public final RequestHandle queryCategoriesByGroup(String schoolId, long ts, String groupId, String categoryId, final TransportResponse.ResponseListener l) {
        ResponseHeader head = new ResponseHeader();
        head.setType(1280);
        final CategoryParams params = new CategoryParams();
        params.setSchoolId(schoolId);
        params.setGroupId(groupId);
        // Unlike queryCategories, the category id is stored too, so the cache key becomes
        // category_<school>_<group>_<category>. In the URL the category id fills the groupId query
        // parameter.
        params.setCategoryId(categoryId);
        head.setExtra(params);

        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/category/query/%1$s.json?ts=%2$d&groupId=%3$s", groupId, ts, categoryId),
                null,
                head,
                new ResponseDispatcher(this, l),
                CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    // 门户二级分类
    public final RequestHandle queryPortalSecondCategories(String schoolId, long ts, String categoryId, final TransportResponse.ResponseListener l) {
        // Type 1285 routes the reply to the column-category branch of onResponse. No group id is
        // set because that branch keys only by school and category id.
        ResponseHeader head = new ResponseHeader();
        head.setType(1285);
        final CategoryParams params = new CategoryParams();
        params.setSchoolId(schoolId);
        params.setCategoryId(categoryId);
        head.setExtra(params);

        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/portal/category/second/all/%1$s.json?ts=%2$d", categoryId, ts),
                null,
                head,
                new ResponseDispatcher(this, l),
                CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    public final RequestHandle queryChildCategories(String schoolId, long ts, String groupId, String categoryId, final TransportResponse.ResponseListener l) {
        ResponseHeader head = new ResponseHeader();
        // Type 1281 is cached by the same key rule as 1280, so a child-category reply for the same
        // school, group and category overwrites an entry written by queryCategoriesByGroup.
        head.setType(1281);
        final CategoryParams params = new CategoryParams();
        params.setSchoolId(schoolId);
        params.setGroupId(groupId);
        params.setCategoryId(categoryId);
        head.setExtra(params);

        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/category/query/child/%1$s.json?ts=%2$d", categoryId, ts),
                null,
                head,
                new ResponseDispatcher(this, l),
                CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    public final RequestHandle querySubjectUnits(String schoolId, long ts, String groupId, String categoryId, final TransportResponse.ResponseListener l) {
        ResponseHeader head = new ResponseHeader();
        // Type 1282 shares that key rule as well, so subject units land in the same cache slot as
        // other replies with the same ids.
        head.setType(1282);
        final CategoryParams params = new CategoryParams();
        params.setSchoolId(schoolId);
        params.setGroupId(groupId);
        params.setCategoryId(categoryId);
        head.setExtra(params);

        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/subject/query/unit/%1$s.json?ts=%2$d", categoryId, ts),
                null,
                head,
                new ResponseDispatcher(this, l),
                CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    public final RequestHandle addCategory(String schoolId, String groupId, String categoryId, CategoryInfo category, final TransportResponse.ResponseListener l) {
        ResponseHeader head = new ResponseHeader();
        // Type 1284 has no case in onResponse, so adding a category writes nothing to the cache.
        head.setType(1284);
        final CategoryParams params = new CategoryParams();
        params.setSchoolId(schoolId);
        params.setGroupId(groupId);
        params.setCategoryId(categoryId);
        head.setExtra(params);

        // The single category is wrapped in a one-element list inside a CategoryResponse, so the
        // body has the same shape that query replies are parsed into.
        ArrayList<CategoryInfo> list = new ArrayList<CategoryInfo>();
        list.add(category);
        CategoryResponse r = new CategoryResponse();
        r.setCategorys(list);

        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/category/add.json"),
                r.toJson(),
                head,
                new ResponseDispatcher(this, l),
                CategoryResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    // 请求成功后将分类列表写入缓存
    @Override
    public final void onResponse(TransportResponse response) {
        // Only successful replies (code 1) with a non-empty list are cached. A null reply, another
        // code, or a null or empty list leaves any existing cache entry untouched. Types without a
        // case, such as 1284, are ignored.
        ResponseHeader head = response.getHeader();
        switch (head.getType()) {
            case 1280:
            case 1281:
            case 1282:
            case 1283: {
                CategoryResponse res = (CategoryResponse) response.getData();
                if (res != null && res.getCode() == 1) {
                    ArrayList<CategoryInfo> data = res.getCategorys();
                    if (data != null && !data.isEmpty()) {
                        // The cast relies on every request of these types having set a
                        // CategoryParams as the header extra.
                        CategoryParams params = (CategoryParams) head.getExtra();
                        String schoolId = params.getSchoolId();
                        String groupId = params.getGroupId();
                        String cid = params.getCategoryId();
                        // Example: school "s1", group "g2" and category "c3" give
                        // "category_s1_g2_c3"; with a blank category the key stays
                        // "category_s1_g2".
                        String key = buildCategoryKey(schoolId, groupId);
                        if (!StringUtils.isBlank(cid)) {
                            key = buildCategoryKeyWithGroup(schoolId, groupId, cid);
                        }
                        // Code that reads this cache must build the key with the same helper and
                        // ids to find the entry.
                        Utility.saveJsonCache(getContext(), schoolId, key, res);
                    }
                }
                break;
            }
            case 1285: {
                CategoryResponse res = (CategoryResponse) response.getData();
                if (res != null && res.getCode() == 1) {
                    ArrayList<CategoryInfo> data = res.getCategorys();
                    if (data != null && !data.isEmpty()) {
                        CategoryParams params = (CategoryParams) head.getExtra();
                        String schoolId = params.getSchoolId();
                        String pid = params.getCategoryId();
                        // Keyed by school and parent category id only: ("s1", "c3") gives
                        // "column_category_s1_c3".
                        String key = buildColumnCategoryKey(schoolId, pid);
                        Utility.saveJsonCache(getContext(), schoolId, key, res);
                    }
                }
                break;
            }
        }
    }

    /**
     * Carries a request's ids from the sending method to onResponse through the header extra. As a
     * non-static inner class, each instance also holds a reference to its CategoryRequests.
     */
    public final class CategoryParams {

        private String schoolId;
        private String groupId;
        private String categoryId;

        public final String getSchoolId() {
            return schoolId;
        }

        public final void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final String getCategoryId() {
            return categoryId;
        }

        public final void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
    }
}
