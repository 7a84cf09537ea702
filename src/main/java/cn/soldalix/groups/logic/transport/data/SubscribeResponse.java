/*
 * Carries a page of subscription or app entries as GroupInfo2, plus member relations and app
 * category relations. SubscribeItem extends GroupInfo2 with a user id, but the subscribes list is
 * typed List<GroupInfo2>. Gson therefore builds plain GroupInfo2 entries from it, and none of them
 * is a SubscribeItem.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 订阅号或APP列表响应对象
 */
@SuppressWarnings("unused")
public class SubscribeResponse extends BaseResponse {


    public final static class SubscribeItem extends GroupInfo2 {

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getUserId() {
            return userId;
        }

        String userId;
    }

    public final Integer getPage() {
        return page;
    }

    private Integer page;

    public final List<GroupInfo2> getSubscribes() {
        return subscribes;
    }

    private List<GroupInfo2> subscribes;

    public final List<GroupMember> getRelations() {
        return relations;
    }

    private List<GroupMember> relations;

    public final List<GroupCategory> getAppRelations() {
        return appRelations;
    }

    private List<GroupCategory> appRelations;


}
