/*
 * Runs the account side of the app. It sends account requests to the server, and when replies come
 * back it writes the results into the in-memory UserInfo singleton and into the local provider
 * tables La, U and Lch. Each request tags its ResponseHeader with an integer type and an extra
 * object. onResponse switches on that type and casts the extra back, so the type a request sets
 * and the cast in its case must stay paired. A login reply of type 2 is first stored by
 * saveLoginInfo, which builds its batch in saveLoginRecords, and only then copied into UserInfo.
 * restoreLoginInfo later rebuilds UserInfo from those stored rows, decoding with StringCodec and
 * splitting the SP-joined server entries.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import cn.rallatra.android.framework.util.Base64Encoder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.StringCodec;
import cn.soldalix.groups.logic.provider.ChatMember;
import cn.soldalix.groups.logic.provider.LoginAccount;
import cn.soldalix.groups.logic.provider.model.UserProfile;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.PasswordRequest;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.data.UserResp;
import cn.soldalix.groups.logic.transport.data.ValidateRequest;
import cn.soldalix.groups.logic.transport.net.AuthRequest;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.RequestHandle;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用户信息管理类
 */
public final class UserManager extends ContextHolder implements TransportResponse.ResponseListener {

    private static final String TAG = "UserManager";

    /**
     * Separator written between protocol and uri by join and read back by splitJoined. Stored csv,
     * fsv and bsv values can only be split correctly while both sides use this same character.
     */
    private static final char SP = 0x0001;

    public UserManager(Context context) {
        super(context);
    }

    private static String join(String l, String r) {
        StringBuilder builder = new StringBuilder(l);
        return builder.append(SP).append(r).toString();
    }

    /**
     * 清空用户登录信息
     */
    public static void clearUserInfo() {
        // Only the account name, token and the three server urls are nulled. userId, password,
        // avatar and type keep their values, which is why logout can still read userId around this
        // call.
        UserInfo info = UserInfo.getInstance();
        info.setAccountName(null);
        info.setToken(null);
        info.setBusinessServer(null);
        info.setFileServer(null);
        info.setChannelServer(null);
    }

    /**
     * 重置登录信息
     *
     * @param values 待重置的登录信息容器
     */
    private static void resetLoginValues(ContentValues values) {
        // The (String) cast picks the put(String, String) overload, since a bare null would match
        // several overloads. autoLogin is set to 1 here, but saveLoginRecords overrides it to 0
        // right after calling this.
        values.put("password", (String) null);
        values.put("token", (String) null);
        values.put("autoLogin", 1);
    }

