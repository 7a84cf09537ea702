/*
 * Course-detail variant that fills the CourseInfoFragment hooks with fixed values: category and
 * detail lookups under CacheContract.Ccm.CNO_URI, the CCR reply and CCATTA attachment URIs, the
 * college header layout, the constants "1" and "1012", and no rating info.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.Submission;
import cn.soldalix.groups.logic.provider.DataHelper.SubmissionDetail;
import cn.jalrovo.gz.yuyan.R;

public final class CollegeCourseFragment extends CourseInfoFragment {

    public static CollegeCourseFragment newInstance(Bundle arguments) {
        CollegeCourseFragment f = new CollegeCourseFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected final Uri buildCategoryUri(String courseId) {
        // Uri.withAppendedPath adds courseId as one path segment, so "42" gives CNO_URI followed
        // by "/42".
        return Uri.withAppendedPath(CacheContract.Ccm.CNO_URI, courseId);
    }

    @Override
    protected final Submission queryCourse(String courseId, String profileId) {
        // The lookup URI is built from profileId, while courseId and the current user id go to
        // queryDetail as separate arguments.
        return SubmissionDetail.queryDetail(getActivity(), Uri.withAppendedPath(CacheContract.Ccm.CNO_URI, profileId),
                courseId, UserInfo.getInstance().getUserId());
    }

    @Override
    protected final String getExtraSource() {
        return "1";
    }

    @Override
    protected final boolean showsRatingInfo() {
        return false;
    }

    @Override
    protected final int getHeaderLayoutId() {
        return R.layout.college_course_header_view;
    }

    @Override
    protected final Uri getReplyUri() {
        return CacheContract.Reply.CCR_URI;
    }

    @Override
    protected final Uri getCourseUri() {
        return CacheContract.Atta.CCATTA_URI;
    }

    @Override
    protected final String getSourceCode() {
        return "1012";
    }

}
