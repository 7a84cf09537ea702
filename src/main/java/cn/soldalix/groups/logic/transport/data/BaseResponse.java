/*
 * Base for server replies: getCode turns a missing code into 0, so only an explicit 1 equals OK.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 响应对象
 */
@SuppressWarnings("unused")
public class BaseResponse {

    public final int getCode() {
        return code == null ? 0 : code;
    }

    public final String getMsg() {
        return msg;
    }

    public static final int OK = 1;

    private Integer code;

    private String msg;
}
