/*
 * Loads the account that signs in by itself from the content provider and turns a login's set
 * fields into ContentValues. queryAutoLogin copies one cursor row into a new object and always
 * closes the cursor, and fillValues writes back only the fields that are not null. Fields are
 * boxed types, so null means "not set" and such a column is left out of the values.
 */
package cn.soldalix.groups.logic.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A stored login: one row of LoginAccount (CacheContract.La). autoLogin is 2 for the account
 * that signs in by itself, 1 for the last account after a logout and 0 for the others. password
 * and token are kept encoded (StringCodec).
 */
public class LoginAccount {

    private String userId;
    private String accountName;
    /**
     * Boxed so that null can mean unset, which lets fillValues skip the column instead of writing
     * 0.
     */
    private Integer autoLogin;
    private String password;
    private String token;
    private Long lastLoginTime;
    private String csv;
    private String fsv;
    private String bsv;
    private String sId;

    /** The account that signs in by itself, or null. */
    public static LoginAccount queryAutoLogin(Context context) {
        Cursor c = null;
        try {
            // Only rows with autoLogin 2 and a stored token match; sorting by lastLoginTime
            // descending puts the most recent login first when several rows match.
            c = context.getContentResolver().query(CacheContract.La.URI, null,
                    "autoLogin=? AND token IS NOT NULL", new String[]{"2"}, "lastLoginTime DESC");
            if (!DataHelper.hasRows(c)) {
                return null;
            }
            // Values are copied as stored, so password and token stay in their encoded form.
            LoginAccount a = new LoginAccount();
            a.userId = DataHelper.readString(c, "userId");
            a.accountName = DataHelper.readString(c, "accountName");
            a.autoLogin = DataHelper.readInt(c, "autoLogin");
            a.password = DataHelper.readString(c, "password");
            a.token = DataHelper.readString(c, "token");
            a.lastLoginTime = DataHelper.readLong(c, "lastLoginTime");
            a.csv = DataHelper.readString(c, "csv");
            a.fsv = DataHelper.readString(c, "fsv");
            a.bsv = DataHelper.readString(c, "bsv");
            a.sId = DataHelper.readString(c, "sId");
            return a;
        } finally {
            // Runs on every path, including the null return and any exception while reading.
            DataHelper.closeQuietly(c);
        }
    }

    public void enableAutoLogin() {
        // Changes only this object; the stored row changes once fillValues output is written by
        // the caller.
        autoLogin = 2;
    }

    /** Puts every field that is set. */
    public void fillValues(ContentValues values) {
        // A field set to null is left out rather than written as null. For example, after
        // setToken(null), the values carry no "token" key at all.
        if (userId != null) {
            values.put("userId", userId);
        }
        if (accountName != null) {
            values.put("accountName", accountName);
        }
        if (autoLogin != null) {
            values.put("autoLogin", autoLogin);
        }
        if (password != null) {
            values.put("password", password);
        }
        if (token != null) {
            values.put("token", token);
        }
        if (lastLoginTime != null) {
            values.put("lastLoginTime", lastLoginTime);
        }
        if (csv != null) {
            values.put("csv", csv);
        }
        if (fsv != null) {
            values.put("fsv", fsv);
        }
        if (bsv != null) {
            values.put("bsv", bsv);
        }
        if (sId != null) {
            values.put("sId", sId);
        }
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

    /**
     * Takes a primitive long, so this setter can mark the time as set but cannot clear it back to
     * null.
     */
    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getCsv() {
        return csv;
    }

    public void setCsv(String csv) {
        this.csv = csv;
    }

    public String getFsv() {
        return fsv;
    }

    public void setFsv(String fsv) {
        this.fsv = fsv;
    }

    public String getBsv() {
        return bsv;
    }

    public void setBsv(String bsv) {
        this.bsv = bsv;
    }

    public void setSId(String sId) {
        this.sId = sId;
    }
}
