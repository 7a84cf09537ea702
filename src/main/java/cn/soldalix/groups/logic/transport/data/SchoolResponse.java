/*
 * Carries one school record from the server in SchoolInfo, with names, area and type data.
 * SchoolUserRef is a separate holder pairing a user id with a school id. SchoolInfo is a
 * non-static inner class, so instances built in code need an enclosing SchoolResponse.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 学校信息响应对象
 */
@SuppressWarnings("unused")
public class SchoolResponse extends BaseResponse {

    public final Long getTs() {
        return ts;
    }

    public final SchoolInfo getSchool() {
        return school;
    }

    public static final class SchoolUserRef {

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getSchoolId() {
            return schoolId;
        }

        public final void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }

        /**
         * Package-private fields, so classes in this package can read and write them without the
         * setters.
         */
        String schoolId;
        String userId;
    }

    /**
     * Only the id and the names have getters; address and status are filled by Gson and left
     * unread here.
     */
    public final class SchoolInfo {

        /**
         * The id is a Long that is null when the JSON lacks it.
         */
        public final Long getId() {
            return id;
        }

        public final String getName() {
            return name;
        }

        public final String getFullName() {
            return fullName;
        }

        public final String getSchoolTypeName() {
            return schoolTypeName;
        }

        private Long id;

        public final String getAreaFullName() {
            return areaFullName;
        }

        private String name;

        private String fullName;

        private String areaFullName;

        private Long provinceId;

        private String provinceName;

        private Long cityId;

        private String cityName;

        private String openTypeName;

        private Long areaId;

        private String areaName;

        private String address;

        private String schoolType;

        private String schoolTypeName;

        private String openType;

        private String status;

        private String modifyTime;

        private String createTime;
    }

    /**
     * Public as well as exposed by getSchool, so callers may replace the school directly, and
     * getSchool then returns the new value.
     */
    public SchoolInfo school;

    private Long ts;
}
