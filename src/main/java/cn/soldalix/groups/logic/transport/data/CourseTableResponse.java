/*
 * Holds a course timetable from the server. A CourseTable has a title list and rows; each
 * CourseRow holds a list of lists of CourseCell, and each cell names a course with its week and
 * order. CourseTableRef is a separate small holder for a user id, group number and type, and its
 * package-private fields can be set directly by code in the same package.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 课程表响应对象
 */
@SuppressWarnings("unused")
public class CourseTableResponse extends BaseResponse {

    public final CourseTable getCourseTable() {
        return courseTable;
    }

    private CourseTable courseTable;

    private Long ts;

    public final static class CourseTable {

        public final List<String> getTableTitle() {
            return tableTitle;
        }

        public final void setTableTitle(List<String> tableTitle) {
            this.tableTitle = tableTitle;
        }

        public final List<CourseRow> getRows() {
            return rows;
        }

        public final void setRows(List<CourseRow> rows) {
            this.rows = rows;
        }

        /**
         * tableName, and the id and type fields of rows and cells, have no getters and are only
         * filled by Gson.
         */
        private String tableName;
        private List<String> tableTitle;

        private List<CourseRow> rows;

    }

    public final static class CourseRow {

        public final String getName() {
            return name;
        }

        /**
         * Returns the nested lists as parsed, so the outer and inner sizes are whatever the JSON
         * gives. Nothing here makes them match tableTitle, and any level may be null.
         */
        public final List<List<CourseCell>> getData() {
            return data;
        }

        private String id;
        private String name;
        private String type;
        private List<List<CourseCell>> data;
    }

    public final static class CourseCell {

        public final String getCourse() {
            return course;
        }

        public final void setCourse(String course) {
            this.course = course;
        }

        /**
         * week and courseOrder are strings, so sorting cells by them compares text: "10" comes
         * before "2".
         */
        public final String getWeek() {
            return week;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final String getCourseOrder() {
            return courseOrder;
        }

        private String id;
        private String course;
        private String status;
        private String groupId;
        private String type;
        private String week;
        private String courseOrder;
    }

    public final static class CourseTableRef {
        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getGroupNumber() {
            return groupNumber;
        }

        public final void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        String groupNumber;
        String userId;
        String type;
    }
}
