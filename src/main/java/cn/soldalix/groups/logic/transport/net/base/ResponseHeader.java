/*
 * Caller-chosen request tag: an int type and an arbitrary extra object, which GsonRequest returns
 * unchanged in every TransportResponse for that request.
 */
package cn.soldalix.groups.logic.transport.net.base;

/**
 * 请求头：请求类型，以及随请求带出、在应答里取回的附加数据。
 */
public class ResponseHeader {

    private int type;

    private Object extra;

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final Object getExtra() {
        return extra;
    }

    public final void setExtra(Object extra) {
        this.extra = extra;
    }
}
