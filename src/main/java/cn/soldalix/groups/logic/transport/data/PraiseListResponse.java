/*
 * Carries the list of praises the server returns; getPraises is null if the JSON omits it.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 赞列表响应对象
 */
@SuppressWarnings("unused")
public class PraiseListResponse extends BaseResponse {

    // 赞的用户列表
    public final List<MessagePraise> getPraises() {
        return praises;
    }

    private List<MessagePraise> praises;
}
