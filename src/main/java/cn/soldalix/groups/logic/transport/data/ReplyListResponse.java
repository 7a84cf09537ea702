/*
 * Carries the list of ReplyInfo entries the server returns; it is null if the JSON omits replys.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public class ReplyListResponse extends BaseResponse {

    public final List<ReplyInfo> getReplys() {
        return replys;
    }

    private List<ReplyInfo> replys;
}
