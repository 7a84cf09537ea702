/*
 * Sends a tag search as a POST to the tagging query endpoint on the app's shared request queue,
 * and returns a handle to that request. The header carries type 1536 and a TagQuery that echoes
 * the search arguments. Replies go to a ResponseDispatcher built with this object and the caller's
 * listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.TaggingResponse;
import cn.soldalix.groups.logic.transport.data.TopicQuery;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse.ResponseListener;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;

/**
 +------------------------------------------------------------------------------
 * 标签逻辑
 +------------------------------------------------------------------------------
 * @package    cn.soldalix.groups.logic
 +------------------------------------------------------------------------------
 */
public final class TagLogic extends ContextHolder implements ResponseListener {

    /**
     * 构造参数
     *
     * @param context 缺省环境
     */
    public TagLogic(Context context) {
        super(context);
    }

    /**
     * An inner, non-static class, so each instance belongs to a TagLogic; queryTags creates it
     * implicitly on this. It only holds the arguments that travel in the response header.
     */
    public final class TagQuery {
        private String keyword;
        private int type;
        private int count;

        public final String getKeyword() {
            return keyword;
        }

        public final void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final int getType() {
            return type;
        }

        public final void setCount(int count) {
            this.count = count;
        }

        public final int getCount() {
            return count;
        }
    }

    /**
     * 查询标签
     *
     */
    public final RequestHandle queryTags(String keyword, String ownerId, int type, int count, ResponseListener l) {
        // The type code and the TagQuery extra come back with the response, so whoever handles it
        // can tell which search it answers.
        ResponseHeader header = new ResponseHeader();
        header.setType(1536);

        TagQuery args = new TagQuery();
        args.setKeyword(keyword);
        args.setType(type);
        args.setCount(count);
        header.setExtra(args);

        // The body reuses TopicQuery. ownerId becomes the group id, keyword becomes the topic, and
        // count goes in the page field. The type argument is not sent in the body; it is kept only
        // in the header's TagQuery.
        TopicQuery sq = new TopicQuery();
        sq.setGroupId(ownerId);
        sq.setTopic(keyword);
        sq.setPage(count);

        // Serialized with the shared Gson instance, so the field names follow TopicQuery's Gson
        // mapping.
        String body = GsonProvider.getGson().toJson(sq);

        // 1: POST
        GsonRequest request = new GsonRequest(getContext(),
                1,
                ServerUrls.getServerUrl("/rest/tagging/query.json"),
                body, header,
                new ResponseDispatcher(this, l),
                TaggingResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    @Override
    public final void onResponse(TransportResponse response) {

    }
}