    /**
     * Appends operations in a fixed order. An untargeted La update goes first, then La deletes, an
     * La insert, a U delete and insert, and an Lch delete followed by one insert per child.
     * Deletes run before inserts so the fresh rows are not removed by them. The caller applies the
     * list as one batch.
     */
    private static void saveLoginRecords(
            ArrayList<ContentProviderOperation> opts,
            UserResp resp,
            String accountName,
            String password,
            ContentValues values) {
        // getUserInfo must be non-null here. Its numeric id, turned into a string, is the key used
        // in the selections on all three tables.
        UserResp.UserChildren userInfo = resp.getUserInfo();
        String userId = String.valueOf(userInfo.getId());

        String csv = null;// 通道服务器
        UserResp.ServerInfo channelServer = resp.getChannelServer();
        if (channelServer != null) {
            csv = join(channelServer.getProtocol(), channelServer.getUri());
        }

        String fsv = null;// 文件服务器
        UserResp.ServerInfo fileServer = resp.getFileServer();
        if (fileServer != null) {
            fsv = join(fileServer.getProtocol(), fileServer.getUri());
        }

        String bsv = null;// 业务服务器
        UserResp.ServerInfo businessServer = resp.getBusinessServer();
        if (businessServer != null) {
            bsv = join(businessServer.getProtocol(), businessServer.getUri());
        }
        // A null values is replaced with a new container. It is then cleared and refilled before
        // every operation, so columns from one row never carry into the next.
        if (values == null) {
            values = new ContentValues();
        }

        values.clear();
        resetLoginValues(values);
        // This update has no selection, so it clears password and token and sets autoLogin to 0 on
        // every saved La row, not only on rows of this account.
        values.put("autoLogin", 0);
        opts.add(ContentProviderOperation.newUpdate(CacheContract.La.URI)
                .withValues(values)
                .build());

        // Old rows for the same account name, and in the next operation for the same user id, are
        // removed, so the insert below leaves only the new row matching either key.
        opts.add(ContentProviderOperation.newDelete(CacheContract.La.URI)
                .withSelection("accountName=?",
                        new String[]{accountName})
                .build());

        opts.add(ContentProviderOperation.newDelete(CacheContract.La.URI)
                .withSelection("userId=?",
                        new String[]{userId})
                .build());

        LoginAccount account = new LoginAccount();
        account.setAccountName(accountName);
        // Password and token are stored through StringCodec.encode, and restoreLoginInfo reverses
        // this with StringCodec.decode. The in-memory copies filled by onResponse are the plain
        // values.
        account.setPassword(StringCodec.encode(password));
        account.setToken(StringCodec.encode(resp.getTokenId()));
        account.enableAutoLogin();
        account.setLastLoginTime(System.currentTimeMillis());
        account.setUserId(userId);
        account.setCsv(csv);
        account.setFsv(fsv);
        account.setBsv(bsv);
        account.setSId(resp.getId());
        values.clear();
        account.fillValues(values);
        opts.add(ContentProviderOperation.newInsert(CacheContract.La.URI)
                .withValues(values)
                .build());

        // The user's profile row is replaced as a whole rather than updated. llTime records the
        // login moment, while clearLoginInfo later writes loTime to the same row.
        opts.add(ContentProviderOperation.newDelete(CacheContract.U.URI)
                .withSelection("userId=?",
                        new String[]{userId})
                .build());

        UserProfile info = new UserProfile();
        info.setName(userInfo.getName());
        info.setMobile(userInfo.getMobile());
        info.setPhone(userInfo.getPhone());
        info.setEmail(userInfo.getEmail());
        info.setAvatar(userInfo.getAvatar());
        info.setStatus(userInfo.getStatus());
        info.setUserId(String.valueOf(userInfo.getId()));
        info.setAccountType(resp.getAccountType());
        info.setQq(userInfo.getQq());
        info.setSId(resp.getId());
        info.setType(userInfo.getType());
        info.setLlTime(System.currentTimeMillis());
        values.clear();
        info.fillValues(values);
        opts.add(ContentProviderOperation.newInsert(CacheContract.U.URI)
                .withValues(values)
                .build());

        // All Lch rows of this user are removed first. A null or empty children list therefore
        // leaves the user with no Lch rows once the batch runs.
        opts.add(ContentProviderOperation.newDelete(CacheContract.Lch.URI)
                .withSelection("userId=?",
                        new String[]{userId})
                .build());

        List<UserResp.UserTimeInfo> chs = userInfo.getChildren();
        if (chs != null && !chs.isEmpty()) {
            for (UserResp.UserTimeInfo ch : chs) {
                ChatMember mem = new ChatMember();
                mem.setUserId(userId);
                values.clear();
                // Each child's numeric id becomes its chatId, and its modifyTime is stored as
                // lastTime.
                mem.setChatId(String.valueOf(ch.getId()));
                mem.setMemberName(ch.getName());
                mem.setAvatar(ch.getAvatar());
                mem.setMobile(ch.getMobile());
                mem.setMemberType(ch.getType());
                mem.setCreateTime(ch.getCreateTime());
                mem.setLastTime(ch.getModifyTime());
                mem.setStatus(ch.getStatus());
                mem.fillValues(values);
                opts.add(ContentProviderOperation.newInsert(CacheContract.Lch.URI).withValues(values).build());
            }
        }
    }

