/*
 * Builds and queues server queries for the province, city and area lists, and caches each
 * successful, non-empty reply under a per-user key. Each query method fills a RegionParams with
 * the user, category and parent id. It attaches that to a ResponseHeader along with a type code
 * (1792 provinces, 1793 cities, 1794 areas) and adds a GsonRequest expecting a RegionList to the
 * shared request queue. The same header is read back in onResponse, which uses the type to pick
 * the list to check and the params to build the cache key with buildKey.
 */
package cn.soldalix.groups.extend.school.query;

import android.content.Context;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.extend.school.model.RegionList;
import cn.soldalix.groups.logic.ContextHolder;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;

import java.util.ArrayList;

/**
 * 区域的查询操作
 */
public final class RegionQuery extends ContextHolder implements TransportResponse.ResponseListener {

    public RegionQuery(Context context) {
        super(context);
    }

    /**
     * 查询所有省份
     *
     * @param userId   用户Id
     * @param category 缓存键的类别部分
     * @param ts       数据版本
     * @param listener 回调接口
     */
    public final RequestHandle queryProvinces(String userId, String category, Long ts, final TransportResponse.ResponseListener listener) {
        // Province queries set no parent id, so parentId stays null and buildKey leaves that
        // segment out; the cached key becomes userId-category.
        final RegionParams params = new RegionParams();
        params.setUserId(userId);
        params.setCategory(category);
        final ResponseHeader header = new ResponseHeader();
        header.setType(1792);
        header.setExtra(params);
        // Method code 0 with a null body: ts only goes into the URL, while the header's type and
        // extra carry what onResponse needs later.
        final GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/common/query/province.json?ts=%1$d", ts), null, header,
                new ResponseDispatcher(this, listener), RegionList.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查询省份下的城市
     *
     * @param userId     用户Id
     * @param provinceId 省份Id
     * @param category   缓存键的类别部分
     * @param ts         数据版本
     * @param listener   回调接口
     */
    public final RequestHandle queryCities(String userId, String provinceId, String category, Long ts, final TransportResponse.ResponseListener listener) {
        final RegionParams params = new RegionParams();
        params.setUserId(userId);
        params.setCategory(category);
        // The province id doubles as the parent id, so cached city lists for different provinces
        // get distinct keys.
        params.setParentId(provinceId);
        final ResponseHeader header = new ResponseHeader();
        header.setType(1793);
        header.setExtra(params);
        final GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/common/query/city.json?provinceId=%1$s&ts=%2$d", provinceId, ts), null, header,
                new ResponseDispatcher(this, listener), RegionList.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查询城市下的区域
     * @param userId   用户Id
     * @param cityId   城市Id
     * @param category 缓存键的类别部分
     * @param ts       数据版本
     * @param listener 回调接口
     */
    public final RequestHandle queryAreas(String userId, String cityId, String category, Long ts, final TransportResponse.ResponseListener listener) {
        final RegionParams params = new RegionParams();
        params.setUserId(userId);
        params.setCategory(category);
        // As with cities, the city id becomes the key's middle segment: user "u1", city "c3",
        // category "area" gives "u1-c3-area".
        params.setParentId(cityId);
        final ResponseHeader header = new ResponseHeader();
        header.setType(1794);
        header.setExtra(params);
        final GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/common/query/area.json?cityId=%1$s&ts=%2$d", cityId, ts), null, header,
                new ResponseDispatcher(this, listener), RegionList.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Carries the values onResponse needs to build the cache key; it travels as the header's
     * extra, not in the request itself.
     */
    public final class RegionParams {
        private String userId;
        private String category;
        private String parentId;

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getCategory() {
            return category;
        }

        public final void setCategory(String category) {
            this.category = category;
        }

        public final String getParentId() {
            return parentId;
        }

        public final void setParentId(String parentId) {
            this.parentId = parentId;
        }
    }

    @Override
    public final void onResponse(TransportResponse response) {
        final ResponseHeader header = response.getHeader();
        int type = header.getType();
        switch (type) {
            case 1792: // 省份
            case 1793: // 城市
            case 1794: // 区域
                RegionList data = (RegionList) response.getData();
                // Only a reply with code 1 is considered; anything else, including null data, is
                // dropped without caching.
                if (data != null && data.getCode() == 1) {
                    // The type decides which list must be non-empty; a missing or empty list
                    // returns early, so whatever is already cached under that key is left as it
                    // was.
                    if (type == 1792) {
                        ArrayList<RegionList.Province> provinces = data.getProvinces();
                        if (provinces == null || provinces.isEmpty()) {
                            return;
                        }
                    } else if (type == 1793) {
                        ArrayList<RegionList.City> citys = data.getCitys();
                        if (citys == null || citys.isEmpty()) {
                            return;
                        }
                    } else {
                        ArrayList<RegionList.Area> areaList = data.getAreas();
                        if (areaList == null || areaList.isEmpty()) {
                            return;
                        }
                    }
                    // 缓存查询结果
                    RegionParams params = (RegionParams) header.getExtra();
                    // The cast holds because all three query methods put a RegionParams in the
                    // header extra for these types.
                    String userId = params.getUserId();
                    String key = buildKey(userId, params.getParentId(), params.getCategory());

                    // The whole RegionList is stored, not just the list that was checked, in the
                    // given user's cache area.
                    Utility.saveJsonCache(getContext(), userId, key, data);
                }
                break;
        }
    }

    /**
     * Joins userId, an optional parentId and category with dashes: ("u1","p9","city") gives
     * "u1-p9-city", while a blank parentId gives "u1-city". A null userId or category is appended
     * by StringBuilder as the text null.
     */
    public static String buildKey(String userId, String parentId, String category) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(userId).append("-");
        if (!StringUtils.isBlank(parentId)) {
            buffer.append(parentId).append("-");
        }
        buffer.append(category);
        return buffer.toString();
    }
}
