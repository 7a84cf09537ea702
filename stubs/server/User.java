package server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user that the backend stand-in holds: an account when it has a mobile and a password, else a
 * person that an account looks after (a child).
 */
public final class User {
    public final long id;
    public volatile String mobile;
    public volatile String password;
    public volatile String name;
    public volatile String avatar;
    /** "1" logs in as usual; "u" asks for a new password first. */
    public volatile String accountStatus = "1";
    public final List<User> children = new CopyOnWriteArrayList<User>();
    /** The MQTT client id of the user's phone, once it made a call or connected. */
    volatile String clientId;

    User(long id, String mobile, String password, String name) {
        this.id = id;
        this.mobile = mobile;
        this.password = password;
        this.name = name;
    }
}