    /**
     * 从保存的用户登录信息中恢复
     *
     * @param context 上下文实例
     * @return 是否恢复成功
     */
    public static boolean restoreLoginInfo(Context context) {
        // Returns false when no auto-login account exists, when it has no user id, or when no
        // profile row matches that id. Only then is UserInfo left untouched.
        LoginAccount account = LoginAccount.queryAutoLogin(context);
        if (account == null || account.getUserId() == null) {
            return false;
        }

        UserProfile info = UserProfile.queryProfile(context,
                account.getUserId());
        if (info == null) {
            return false;
        }

        // 填充用户基本信息到本地内存中
        UserInfo ui = UserInfo.getInstance();
        ui.setUserId(account.getUserId());
        ui.setAccountName(account.getAccountName());
        ui.setPassword(StringCodec.decode(account.getPassword()));
        ui.setUserAgent(MGApp.getUserAgent());
        ui.setToken(StringCodec.decode(account.getToken()));

        String csv = account.getCsv();// 通道服务器
        if (!StringUtils.isBlank(csv)) {
            String[] values = splitJoined(csv);
            ui.setChannelServer(buildServerUrl(values[0], values[1]));
        }

        String fsv = account.getFsv();// 文件服务器
        if (!StringUtils.isBlank(fsv)) {
            String[] values = splitJoined(fsv);
            ui.setFileServer(buildServerUrl(values[0], values[1]));
        }

        String bsv = account.getBsv();// 业务服务器
        if (!StringUtils.isBlank(bsv)) {
            String[] values = splitJoined(bsv);
            ui.setBusinessServer(buildServerUrl(values[0], values[1]));
        }

        ui.setAvatar(info.getAvatar());
        ui.setType(info.getType());

        return true;
    }

    /**
     * 从保存的用户登录信息中清除
     *
     * @param context 上下文对象的实例
     * @return 是否清除成功
     */
    private static boolean clearLoginInfo(Context context, String userId) {
        // Builds a two-step batch for one user. The La row gets password and token nulled with
        // autoLogin set to 1 by resetLoginValues, and the U row gets loTime set to now.
        ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues();
        resetLoginValues(values);
        opts.add(ContentProviderOperation.newUpdate(CacheContract.La.URI)
                .withValues(values)
                .withSelection("userId=?",
                        new String[]{userId})
                .build());

        values = new ContentValues(1);
        values.put("loTime", System.currentTimeMillis());
        opts.add(ContentProviderOperation.newUpdate(CacheContract.U.URI)
                .withValues(values)
                .withSelection("userId=?",
                        new String[]{userId})
                .build());

        try {
            ContentResolver resolver = context.getContentResolver();
            // Both steps run through applyBatch on the provider authority. Success needs one
            // result per operation and approval from MGProvider.isBatchSuccessful. Any exception
            // from the call is logged and turned into false.
            ContentProviderResult[] results = resolver.applyBatch("cn.jalrovo.gz.yuyan", opts);
            if (results == null
                    || results.length != opts.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                Logger.warn(TAG, "clearLoginInfo failed.");
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "clearLoginInfo error.", e);
            return false;
        } finally {
            // Runs on every path, including both early returns. It only empties the local
            // operation list.
            opts.clear();
        }

        return true;
    }

    /**
     * Synchronized on this manager, so two login replies handled by the same instance build and
     * apply their batches one after the other. It returns true only when the whole batch reports
     * success.
     */
    synchronized private boolean saveLoginInfo(UserResp resp, String accountName, String password) {
        Logger.debug(TAG, "saveLoginInfo");

        Context context = getContext();
        ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();

        saveLoginRecords(opts, resp, accountName, password, values);

        try {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderResult[] results = resolver.applyBatch("cn.jalrovo.gz.yuyan", opts);
            if (results == null
                    || results.length != opts.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                Logger.warn(TAG, "saveLoginInfo failed.");
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "saveLoginInfo error.", e);
            return false;
        } finally {
            opts.clear();
        }

        return true;
    }

