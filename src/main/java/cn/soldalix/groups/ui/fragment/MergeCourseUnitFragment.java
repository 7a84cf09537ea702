/*
 * Reuses the CollegeSubjectFragment screen and changes only the query URL template.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 合并课程的单元：与 CollegeSubjectFragment 同一界面，查询合并课程的单元
 * （/rest/subjectmerge/query/unit/{id}.json，与课程群卡片页查询的相同）。
 */
public final class MergeCourseUnitFragment extends CollegeSubjectFragment {

    public static MergeCourseUnitFragment newInstance(Bundle args) {
        MergeCourseUnitFragment f = new MergeCourseUnitFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getUrlTemplate() {
        // With id "42" and ts 0, this formats to /rest/subjectmerge/query/unit/42.json?ts=0. %2$d
        // needs an integer value.
        return "/rest/subjectmerge/query/unit/%1$s.json?ts=%2$d";
    }
}
