/*
 * Turns a group's Long id into the text form used by screens.
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.logic.transport.data.GroupInfo2;

/**
 * 群组数据的辅助方法
 */
public final class GroupHelper {

    private GroupHelper() {
    }

    /**
     * 群组id（界面参数 group_id 使用的字符串形式）；没有id时返回 null。
     */
    public static String convert(GroupInfo2 group) {
        // Checked first because String.valueOf on a null Long would give the text "null" instead
        // of null.
        Long id = group.getId();
        return id == null ? null : String.valueOf(id);
    }
}
