/*
 * Issues subscription requests on the app-wide request queue and acts as the listener paired with
 * the caller's in each ResponseDispatcher. Each request marks its header with a type and an extra:
 * keyword searches carry a SubscribeQuery, the user query carries the user id string, and adding a
 * subscription carries the SubscribeItem it sends. onResponse handles only the user query and the
 * add. On code 1 it converts the SubscribeResponse into a GroupListResp and saves it through
 * GroupManager; keyword search results are not stored here.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.Uri;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.SubscribeResponse;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 订阅管理类
 */
public final class SubscribeManager extends ContextHolder implements TransportResponse.ResponseListener {

    /**
     * 构造订阅管理类
     * @param context 用于控制管理类的上下文实例
     */
    public SubscribeManager(Context context) {
        super(context);
    }

    /**
     * 按关键字查询订阅信息的列表
     * @param keyword 关键字
     * @param page 分页
     * @param type 查询类型
     * @param l 响应{@code ResponseListener}实例，用于接收查询响应
     * @return 返回 RequestHandle 实例
     */
    public final RequestHandle queryByKeyword(String keyword, int page, int type, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        SubscribeQuery q = new SubscribeQuery();
        q.setKeyword(keyword);
        q.setPage(page);
        q.setType(type);
        header.setExtra(q);
        // Type 3586 has no case in onResponse, so search results are not saved locally; the extra
        // records the keyword, page and type this request used.
        header.setType(3586);

        // Page is formatted as an integer and the keyword is URI-encoded, e.g. "a b" becomes
        // "a%20b"; type is kept in the extra but not sent.
        GsonRequest request = new GsonRequest<SubscribeResponse>(
                getContext(),
                0,
                ServerUrls.formatUrl("/rest/subscribe/query/list/keyword.json?page=%1$d&keyword=%2$s", page, Uri.encode(keyword)),
                null,
                header,
                new ResponseDispatcher(this, l),
                SubscribeResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 查用户订阅群组信息
     *
     * @param userId 用户编号
     * @param l      响应{@code ResponseListener}实例，用于接收查询响应
     * @return 返回 RequestHandle 实例
     */
    public final RequestHandle querySubscribe(String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // Type 3584 with the user id string as extra; onResponse skips saving when that id is
        // blank.
        header.setType(3584);
        header.setExtra(userId);
        GsonRequest request = new GsonRequest<SubscribeResponse>(
                getContext(),
                0,
                ServerUrls.getServerUrl("/rest/subscribe/query.json"),
                null,
                header,
                new ResponseDispatcher(this, l),
                SubscribeResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 添加订阅关系
     * @param groupId 组编号
     * @param userId 用户编号
     * @param status 状态
     * @param l 响应{@code ResponseListener}实例，用于接收查询响应
     * @return 返回 RequestHandle 实例
     */
    public final RequestHandle addSubscribe(String groupId, String userId, String status, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // The same item serves as the header extra and, wrapped in a one-element list, as the JSON
        // body, so the body is an array even for a single subscription.
        SubscribeResponse.SubscribeItem item = new SubscribeResponse.SubscribeItem();
        item.setUserId(userId);
        item.setGroupId(groupId);
        item.setStatus(status);
        header.setType(3585);
        header.setExtra(item);
        Gson gson = GsonProvider.getGson();
        ArrayList<SubscribeResponse.SubscribeItem> list = new ArrayList<SubscribeResponse.SubscribeItem>();
        list.add(item);
        GsonRequest request = new GsonRequest<SubscribeResponse>(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/subscribe/add.json"),
                gson.toJson(list),
                header,
                new ResponseDispatcher(this, l),
                SubscribeResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Both handled types require a non-blank user id, non-null data and code 1 before saving;
     * other types such as 3586 fall to default and store nothing.
     */
    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader h = response.getHeader();
        switch (h.getType()) {
            case 3584: {
                String userId = (String) h.getExtra();
                if (!StringUtils.isBlank(userId)) {
                    SubscribeResponse list = (SubscribeResponse) response.getData();
                    if (list != null && list.getCode() == 1) {
                        Context context = getContext();
                        saveSubscribeResult(list, userId);
                    }
                }
                break;
            }

            case 3585: {
                // For 3585 the user id comes from the SubscribeItem extra set in addSubscribe, so
                // the extra must be of that type.
                String userId = ((SubscribeResponse.SubscribeItem) h.getExtra()).getUserId();
                if (!StringUtils.isBlank(userId)) {
                    SubscribeResponse list = (SubscribeResponse) response.getData();
                    if (list != null && list.getCode() == 1) {
                        Context context = getContext();
                        saveSubscribeResult(list, userId);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 将SubscribeResponse的数据转化为GroupListResp
     *
     * @param response SubscribeResponse
     * @param userId 用户编号
     */
    private void saveSubscribeResult(SubscribeResponse response, String userId) {
        //数据转化
        GroupListResp groupListResp = new GroupListResp();
        // Maps subscribes onto groups and copies both relation lists, giving GroupManager the
        // GroupListResp shape it saves.
        groupListResp.setGroups(response.getSubscribes());
        groupListResp.setAppRelations(response.getAppRelations());
        groupListResp.setRelations(response.getRelations());

        // Passes false as the fourth argument and 0 as the last, where CrmManager passes 1.
        GroupManager.saveGroupInfos(getContext(), groupListResp, userId,
                false, 0);

    }

    /**
     * Carries the search parameters in the request header extra; being a non-static inner class,
     * each instance holds a reference to its SubscribeManager.
     */
    public final class SubscribeQuery {
        private int type;
        private int page;
        private String keyword;

        public final int getType() {
            return type;
        }

        public final void setType(int v) {
            type = v;
        }

        public final String getKeyword() {
            return keyword;
        }

        public final void setKeyword(String v) {
            keyword = v;
        }

        public final int getPage() {
            return page;
        }

        public final void setPage(int v) {
            page = v;
        }
    }
}
