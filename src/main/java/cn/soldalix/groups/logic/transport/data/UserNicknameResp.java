/*
 * Response that returns one UserNickname, which is null if the JSON omits it.
 */
package cn.soldalix.groups.logic.transport.data;

public class UserNicknameResp extends BaseResponse {

    private UserNickname userNickname;

    public final UserNickname getUserNickname() {
        return userNickname;
    }

}