    private static String[] splitJoined(String joined) {
        return joined.split(String.valueOf(SP));
    }

    private static String buildServerUrl(String protocol, String uri) {
        if ("socket".equalsIgnoreCase(protocol)) {
            return String.format("tcp://%s", uri);
        }
        return String.format("%s://%s", protocol.toLowerCase(), uri);
    }

    /**
     * 保存修改后的密码：内存中的登录信息和保存的登录帐号
     */
    public static void savePassword(Context context, String password) {
        // Updates memory first, then the La row of the current user id with the encoded password.
        // The number of rows updated is not checked.
        UserInfo.getInstance().setPassword(password);
        ContentValues values = new ContentValues(1);
        values.put("password", StringCodec.encode(password));
        context.getContentResolver().update(CacheContract.La.URI, values, "userId=?",
                new String[]{UserInfo.getInstance().getUserId()});
    }

    /**
     * The user id is read before clearing, so the stored rows can still be targeted. With no user
     * id only memory is cleared, and the boolean from clearLoginInfo is ignored.
     */
    public static void logout(Context context) {
        String userId = UserInfo.getInstance().getUserId();
        clearUserInfo();
        if (userId != null) {
            clearLoginInfo(context, userId);
        }
    }

    /**
     * 请求服务器端生成图片验证码
     *
     * @param account     账号
     * @param captchaType 验证码类型
     * @param l           接口监听器
     * @return 请求句柄
     */
    public final RequestHandle requestSessionCheck(String account, int captchaType, TransportResponse.ResponseListener l) {
        // Sends method code 0 with no body, with the account formatted into ServerUrls.vcodeUrl.
        // The listener is passed straight to the request instead of through a ResponseDispatcher,
        // and onResponse has no case for type 0. The returned handle wraps the queued request.
        UserQuery req = new UserQuery();
        req.setUserId(account);
        req.setType(captchaType);
        ResponseHeader header = new ResponseHeader();
        header.setType(0);
        header.setExtra(req);
        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                String.format(ServerUrls.vcodeUrl, account),
                null,
                header,
                l,
                BaseResponse.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 请求服务器端验证手机验证码
     *
     * @param accountName 手机号码
     * @param vcode       图片验证码
     * @param l           接口监听器
     * @return 请求句柄
     */
    public final RequestHandle requestSmsLogin(String accountName, String vcode, TransportResponse.ResponseListener l) {
        // Both the account name and the code are formatted, in that order, into
        // ServerUrls.vcodeCheckUrl. The KeyValue extra keeps the same pair under header type 3.
        KeyValue req = new KeyValue();
        req.setKey(accountName);
        req.setValue(vcode);
        ResponseHeader header = new ResponseHeader();
        header.setType(3);
        header.setExtra(req);
        GsonRequest request = new GsonRequest(
                getContext(),
                0,
                String.format(ServerUrls.vcodeCheckUrl, accountName, vcode),
                null,
                header,
                l,
                BaseResponse.class);

        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Only types 2, 6 and 8 are handled; replies of any other type pass through with no effect. In
     * each case nothing is written unless the data is non-null and its code equals 1.
     */
    @Override
    public final void onResponse(TransportResponse resp) {
        final ResponseHeader header = resp.getHeader();
        switch (header.getType()) {
            case 2: {
                UserResp userResp = (UserResp) resp.getData();
                if (userResp != null) {
                    if (userResp.getCode() == 1) {// 成功
                        // Type 2 comes from sendSignedRequest, so the extra is the
                        // AccountCredentials it attached. The reply is stored only when
                        // accountStatus is the string "1".
                        if ("1".equals(userResp.getAccountStatus())) {
                            AccountCredentials acc = (AccountCredentials) header.getExtra();
                            String accountName = acc.getAccount();
                            String password = acc.getPassword();
                            // The database write comes first. If it fails, the last-login account
                            // is not saved, UserInfo is not filled and notifyDataChanged is not
                            // called.
                            if (saveLoginInfo(userResp, accountName, password)) {
                                // 保存上次登录的帐号
                                AppPreferences.saveLastLoginAccount(getContext(), accountName);

                                // 填充用户基本信息到本地内存中
                                UserInfo ui = UserInfo.getInstance();
                                ui.setUserId(String.valueOf(userResp.getUserInfo().getId()));
                                ui.setAccountName(accountName);
                                ui.setPassword(password);
                                ui.setToken(userResp.getTokenId());
                                getContext();
                                ui.setUserAgent(MGApp.getUserAgent());

                                UserResp.ServerInfo channelServer = userResp.getChannelServer();
                                if (channelServer != null) {
                                    // Uses the same buildServerUrl conversion that
                                    // restoreLoginInfo applies to stored values, so a fresh login
                                    // and a restored session produce the same urls.
                                    ui.setChannelServer(buildServerUrl(channelServer.getProtocol(), channelServer.getUri()));
                                }

                                UserResp.ServerInfo fileServer = userResp.getFileServer();
                                if (fileServer != null) {
                                    ui.setFileServer(buildServerUrl(fileServer.getProtocol(), fileServer.getUri()));
                                }

                                UserResp.ServerInfo businessServer = userResp.getBusinessServer();
                                if (businessServer != null) {
                                    ui.setBusinessServer(buildServerUrl(businessServer.getProtocol(), businessServer.getUri()));
                                }

                                UserResp.UserChildren info = userResp.getUserInfo();
                                ui.setAvatar(info.getAvatar());
                                ui.setType(info.getType());
                                // Called only after every UserInfo field above has been set.
                                resp.notifyDataChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Type 6 comes from submitUserProfile, whose ContactInfo extra says what changed
            // locally. Each non-blank field becomes its own update keyed by userId, and a blank
            // userId skips all writes.
            case 6: {
                BaseResponse userResp = (BaseResponse) resp.getData();
                if (userResp != null) {
                    if (userResp.getCode() == 1) {// 成功
                        ContactInfo contactInfo = (ContactInfo) header.getExtra();
                        if (contactInfo != null) {
                            Context context = getContext();
                            String userId = contactInfo.getUserId();
                            String mobile = contactInfo.getMobile();
                            String name = contactInfo.getName();
                            String avatar = contactInfo.getAvatar();

                            if (!StringUtils.isBlank(userId)) {
                                ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
                                ContentValues values;
                                String[] selectArgs
                                        = new String[]{
                                        userId
                                };

                                // Example: name "A", blank avatar and mobile "m" add three
                                // operations: the U name update, the U mobile update and the La
                                // accountName update.
                                if (!StringUtils.isBlank(name)) {
                                    values = new ContentValues();
                                    values.put("name", name);
                                    opts.add(ContentProviderOperation.newUpdate(CacheContract.U.URI)
                                            .withValues(values)
                                            .withSelection("userId=?",
                                                    selectArgs)
                                            .build());
                                }

                                if (!StringUtils.isBlank(avatar)) {
                                    values = new ContentValues();
                                    values.put("avatar", avatar);
                                    opts.add(ContentProviderOperation.newUpdate(CacheContract.U.URI)
                                            .withValues(values)
                                            .withSelection("userId=?",
                                                    selectArgs)
                                            .build());
                                }

                                if (!StringUtils.isBlank(mobile)) {
                                    values = new ContentValues();
                                    values.put("mobile", mobile);
                                    opts.add(ContentProviderOperation.newUpdate(CacheContract.U.URI)
                                            .withValues(values)
                                            .withSelection("userId=?",
                                                    selectArgs)
                                            .build());

                                    // A new mobile also becomes the stored account name in La and
                                    // the saved last-login account. That preference is written
                                    // before the batch runs, so it is kept even if the batch
                                    // fails.
                                    values = new ContentValues();
                                    values.put("accountName", mobile);
                                    opts.add(ContentProviderOperation.newUpdate(CacheContract.La.URI)
                                            .withValues(values)
                                            .withSelection("userId=?",
                                                    selectArgs)
                                            .build());

                                    // 保存上次登录的帐号
                                    AppPreferences.saveLastLoginAccount(context, mobile);
                                }

                                // A failed or throwing batch is only logged. No result reaches the
                                // caller from this branch.
                                if (!opts.isEmpty()) {
                                    try {
                                        ContentResolver resolver = context.getContentResolver();
                                        ContentProviderResult[] results = resolver.applyBatch("cn.jalrovo.gz.yuyan", opts);
                                        if (results == null
                                                || results.length != opts.size()
                                                || !MGProvider.isBatchSuccessful(results)) {
                                            Logger.warn(TAG, "saveUserInfo failed.");
                                        }
                                    } catch (Exception e) {
                                        Logger.error(TAG, "saveUserInfo error.", e);
                                    } finally {
                                        opts.clear();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Type 8 comes from deleteChannel. Its ContactInfo userId is matched against the chId
            // column, so Lch rows with that chId are removed.
            case 8: {//删除频道人员
                BaseResponse userResp = (BaseResponse) resp.getData();
                if (userResp != null) {
                    if (userResp.getCode() == 1) {// 成功
                        ContactInfo contactInfo = (ContactInfo) header.getExtra();
                        if (contactInfo != null) {
                            Context context = getContext();
                            String userId = contactInfo.getUserId();
                            contactInfo.getMobile();
                            contactInfo.getName();
                            contactInfo.getAvatar();

                            if (!StringUtils.isBlank(userId)) {
                                ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
                                String[] selectArgs
                                        = new String[]{
                                        userId
                                };
                                // The list holds this single delete, so the batch check below
                                // expects exactly one result.
                                opts.add(ContentProviderOperation.newDelete(CacheContract.Lch.URI)
                                        .withSelection("chId=?",
                                                selectArgs)
                                        .build());

                                if (!opts.isEmpty()) {
                                    try {
                                        ContentResolver resolver = context.getContentResolver();
                                        ContentProviderResult[] results = resolver.applyBatch("cn.jalrovo.gz.yuyan", opts);
                                        if (results == null
                                                || results.length != opts.size()
                                                || !MGProvider.isBatchSuccessful(results)) {
                                            Logger.warn(TAG, "saveUserInfo failed.");
                                        }
                                    } catch (Exception e) {
                                        Logger.error(TAG, "saveUserInfo error.", e);
                                    } finally {
                                        opts.clear();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Posts the batch as JSON from the shared Gson with method code 1 to addUserUrl. This manager
     * and l are both given to a ResponseDispatcher, and case 6 of onResponse uses ext to update
     * local rows. No handle is returned.
     */
    public final void submitUserProfile(UserBatchRequest batch, ContactInfo ext, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(6);
        header.setExtra(ext);
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.addUserUrl,
                GsonProvider.getGson().toJson(batch),
                header,
                new ResponseDispatcher(this, l),
                BaseResponse.class
        );

        MGApp.getRequestQueue().add(request);
    }

    /**
     * 提交手机号码、验证码和密码
     *
     * @param mobile   手机号码
     * @param vcode    验证码
     * @param password 密码
     * @param l        接口回调
     */
    public final void requestBindMobile(String mobile, String vcode, String password, TransportResponse.ResponseListener l) {
        // Header type 1 with a PhoneCredentials extra. The body is a one-entry user batch carrying
        // mobile, password, code and status "1". l is passed directly, and onResponse has no case
        // for type 1.
        PhoneCredentials pc = new PhoneCredentials();
        pc.setId(mobile);
        pc.setCode(vcode);
        pc.setPhone(password);
        ResponseHeader header = new ResponseHeader();
        header.setType(1);
        header.setExtra(pc);
        UserBatchRequest batch = new UserBatchRequest();
        ArrayList<UserBatchRequest.UserInfo2> infos = new ArrayList<UserBatchRequest.UserInfo2>(1);
        UserBatchRequest.UserInfo2 info = new UserBatchRequest.UserInfo2();
        info.setMobile(mobile);
        info.setPassword(password);
        info.setStatus("1");
        info.setValidateCode(vcode);
        infos.add(info);
        batch.setUsers(infos);
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.addUserUrl,
                GsonProvider.getGson().toJson(batch),
                header,
                l,
                BaseResponse.class
        );
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Goes to the same addUserUrl as submitUserProfile but tags the header with type 8. The reply
     * then reaches case 8, which deletes the matching Lch rows.
     */
    public final void deleteChannel(UserBatchRequest batch, ContactInfo info, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(8);
        header.setExtra(info);
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.addUserUrl,
                GsonProvider.getGson().toJson(batch),
                header,
                new ResponseDispatcher(this, l),
                BaseResponse.class
        );

        MGApp.getRequestQueue().add(request);
    }

    /**
     * 认证
     *
     * @param account  账号
     * @param password 密码
     * @param l        回调
     */
    public final void sendSignedRequest(String account, String password, TransportResponse.ResponseListener l) {
        // Type 2 with an AccountCredentials extra, so case 2 of onResponse can later read the
        // account and plain password back to store them.
        ResponseHeader header = new ResponseHeader();
        header.setType(2);
        AccountCredentials acc = new AccountCredentials();
        acc.setAccount(account);
        acc.setPassword(password);
        acc.resetTimestamp();
        header.setExtra(acc);
        AuthRequest request = new AuthRequest(
                getContext(),
                ServerUrls.authUrl,
                header,
                new ResponseDispatcher(this, l),
                UserResp.class
        );
        // Date.toGMTString gives the current time as text in GMT. The same string is signed below
        // and sent with setDate, so both sides use one timestamp.
        String dateString = (new Date()).toGMTString();
        String authorization = null;// 生成基本认证
        try {
            // Computes an HMAC-SHA1 keyed by the UTF-8 password over password + '\n' + date
            // string, then Base64-encodes it and formats the result as "account:signature".
            SecretKeySpec key = new SecretKeySpec((password).getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            String string = password + '\n' + dateString;
            byte[] bytes = mac.doFinal(string.getBytes("UTF-8"));
            authorization = String.format("%s:%s", account, new String(Base64Encoder.encode(bytes)));
        } catch (Exception e) {
            // If any step of the signing throws, the error is logged and the request is still
            // queued with a null authorization.
            Logger.error(TAG, "Generate authorization error.", e);
        }
        request.setDate(dateString);
        request.setAuthorization(authorization);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 提交
     *
     * @param mobile 手机号码
     * @param vcode  验证码
     * @param pwd    密码
     * @param l      接口回调
     */
    public final void requestPasswordReset(String mobile, String vcode, String pwd, TransportResponse.ResponseListener l) {
        // Header type 4 with a PhoneCredentials extra. The ValidateRequest body carries pwd in
        // both its pwd and newPwd fields. l is passed directly.
        PhoneCredentials pc = new PhoneCredentials();
        pc.setId(mobile);
        pc.setCode(vcode);
        pc.setPhone(pwd);
        ResponseHeader header = new ResponseHeader();
        header.setType(4);
        header.setExtra(pc);
        ValidateRequest vr = new ValidateRequest();
        // ValidateData is created through vr.new, so each data object is tied to the request
        // object that sends it.
        ValidateRequest.ValidateData d = vr.new ValidateData();
        d.setMobile(mobile);
        d.setVcode(vcode);
        d.setPwd(pwd);
        d.setNewPwd(pwd);
        vr.setValidate(d);
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.forgetPwdUrl,
                GsonProvider.getGson().toJson(vr),
                header,
                l,
                BaseResponse.class
        );
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 提交手机号码
     *
     * @param mobile 手机号码
     * @param userId 用户ID
     * @param l      接口回调
     */
    public final void requestMobileModify(String mobile, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(7);
        UserResp.UserChildren children = new UserResp.UserChildren();
        // A null or non-numeric userId makes Long.parseLong throw here, before anything is queued.
        children.setId(Long.parseLong(userId));
        children.setMobile(mobile);
        List<UserResp.UserChildren> userChildrenList = new ArrayList<UserResp.UserChildren>();
        userChildrenList.add(children);
        UserResp.UserList userList = new UserResp.UserList();
        userList.setUsers(userChildrenList);
        Gson gson = GsonProvider.getGson();
        // Goes through a ResponseDispatcher like the other type-tagged requests, but onResponse
        // has no case for type 7, so no local rows change on reply.
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/user/modify/mobile.json"),
                gson.toJson(userList),
                header,
                new ResponseDispatcher(this, l),
                BaseResponse.class
        );
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 提交
     *
     * @param accountName 手机号码
     * @param password    原密码
     * @param newPassword 新密码
     * @param token       初次登录修改密码时登录应答的令牌，否则为 null
     * @param l           接口回调
     */
    public final void requestProfileUpdate(String accountName, String password, String newPassword, String token, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(5);
        PasswordRequest pr = new PasswordRequest();
        PasswordRequest.PasswordInfo d = pr.new PasswordInfo();
        d.setMobile(accountName);
        d.setPwd(password);
        d.setNewPwd(newPassword);
        pr.setValidate(d);
        // TokenRequest adds the tokenId header only when token is not blank. The request body
        // nests the mobile, old password and new password in a PasswordInfo.
        TokenRequest request = new TokenRequest(
                getContext(),
                ServerUrls.changePwdUrl,
                GsonProvider.getGson().toJson(pr),
                token,
                header,
                l,
                BaseResponse.class
        );
        MGApp.getRequestQueue().add(request);
    }

    /**
     * The extra carried by type 2 requests. It is a non-static inner class, so each instance is
     * bound to this manager.
     */
    public final class AccountCredentials {
        private String account;
        private String password;
        private long timestamp;

        public final String getAccount() {
            return account;
        }

        public final void setAccount(String account) {
            this.account = account;
        }

        public final String getPassword() {
            return password;
        }

        public final void setPassword(String password) {
            this.password = password;
        }

        public final void resetTimestamp() {
            this.timestamp = 0L;
        }
    }

    /**
     * The extra for header types 1 and 4. The id holds the mobile and code holds the verification
     * code.
     */
    public final class PhoneCredentials {
        private String id;
        private String phone;
        private String code;

        public final String getId() {
            return id;
        }

        public final void setId(String id) {
            this.id = id;
        }

        public final String getPhone() {
            return phone;
        }

        public final void setCode(String code) {
            this.code = code;
        }

        public final void setPhone(String phone) {
            this.phone = phone;
        }
    }

    /**
     * The extra for header type 3, with the account name as key and the code as value.
     */
    public final class KeyValue {
        private String key;
        private String value;

        public final String getKey() {
            return key;
        }

        public final void setKey(String key) {
            this.key = key;
        }

        public final String getValue() {
            return value;
        }

        public final void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The extra for header type 0, holding the account and the captcha type.
     */
    public final class UserQuery {
        private String userId;
        private int type;

        public final int getType() {
            return type;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * A GsonRequest that always uses method code 1 and keeps a token for the request headers.
     */
    final class TokenRequest extends GsonRequest {
        private String token;

        public TokenRequest(Context context, String url, String requestBody, String token,
                            ResponseHeader header, TransportResponse.ResponseListener listener,
                            Class data) {
            super(context, 1, url, requestBody, header, listener, data);
            this.token = token;
        }

        @Override
        public final Map<String, String> buildHeaders() {
            // Starts from the headers built by GsonRequest and adds tokenId only when a non-blank
            // token was given.
            Map<String, String> map = super.buildHeaders();
            if (!StringUtils.isBlank(token)) {
                map.put("tokenId", token);
            }
            return map;
        }
    }
}
