/*
 * Request bean with an id, a parentId and a timestamp, all boxed Longs that stay null until their
 * setters are called.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 亲子关系ID的bean类
 */
public final class ParentRelation {

    private Long id;

    private Long parentId;

    public final void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public final void setId(Long id){
        this.id = id;
    }

    /** 时间戳，只取此后的记录 */
    private Long timestamp;

    /**
     * Takes a primitive long, which is autoboxed into the Long field. Once set, timestamp is never
     * null again.
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
