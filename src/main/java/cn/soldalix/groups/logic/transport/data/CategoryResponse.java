/*
 * Carries a category list, member relations and a join flag on top of the code and message from
 * BaseResponse. A response parsed by Gson can be written back with toJson, and setCategorys can
 * replace the list before that. The nested CategoryInfo has its own fromJson and toJson, so a
 * single category can round-trip through a JSON string.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.util.GsonProvider;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CategoryResponse extends BaseResponse {

    public final Long getTs() {
        return ts;
    }

    private Long ts;

    /**
     * Stores the given list itself, not a copy, so later changes to that list appear in toJson
     * output.
     */
    public final void setCategorys(ArrayList<CategoryInfo> categorys) {
        this.categorys = categorys;
    }

    private ArrayList<CategoryInfo> categorys;

    public final ArrayList<CategoryInfo> getCategorys() {
        return categorys;
    }

    public final List<GroupMember> getRelations() {
        return relations;
    }

    private List<GroupMember> relations;

    /**
     * Integer taken straight from the JSON and null when the key is absent, so test for null
     * before comparing it to a number.
     */
    public final Integer getIsJoin() {
        return isJoin;
    }

    private Integer isJoin;

    /**
     * Serializes the whole response, including code and msg from BaseResponse, because Gson also
     * writes superclass fields.
     */
    public final String toJson() {
        return GsonProvider.getGson().toJson(this);
    }

    public static class CategoryInfo {

        /**
         * For a malformed string it prints the stack trace and returns null; a null or empty
         * string also yields null, without an exception.
         */
        public static CategoryInfo fromJson(String json) {
            CategoryInfo obj = null;
            try {
                obj = GsonProvider.getGson().fromJson(json, CategoryInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }

        public final Long getId() {
            return id;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        private Long id;

        public final void setName(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        private String name;

        public final void setType(String type) {
            this.type = type;
        }

        public final String getType() {
            return type;
        }

        private String type;

        public final void setStatus(String status) {
            this.status = status;
        }

        public final String getStatus() {
            return status;
        }

        private String status;

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final String getGroupId() {
            return groupId;
        }

        private String groupId;

        public final void setLogo(String logo) {
            this.logo = logo;
        }

        public final String getLogo() {
            return logo;
        }

        private String logo;

        public final void setExtension(String extension) {
            this.extension = extension;
        }

        /**
         * Writes every field, including those without accessors such as parentId, sort and pinyin,
         * so fromJson on the result restores the same values.
         */
        public final String toJson() {
            return GsonProvider.getGson().toJson(this);
        }

        public final Integer getCount() {
            return count;
        }

        public final String getExtension() {
            return extension;
        }

        private String extension;
        /**
         * These fields have no accessors; their values only travel through Gson in fromJson and
         * toJson.
         */
        private String modifyTime;
        private Integer count;
        private String parentId;
        private Integer sort;
        private String pinyin;
        private String createTime;

    }
}
