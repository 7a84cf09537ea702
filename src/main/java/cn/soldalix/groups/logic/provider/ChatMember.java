package cn.soldalix.groups.logic.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import cn.soldalix.groups.logic.provider.model.UserProfile;

/**
 * A child account of the user: one row of Children (CacheContract.Lch). chId is the child's
 * user id.
 */
public class ChatMember {

    private String userId;
    private String chatId;
    private String memberType;
    private String memberName;
    private String mobile;
    private String avatar;
    private String status;
    private String createTime;
    private String lastTime;

    /** The profile (name, avatar, mobile) of child chatId, or null. */
    public static UserProfile queryMember(Context context, String userId, String chatId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CacheContract.Lch.URI,
                    new String[]{"name", "avatar", "mobile"}, "chId=? AND userId=?",
                    new String[]{chatId, userId}, null);
            if (!DataHelper.hasRows(c)) {
                return null;
            }
            UserProfile p = new UserProfile();
            p.setUserId(chatId);
            p.setName(c.getString(0));
            p.setAvatar(c.getString(1));
            p.setMobile(c.getString(2));
            return p;
        } finally {
            DataHelper.closeQuietly(c);
        }
    }

    /** The user's other children, all but chatId. */
    public static ArrayList<ChatMember> queryOtherMembers(Context context, String userId, String chatId) {
        ArrayList<ChatMember> list = new ArrayList<ChatMember>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CacheContract.Lch.URI, null,
                    "userId=? AND chId!=? AND status NOT IN ('d')", new String[]{userId, chatId}, "_id ASC");
            while (c != null && c.moveToNext()) {
                ChatMember m = new ChatMember();
                m.userId = DataHelper.readString(c, "userId");
                m.chatId = DataHelper.readString(c, "chId");
                m.memberType = DataHelper.readString(c, "type");
                m.memberName = DataHelper.readString(c, "name");
                m.mobile = DataHelper.readString(c, "mobile");
                m.avatar = DataHelper.readString(c, "avatar");
                m.status = DataHelper.readString(c, "status");
                m.createTime = DataHelper.readString(c, "cTime");
                m.lastTime = DataHelper.readString(c, "lTime");
                list.add(m);
            }
        } finally {
            DataHelper.closeQuietly(c);
        }
        return list;
    }

    /** Puts every field that is set. */
    public void fillValues(ContentValues values) {
        if (userId != null) {
            values.put("userId", userId);
        }
        if (chatId != null) {
            values.put("chId", chatId);
        }
        if (memberType != null) {
            values.put("type", memberType);
        }
        if (memberName != null) {
            values.put("name", memberName);
        }
        if (mobile != null) {
            values.put("mobile", mobile);
        }
        if (avatar != null) {
            values.put("avatar", avatar);
        }
        if (status != null) {
            values.put("status", status);
        }
        if (createTime != null) {
            values.put("cTime", createTime);
        }
        if (lastTime != null) {
            values.put("lTime", lastTime);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }
}
