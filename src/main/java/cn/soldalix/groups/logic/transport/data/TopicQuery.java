/*
 * Request holder whose page, group id and topic are filled through setters. modifyTime has no
 * setter, so it keeps its null default.
 */
package cn.soldalix.groups.logic.transport.data;

@SuppressWarnings("unused")
public final class TopicQuery {

    public final void setPage(Integer page) {
        this.page = page;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setTopic(String topic) {
        this.topic = topic;
    }

    private Integer page;

    private String modifyTime;

    private String groupId;

    private String topic;
}
