/*
 * Plain mutable holder for one contact's user id, name, mobile and avatar. Each field has a getter
 * and setter with no checks, so any value, null included, is stored as given.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 联系人
 */
@SuppressWarnings("unused")
public final class ContactInfo {

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    private String userId;

    public final String getMobile() {
        return mobile;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    private String mobile;

    public final String getAvatar() {
        return avatar;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private String avatar;

    private String name;
}
