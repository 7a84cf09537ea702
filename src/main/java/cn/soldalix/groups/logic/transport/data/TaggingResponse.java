/*
 * Lists tags from the server. Each TaggingItem is a non-static inner class holding a topic and the
 * status inherited from StatusBean.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 标签列表
 */
@SuppressWarnings("unused")
public class TaggingResponse extends BaseResponse {


    public final List<TaggingItem> getTaggings() {
        return taggings;
    }

    private List<TaggingItem> taggings;


    public final class TaggingItem extends StatusBean {

        public final String getTopic() {
            return topic;
        }

        private String topic;

    }

    private Long ts;
}
