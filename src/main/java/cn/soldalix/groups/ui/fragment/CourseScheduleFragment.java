/*
 * An editable course timetable. Tapping a cell opens the course chooser; the chosen name is
 * written into the cell and recorded in courses, which holds only edited cells keyed by week and
 * course order. The check button sends courses through saveCourseTable. Reply 2561 with code 1
 * closes the screen; other reply types go to the base timetable. Back with pending edits shows a
 * confirm dialog, and any button on it leaves the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseTableLogic;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.view.table.TimeTableViewInfo;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class CourseScheduleFragment extends GroupTimeTableFragment implements
        DialogInterface.OnClickListener,
        BackHandleFragment,
        TimeTableViewInfo.OnCellClickListener {

    /**
     * Edited cells only, at most one per week and course order; null until the first accepted
     * selection.
     */
    private ArrayList<CourseTableResponse.CourseCell> courses;
    /**
     * Handle of the save request, released in onDestroyView.
     */
    private RequestHandle requestTask;
    /**
     * Cell last tapped; onActivityResult changes its course, so it must be set before request 4101
     * returns.
     */
    private CourseTableResponse.CourseCell selectedCourse;
    /**
     * Text view of the tapped cell, updated directly so the new name shows without reloading.
     */
    private TextView categoryView;
    /**
     * Back-press confirmation dialog, kept so onDestroyView can dismiss it if still showing.
     */
    private ConfirmDialog progressDialog3;

    public static CourseScheduleFragment newInstance(Bundle args) {
        CourseScheduleFragment f = new CourseScheduleFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Merges selectedCourse into courses, with week and course order compared case-insensitively.
     * Given (Mon,1) and (Tue,2), a selection for (tue,2) replaces the second entry and (Wed,3) is
     * appended. The loop breaks right after remove, so iteration never continues over the modified
     * list. courses must be non-null.
     */
    private void loadTimeTable() {
        if (courses.isEmpty()) {
            courses.add(selectedCourse);
        } else {
            boolean found = false;
            for (CourseTableResponse.CourseCell info : courses) {
                if (StringUtils.equalsIgnoreCaseNullSafe(info.getWeek(), selectedCourse.getWeek()) &&
                        StringUtils.equalsIgnoreCaseNullSafe(info.getCourseOrder(), selectedCourse.getCourseOrder())) {
                    courses.remove(info);
                    courses.add(selectedCourse);
                    found = true;
                    break;
                }
            }
            if (!found) {
                courses.add(selectedCourse);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Pending edits make back show the confirm dialog and consume the press; with no edits the
        // press proceeds normally.
        if (courses != null && !courses.isEmpty()) {
            progressDialog3 = ViewUtil.createConfirmCancelDialog(getActivity(), this);
            progressDialog3.show();
            return true;
        }
        return false;
    }

    @Override
    protected void addEditButton(View view) {
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    public void onCellClick(CourseTableResponse.CourseCell course, TextView cellTextView) {
        // The cell view is recorded even when course is null, but the chooser opens only for a
        // non-null course.
        categoryView = cellTextView;
        if (course != null) {
            selectedCourse = course;
            Intent intent = SelectCourse.newIntent(getActivity(), (String) null, getGroupNumber(), selectedCourse.getCourse());
            SelectCourse.putSelectDefault(intent);
            // Request 4101 is handled in onActivityResult, which writes the chosen name into
            // selectedCourse.
            startActivityForResult(intent, 4101);
        }
    }

    @Override
    protected boolean isEditable() {
        return true;
    }

    @Override
    protected TimeTableViewInfo.OnCellClickListener getTimeTableStyle() {
        return this;
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        // Unlike the other screens, the base class is not called first; it gets only reply types
        // not handled here.
        if (!isAdded()) {
            return;
        }

        // Dismissed for every reply before dispatch, including types passed on to the base class.
        dismissProgressDialog();
        switch (message.getHeader().getType()) {
            case 2561:
                CourseTableResponse response = (CourseTableResponse)message.getData();
                // Code 1 means the table was saved; the empty Intent tells the caller to refresh.
                if (response != null && response.getCode() == 1) {
                    finishWithResult(new Intent());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                }
                break;
            default:
                super.onMessageReceived(message);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 4101:
                    String name = data.getStringExtra("category_name");
                    String id = data.getStringExtra("category_id");
                    // A blank name, or the same name as the cell already has (case-insensitive),
                    // records nothing.
                    if (StringUtils.isBlank(name) || StringUtils.equalsIgnoreCaseNullSafe(name, selectedCourse.getCourse())) {
                        return;
                    }
                    // Id "-1" clears the cell: the name is blanked after the blank check, so the
                    // cell is recorded with an empty course.
                    if ("-1".equals(id)) {
                        name = "";
                    }

                    if (categoryView != null) {
                        categoryView.setText(StringUtils.nullToEmpty(name));
                    }
                    selectedCourse.setCourse(name);
                    // The first accepted selection creates the list that loadTimeTable requires.
                    if (courses == null) {
                        courses = new ArrayList<CourseTableResponse.CourseCell>();
                    }
                    loadTimeTable();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every dialog button leaves the screen; the dialog has no branch that keeps the user
        // here.
        popOrFinish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // With nothing edited, the check button acts like back and sends no request.
            if (courses == null || courses.isEmpty()) {
                getActivity().onBackPressed();
                return;
            }

            showProgressDialog(getString(R.string.submitting_data), true);
            // The handler is prepared before the save is issued so the ResponseCallback reply can
            // be delivered.
            initHandler();
            CourseTableLogic logic = new CourseTableLogic(getActivity().getApplicationContext());
            requestTask = logic.saveCourseTable(UserInfo.getInstance().getUserId(), getGroupNumber(), courses,
                    new ResponseCallback(this));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestTask != null) {
            RequestHandle task = requestTask;
            requestTask = null;
        }
        // A dialog still showing when the view is destroyed is dismissed, and the reference is
        // dropped.
        if (progressDialog3 != null) {
            if (progressDialog3.isShowing()) {
                progressDialog3.dismiss();
            }
            progressDialog3 = null;
        }
    }
}
