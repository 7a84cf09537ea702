/*
 * Maps one profile row of the CacheContract.U table to and from Java. queryProfile reads the
 * newest row for a user id into a new object, and queryAvatar reduces that result to one column.
 * The setters and fillValues build a ContentValues for an insert or update. Fields left null are
 * never written, so a partly filled profile only touches the columns that were set. accountType
 * and llTime are written by fillValues but are not read back by queryProfile.
 */
package cn.soldalix.groups.logic.provider.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

/**
 * A user's profile as stored at login: one row of User (CacheContract.U).
 */
public class UserProfile {

    private String userId;
    private String type;
    private String name;
    private String mobile;
    private String phone;
    private String email;
    private String qq;
    private String avatar;
    private String status;
    /**
     * Every field starts null, and fillValues uses null to mean "not set", which is why this and
     * llTime are boxed rather than int and long.
     */
    private Integer accountType;
    private String sId;
    private Long llTime;

    /** The stored profile of a user, or null. */
    public static UserProfile queryProfile(Context context, String userId) {
        Cursor c = null;
        try {
            // Sorting by _id DESC puts the most recently inserted row first when several rows
            // share the user id, so that row is the one copied.
            c = context.getContentResolver().query(CacheContract.U.URI,
                    new String[]{"userId", "type", "name", "mobile", "phone", "email", "qq", "avatar", "status", "sId"},
                    "userId=?", new String[]{userId}, "_id DESC");
            // No matching row gives null; the finally block still hands the cursor to
            // DataHelper.closeQuietly on this path and when the query throws.
            if (!DataHelper.hasRows(c)) {
                return null;
            }
            UserProfile p = new UserProfile();
            // Indexes 0 to 9 follow the projection order above, so adding or moving a column means
            // changing both.
            p.userId = c.getString(0);
            p.type = c.getString(1);
            p.name = c.getString(2);
            p.mobile = c.getString(3);
            p.phone = c.getString(4);
            p.email = c.getString(5);
            p.qq = c.getString(6);
            p.avatar = c.getString(7);
            p.status = c.getString(8);
            p.sId = c.getString(9);
            return p;
        } finally {
            DataHelper.closeQuietly(c);
        }
    }

    /** The stored avatar of a user, or null. */
    public static String queryAvatar(Context context, String userId) {
        // Runs the full profile query and keeps one field; the result is null when there is no row
        // or when the row's avatar is null.
        UserProfile p = queryProfile(context, userId);
        return p != null ? p.getAvatar() : null;
    }

    /** Puts every field that is set. */
    public void fillValues(ContentValues values) {
        // Example: a profile with only name and avatar set adds exactly two entries, so an update
        // with these values leaves every other column as it is.
        if (userId != null) {
            values.put("userId", userId);
        }
        if (type != null) {
            values.put("type", type);
        }
        if (name != null) {
            values.put("name", name);
        }
        if (mobile != null) {
            values.put("mobile", mobile);
        }
        if (phone != null) {
            values.put("phone", phone);
        }
        if (email != null) {
            values.put("email", email);
        }
        if (qq != null) {
            values.put("qq", qq);
        }
        if (avatar != null) {
            values.put("avatar", avatar);
        }
        if (status != null) {
            values.put("status", status);
        }
        if (accountType != null) {
            values.put("accountType", accountType);
        }
        if (sId != null) {
            values.put("sId", sId);
        }
        if (llTime != null) {
            values.put("llTime", llTime);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Autoboxed into the Integer field, so once this is called the value is written by fillValues,
     * even when it is 0.
     */
    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setSId(String sId) {
        this.sId = sId;
    }

    public void setLlTime(long llTime) {
        this.llTime = llTime;
    }
}
