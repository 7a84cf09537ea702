/*
 * Request body that nests one UserNickname in its userNickname field.
 */
package cn.soldalix.groups.logic.transport.data;

public final class UserNicknameReq {

    private UserNickname userNickname;

    public final void setUserNickname(UserNickname userNickname) {
        this.userNickname = userNickname;
    }

}
