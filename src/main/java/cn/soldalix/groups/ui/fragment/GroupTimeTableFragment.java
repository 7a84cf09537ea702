/*
 * Shows a group's course timetable in a table view, first from a cached response and then from the
 * network reply that arrives in onMessageReceived with header type 2560. Both paths draw only a
 * response whose code is 1 and that carries a table. In read-only mode showTimeTable prunes the
 * table before drawing it, using removeEmptyTrailingDays on each row and trimColumns on the
 * titles. It swaps to an empty view when nothing with course text remains. isEditable and
 * getTimeTableStyle are hooks a subclass can override to skip the pruning and to attach a cell
 * click listener, and the title-bar edit button opens another screen for result, whose OK result
 * reloads the table.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseTableLogic;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupTimeTable;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.table.TimeTableViewInfo;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public class GroupTimeTableFragment extends BaseFragment implements View.OnClickListener {

    private TimeTableViewInfo timeTableView;

    private RequestHandle request;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private View emptyView;

    /**
     * Holds the table last passed to showTimeTable, stored before any pruning is applied.
     */
    private CourseTableResponse.CourseTable timeTableData;

    /**
     * Clears timeTableView and draws obj into it. When not editable it first builds a pruned
     * table: trailing day lists with no course text are removed from each row, rows left with none
     * are dropped, and when more than 5 titles remain, trailing empty columns are cut back toward
     * 5. The pruning removes entries from the lists that getRows, getData and getTableTitle
     * return.
     */
    private void showTimeTable(CourseTableResponse.CourseTable obj) {
        timeTableData = obj;
        timeTableView.clear();

        // table stays obj unless titles and rows are both non-empty, so a read-only table with
        // titles but no rows is drawn with headers alone.
        CourseTableResponse.CourseTable table = obj;
        if (!isEditable()) {
            CourseTableResponse.CourseTable visibleTable = new CourseTableResponse.CourseTable();
            List<String> titles = table.getTableTitle();
            if (titles != null && !titles.isEmpty()) {
                List<CourseTableResponse.CourseRow> rows = table.getRows();
                if (rows != null && !rows.isEmpty()) {
                    List<CourseTableResponse.CourseRow> visibleRows = new ArrayList<CourseTableResponse.CourseRow>();
                    for (CourseTableResponse.CourseRow row : rows) {
                        List<List<CourseTableResponse.CourseCell>> days = row.getData();
                        if (days == null || days.isEmpty()) {
                            continue;
                        }
                        removeEmptyTrailingDays(days);
                        if (!days.isEmpty()) {
                            visibleRows.add(row);
                        }
                    }
                    // If every row was dropped, visibleTable keeps no title, which later sends the
                    // view to the empty state.
                    if (!visibleRows.isEmpty()) {
                        visibleTable.setTableTitle(titles);
                        visibleTable.setRows(visibleRows);
                    }
                    CourseTableResponse.CourseTable filteredTable = new CourseTableResponse.CourseTable();
                    List<String> filteredTitles = visibleTable.getTableTitle();
                    if (filteredTitles == null || filteredTitles.isEmpty()) {
                        filteredTable = visibleTable;
                    } else {
                        // Columns are trimmed only when there are more than 5 titles and at least
                        // one visible row; for example, 4 titles pass through untouched.
                        int titleCount = filteredTitles.size();
                        if (titleCount <= 5) {
                            filteredTable = visibleTable;
                        } else {
                            List<CourseTableResponse.CourseRow> filteredRows = visibleTable.getRows();
                            if (filteredRows == null || filteredRows.isEmpty()) {
                                filteredTable = visibleTable;
                            } else {
                                trimColumns(filteredTitles, filteredRows, titleCount);
                                filteredTable.setTableTitle(filteredTitles);
                                filteredTable.setRows(filteredRows);
                            }
                        }
                    }
                    table = filteredTable;
                }
            }
        }

        List<String> headers = table.getTableTitle();
        // Without titles there is nothing to lay out, so the empty view is shown instead of the
        // table.
        if (headers == null || headers.isEmpty()) {
            timeTableView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        timeTableView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        timeTableView.setOnCellClickListener(getTimeTableStyle());

        // Usable width is the display width minus the left margin dimension on both sides and 5
        // more pixels, split evenly by integer division; e.g. 1080 - 2*30 - 5 = 1015 over 5
        // headers gives 203 each, and any remainder is left unused.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth() -
                getResources().getDimensionPixelOffset(R.dimen.pref_item_key_margin_left) * 2 - 5;
        int count = headers.size();
        int w = width / headers.size();
        int[] widths = new int[count];
        for (int i = 0; i < count; i++) {
            widths[i] = w;
        }

        timeTableView.setHeaders(headers.toArray(new String[headers.size()]), widths);

        List<CourseTableResponse.CourseRow> list = table.getRows();
        if (list == null || list.isEmpty()) {
            return;
        }

        // Starts as isEditable(), so an editable table stays visible even with no course text; in
        // read-only mode it turns true only when some cell has a non-blank course.
        boolean isEmpty = isEditable();
        for (CourseTableResponse.CourseRow row : list) {
            List<List<CourseTableResponse.CourseCell>> data = row.getData();
            if (data != null && !data.isEmpty()) {
                boolean firstInRow = true;
                for (List<CourseTableResponse.CourseCell> list1 : data) {
                    // Null or empty day lists add nothing, so a row whose day lists are all empty
                    // is never added.
                    if (list1 != null && !list1.isEmpty()) {
                        for (CourseTableResponse.CourseCell cell : list1) {
                            if (!StringUtils.isBlank(cell.getCourse())) {
                                isEmpty = true;
                            }
                        }
                        // addRow runs once per row, before that row's first non-empty day is
                        // added.
                        if (firstInRow) {
                            timeTableView.addRow(row);
                            firstInRow = false;
                        }

                        timeTableView.addRows((ArrayList<CourseTableResponse.CourseCell>) list1);
                    }
                }
            }
        }

        // With no course text anywhere in read-only mode, the rows just added are cleared and the
        // empty view replaces the table.
        if (!isEmpty) {
            timeTableView.clear();
            timeTableView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            timeTableView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes entries from the end of data while the last one is null, empty, or holds only blank
     * course text, and stops at the first one with content; empty entries before it are kept. E.g.
     * [A, empty, blank] becomes [A], and a list with no content at all becomes empty, which the
     * caller treats as a row to drop.
     */
    private static void removeEmptyTrailingDays(List<List<CourseTableResponse.CourseCell>> data) {
        while (data != null && !data.isEmpty()) {
            int lastIndex = data.size() - 1;
            List<CourseTableResponse.CourseCell> lastDay = data.get(lastIndex);
            if (lastDay == null || lastDay.isEmpty()) {
                data.remove(lastIndex);
                continue;
            }

            boolean hasContent = false;
            for (CourseTableResponse.CourseCell cell : lastDay) {
                if (!StringUtils.isBlank(cell.getCourse())) {
                    hasContent = true;
                    break;
                }
            }

            if (hasContent) {
                break;
            }

            data.remove(lastIndex);
        }
    }

    /**
     * Removes the last column from titles and from every day list while that column holds no
     * non-blank course, one column per pass, never going below 5. It stops at the first trailing
     * column with content, so empty columns to its left stay. E.g. 7 titles where index 6 is empty
     * and index 5 has a course: index 6 is removed and it returns with 6 titles. titleCount must
     * equal titles.size() on entry, since it picks both the index checked and the title removed.
     */
    private static void trimColumns(List<String> titles, List<CourseTableResponse.CourseRow> rows, int titleCount) {
        while (titleCount > 5) {
            int columnIndex = titleCount - 1;
            boolean hasContent = false;
            for (CourseTableResponse.CourseRow row : rows) {
                List<List<CourseTableResponse.CourseCell>> data = row.getData();
                if (data == null || data.isEmpty()) {
                    continue;
                }
                for (List<CourseTableResponse.CourseCell> day : data) {
                    // A day list shorter than the column count has no cell there and counts as
                    // empty for that column.
                    if (day != null && day.size() > columnIndex && !StringUtils.isBlank(day.get(columnIndex).getCourse())) {
                        hasContent = true;
                        break;
                    }
                }
                if (hasContent) {
                    break;
                }
            }
            if (hasContent) {
                return;
            }

            for (CourseTableResponse.CourseRow row : rows) {
                List<List<CourseTableResponse.CourseCell>> data = row.getData();
                if (data == null || data.isEmpty()) {
                    continue;
                }
                for (List<CourseTableResponse.CourseCell> day : data) {
                    // Days that are null or have no cell at columnIndex are skipped.
                    if (day != null && day.size() > columnIndex) {
                        day.remove(columnIndex);
                    }
                }
            }
            titles.remove(columnIndex);
            titleCount--;
        }
    }

    /**
     * args should carry group_id, group_number and group_name, which onCreate reads.
     */
    public static GroupTimeTableFragment newInstance(Bundle args) {
        GroupTimeTableFragment fragment = new GroupTimeTableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the cached table at once, then asks for a fresh one whose reply comes back through
     * onMessageReceived and redraws it. The cache key is built from the user id, groupNumber and
     * the literal timeTable.
     */
    private void loadTimeTable() {
        String timeTableKey = CourseTableLogic.join(UserInfo.getInstance().getUserId(), groupNumber, "timeTable");

        CourseTableResponse courseTableResponse = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(),
                timeTableKey, CourseTableResponse.class);
        if (courseTableResponse != null && courseTableResponse.getCode() == 1) {
            CourseTableResponse.CourseTable table = courseTableResponse.getCourseTable();
            if (table != null) {
                showTimeTable(table);
            }
        }

        initHandler();
        CourseTableLogic courseTableLogic = new CourseTableLogic(getActivity().getApplicationContext());
        // request keeps the handle so onDestroyView can drop the reference.
        request = courseTableLogic.getCourseTable(UserInfo.getInstance().getUserId(), groupNumber,
                new ResponseCallback(GroupTimeTableFragment.this));
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_time_table, container, false);
    }

    /**
     * 添加右边按钮
     *
     * @param layout 顶部View
     */
    protected void addEditButton(View layout) {
        // The edit button is added only when the latest type stored for the current user in this
        // group is "1"; otherwise the title bar gets no right button.
        String groupRole = DataHelper.GroupStudent.queryLatestType(getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
        if ("1".equals(groupRole)) {
            ViewUtil.showRightTextButton(layout, R.string.group_time_table_edit, this);
        }
    }

    /**
     * Read-only by default; a subclass returning true skips the pruning in showTimeTable and keeps
     * the table visible without course text.
     */
    protected boolean isEditable() {
        return false;
    }

    /**
     * No cell click listener by default; the returned value is passed to setOnCellClickListener on
     * every draw.
     */
    protected TimeTableViewInfo.OnCellClickListener getTimeTableStyle() {
        return null;
    }

    /**
     * The base class sees every response first; the rest is skipped once the fragment is detached,
     * since showTimeTable needs its activity and resources.
     */
    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 2560: {
                CourseTableResponse courseTableResponse = (CourseTableResponse) response.getData();
                if (courseTableResponse != null && courseTableResponse.getCode() == 1) {
                    CourseTableResponse.CourseTable table = courseTableResponse.getCourseTable();
                    if (table != null) {
                        showTimeTable(table);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    protected final String getGroupNumber() {
        return groupNumber;
    }

    /**
     * Runs after onViewCreated, so timeTableView and emptyView are set before loading draws
     * anything.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTimeTable();
    }

    /**
     * Results that are not OK or carry no data go to the base class. Only request code 20480, the
     * one the edit button uses, reloads the table, and other OK results with data are not passed
     * on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 20480:
                loadTimeTable();
                break;
            default:
                break;
        }
    }

    /**
     * The right button starts GroupTimeTable with the group fields from onCreate and a final flag
     * of true, and waits for its result under 20480.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            Intent intent = GroupTimeTable.createIntent(getActivity(), groupId, groupNumber, groupName, true);
            startActivityForResult(intent, 20480);
        }
    }

    /**
     * Reads the group fields from the arguments; without arguments they stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
        }
    }

    /**
     * Drops the request handle once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (request != null) {
            RequestHandle tmp = request;
            request = null;
        }
    }

    /**
     * addEditButton relies on groupNumber from onCreate; emptyView and timeTableView are looked up
     * here for later use by showTimeTable.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.group_time_table_title);
        if (groupName != null) {
            ViewUtil.setSubTitle(this, groupName);
        }
        addEditButton(view);

        emptyView = view.findViewById(R.id.empty_view);
        TextView emptyTextView = (TextView) view.findViewById(R.id.empty_text);
        emptyTextView.setText(R.string.time_table_empty_toast);

        timeTableView = (TimeTableViewInfo) view.findViewById(R.id.time_table);
    }

}
