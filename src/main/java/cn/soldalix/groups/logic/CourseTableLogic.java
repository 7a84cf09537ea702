/*
 * Builds course-table requests, sends them on the app's shared request queue, and caches
 * successful replies as JSON files per user. getCourseTable fetches one group's table with a GET,
 * and saveCourseTable posts a list of cells. Each request carries a ResponseHeader with a type
 * code and a CourseTableRef extra, and is handed to a ResponseDispatcher together with the
 * caller's listener. onResponse reads that code and ref back to name the cache file, and stores
 * the body only when its code is 1.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import cn.soldalix.groups.logic.transport.data.CourseTableResponse.CourseCell;
import cn.soldalix.groups.logic.transport.data.CourseTableResponse.CourseTableRef;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse.ResponseListener;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;

import java.util.ArrayList;

/**
 * 课程表功能逻辑
 */
public final class CourseTableLogic extends ContextHolder implements ResponseListener {

    public CourseTableLogic(Context contxet) {
        super(contxet);
    }

    /**
     * Joins the non-blank parts with "-" and skips blank ones, so ("u1", "", "timeTable") gives
     * "u1-timeTable" rather than "u1--timeTable".
     */
    public static String join(String ua, String ub, String uc) {

        StringBuilder sb = new StringBuilder();

        if (!StringUtils.isBlank(ua)) {
            sb.append(ua);
            sb.append("-");
        }

        if (!StringUtils.isBlank(ub)) {
            sb.append(ub);
            sb.append("-");
        }

        if (!StringUtils.isBlank(uc)) {
            sb.append(uc);
            sb.append("-");
        }

        // Each appended part is followed by a dash, so a non-empty builder is at least two
        // characters long and only that trailing dash is removed; if all three parts are blank the
        // result is "".
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * 获取课程表
     *
     * @param userId 用户
     */
    public final RequestHandle getCourseTable(String userId, String groupId, ResponseListener l) {
        // The ref rides in the header so onResponse can build the cache name. The type "timeTable"
        // is the same one the save path uses, so a fetch and a save for the same user and group
        // write the same cache file.
        CourseTableRef ref = new CourseTableRef();
        ref.setUserId(userId);
        ref.setGroupNumber(groupId);
        ref.setType("timeTable");

        ResponseHeader header = new ResponseHeader();
        header.setExtra(ref);
        // onResponse matches on this code to handle the fetch reply.
        header.setType(2560);

        // 0: GET
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.formatUrl("/rest/coursetable/list/%1$s.json", groupId),
                null, header, new ResponseDispatcher(this, l), CourseTableResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 保存课程表
     *
     * @param cells 需要保存的课程表
     */
    public final RequestHandle saveCourseTable(String userId, String groupId, ArrayList<CourseCell> cells, ResponseListener l) {
        // Stays null when cells is null or empty; in that case no request is sent, so callers must
        // handle a null handle.
        RequestHandle requestHandle = null;
        if (cells != null && !cells.isEmpty()) {
            for (CourseCell courseCell : cells) {
                // Changes the caller's cell objects in place so that every serialized cell carries
                // the group id.
                courseCell.setGroupId(groupId);
            }

            CourseTableRef ref = new CourseTableRef();
            ref.setUserId(userId);
            ref.setGroupNumber(groupId);
            ref.setType("timeTable");

            ResponseHeader header = new ResponseHeader();
            header.setExtra(ref);
            // onResponse treats this code the same way as the fetch code, so a successful save
            // also refreshes the cache.
            header.setType(2561);

            // The body is the whole cell list serialized as a JSON array.
            String body = GsonProvider.getGson().toJson(cells);

            // 1: POST
            GsonRequest request = new GsonRequest(getContext(),
                    1,
                    ServerUrls.getServerUrl("/rest/coursetable/addNew.json"),
                    body,
                    header,
                    new ResponseDispatcher(this, l),
                    CourseTableResponse.class);
            MGApp.getRequestQueue().add(request);
            requestHandle = new RequestHandle(request);
        }
        return requestHandle;
    }

    @Override
    public final void onResponse(TransportResponse response) {

        ResponseHeader header = response.getHeader();
        int requestCode = header.getType();
        switch (requestCode) {
            case 2560:
            case 2561: {
                CourseTableResponse body = (CourseTableResponse) response.getData();
                // Only a body with code 1 is cached; null or failed bodies leave any earlier cache
                // file untouched.
                if (body != null && body.getCode() == 1) {
                    CourseTableRef ref = (CourseTableRef) header.getExtra();
                    if (ref != null) {
                        String uid = ref.getUserId();
                        // With user "42" and group "g7" the file name is "42-g7-timeTable"; the
                        // user id is also passed separately as its own argument.
                        String fn = join(uid, ref.getGroupNumber(), ref.getType());
                        Utility.saveJsonCache(getContext(), uid, fn, body);
                    }
                }
                break;
            }
        }
    }
}
