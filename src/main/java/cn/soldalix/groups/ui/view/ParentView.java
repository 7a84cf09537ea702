/*
 * Lists the students returned by GroupStudent.queryByParent for a group as a vertical stack of
 * member rows. bindMembers can be called repeatedly on the same view. Each call detaches the
 * current rows into a pool, then takes rows from that pool before inflating new ones. Tapping a
 * row passes that student's getPId to the registered OnMemberClickListener. The view hides itself
 * when the query yields no students.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 家长信息显示
 * 
 *
 */
public class ParentView extends LinearLayout implements View.OnClickListener {

    private String userId;
    private String groupId;
    private OnMemberClickListener listener;
    /**
     * A pool of rows detached by earlier binds, created lazily and consumed from the front. Any
     * rows left over when fewer students are bound stay here for later calls.
     */
    private ArrayList<View> recycledViews;
    /**
     * Created on first need and then kept for all later inflations.
     */
    private LayoutInflater inflater;

    public ParentView(Context context) {
        super(context);
    }

    public ParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
	public ParentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    public final void bindMembers(String studentId, String groupId, String groupType, OnMemberClickListener listener) {
        setOrientation(LinearLayout.VERTICAL);
        this.listener = listener;
        userId = studentId;
        this.groupId = groupId;
        // 把之前的回收
        while (getChildCount() > 0) {
            View v = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(v);
        }

        ArrayList<GroupStudent> students = GroupStudent.queryByParent(getContext(), this.groupId, groupType, userId);

        // The old rows are already detached at this point, so hiding the view leaves nothing stale
        // behind.
        if (students == null || students.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        int i = 0;
        for (GroupStudent temp : students) {
            // The last row receives a different background drawable from the rows above it; for
            // example, with 3 students only i == 2 counts as the last row.
            boolean isLastItem = i == (students.size() - 1);

            View view;
            if (recycledViews == null || recycledViews.isEmpty()) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(getContext());
                }
                // Inflating with attachToRoot false applies this layout's params, while the row
                // itself is attached explicitly by the addView call below.
                view = inflater.inflate(R.layout.group_member_list_item, this, false);
            } else {
                view = recycledViews.remove(0);
            }

            addView(view);

            final ImageView icon = (ImageView) view.findViewById(R.id.icon);
            final TextView name = (TextView) view.findViewById(R.id.name);
            final TextView subjects = (TextView) view.findViewById(R.id.subjects);
            final TextView mobileNum = (TextView) view.findViewById(R.id.mobile_num);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // The checkbox is hidden on every bind, whether the row is newly inflated or reused
            // from the pool.
            checkBox.setVisibility(View.GONE);
            View item = view.findViewById(R.id.item);
            // The student object stored in the tag is read back in onClick to find the id to
            // report.
            item.setTag(temp);
            item.setOnClickListener(this);
            if (isLastItem) {
                ViewUtil.setBackgroundWithPadding(item, R.drawable.bg_pref_item_divider_none);
            } else {
                ViewUtil.setBackgroundWithPadding(item, R.drawable.bg_notify_list_item);
            }

            // A null entry still gets a row, shown with a default avatar and empty text fields.
            // cancelDisplay runs first so that a pending avatar load for a reused row cannot
            // replace the default image.
            if (null != temp) {
                ImageDisplay.showAvatar(icon, temp.getAvatar());
                name.setText(StringUtils.nullToEmpty(temp.getName()));
                mobileNum.setText(StringUtils.nullToEmpty(temp.getMobile()));
            } else {
                ImageDisplay.cancelDisplay(icon);
                icon.setImageResource(R.drawable.ic_avatar_def_2);
                name.setText("");
                subjects.setText("");
                mobileNum.setText("");
            }

            i++;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the row's item view is registered as a click target, and its tag always holds the
        // GroupStudent set during bindMembers.
        if (id == R.id.item) {
            if (listener != null) {
                GroupStudent temp = (GroupStudent) v.getTag();
                if (temp != null ) {
                    listener.onMemberClick(temp.getPId());
                }
            }
        }
    }

    public static interface OnMemberClickListener {
        void onMemberClick(String memberId);
    }
}
