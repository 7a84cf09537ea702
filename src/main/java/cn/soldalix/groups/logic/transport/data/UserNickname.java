/*
 * Holds an operator id, a user id and a nickname. UserNicknameReq wraps it for sending, and
 * UserNicknameResp returns it.
 */
package cn.soldalix.groups.logic.transport.data;

public final class UserNickname {

    private Long operatorId;

    private Long userId;

    private String nickname;

    public final Long getOperatorId() {
        return operatorId;
    }

    public final void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final Long getUserId() {
        return userId;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }
    public final String getNickname() {
        return nickname;
    }
}
