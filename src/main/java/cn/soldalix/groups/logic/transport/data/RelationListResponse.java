/*
 * Response listing RelationInfo entries, each carrying a user id, a display name, and the id and
 * name of a group.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 亲子通讯录响应数据
 */
public class RelationListResponse extends BaseResponse {

    private List<RelationInfo> relations;

    public final List<RelationInfo> getRelations() {
        return relations;
    }

    /**
     * 对应的亲子通讯录
     */
    public final class RelationInfo {
        private Long userId;

        private String name;

        private String groupId;

        /**
         * 群组的名字
         */
        private String groupName;

        public final Long getUserId() {
            return userId;
        }

        /**
         * @return 显示的名字
         */
        public final String getName() {
            return name;
        }

        /**
         * @return 群组ID
         */
        public final String getGroupId() {
            return groupId;
        }

        /**
         * 群组名称
         */
        public final String getGroupName() {
            return groupName;
        }
    }
}
