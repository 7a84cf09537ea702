/*
 * Holds a user's profile from JSON, with status inherited from StatusBean. Only id, name and
 * mobile have setters; phone, email, avatar and type can only be read after parsing.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 个人信息
 */
@SuppressWarnings("unused")
public class UserProfile extends StatusBean {

    public final Long getId() {
        return id;
    }

    /**
     * Takes a primitive long that is autoboxed, so this setter cannot clear the id to null,
     * although getId still returns null for a profile parsed without an id.
     */
    public final void setId(long id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final String getMobile() {
        return mobile;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getEmail() {
        return email;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final String getQq() {
        return qq;
    }

    public final String getType() {
        return type;
    }

    private Long id;

    private String name;

    private String mobile;

    private String phone;

    private String email;

    private String avatar;

    private String qq;

    private String type;



    public final void setName(String name) {
        this.name = name;
    }
}
