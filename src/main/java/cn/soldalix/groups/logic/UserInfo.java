package cn.soldalix.groups.logic;

/**
 * 当前登录用户：登录应答填入（UserManager），启动时由 UserManager.restoreLoginInfo 从保存的登录信息恢复。
 */
public final class UserInfo {

    private static final UserInfo instance = new UserInfo();

    private String userId;
    private String accountName;
    private String password;
    private String token;
    private String userAgent;
    private String avatar;
    private String type;
    private String name;

    /** 通道服务器(MQTT) */
    private String channelServer;
    /** 文件服务器 */
    private String fileServer;
    /** 业务服务器 */
    private String businessServer;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getChannelServer() {
        return channelServer;
    }

    public void setChannelServer(String channelServer) {
        this.channelServer = channelServer;
    }

    public String getFileServer() {
        return fileServer;
    }

    public void setFileServer(String fileServer) {
        this.fileServer = fileServer;
    }

    public String getBusinessServer() {
        return businessServer;
    }

    public void setBusinessServer(String businessServer) {
        this.businessServer = businessServer;
    }
}
