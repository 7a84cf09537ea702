/*
 * Request body for forwarding a message: the inherited message fields plus the target group
 * numbers, with the notify list taken from a JSON string through setNotify.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 转发消息的请求体（/rest/message/forward.json）：一条消息加上要转发到的群号。
 */
public final class ForwardMessage extends MessageInfo {

    /** 转发到的群号 */
    private String[] groupNumbers;

    public final void setGroupNumbers(String[] groupNumbers) {
        this.groupNumbers = groupNumbers;
    }

    /**
     * 需要通知的用户，本地保存为 JSON 数组；空白时不改动。
     */
    public final void setNotifyListJson(String json) {
        // Blank input or unparsable JSON leaves the notify list unchanged, and a parse error is
        // only logged. Example: ["a","b"] becomes a two-element list.
        if (StringUtils.isBlank(json)) {
            return;
        }
        try {
            List<String> ids = GsonProvider.getGson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            setNotify(ids);
        } catch (Exception e) {
            Logger.error("ForwardMessage", "setNotifyListJson error", e);
        }
    }
}
