/*
 * Shows a group's or class's details, parsed from the "text" argument, and offers a button to
 * apply to join. onViewCreated binds the views and handlers, and onActivityCreated fills them from
 * GroupInfo2. Type "2" uses class labels, while type "1" uses group labels and hides the campus
 * and education-date rows. The join button opens ApplyJoinClass with the group id, name and type
 * under request 4103. Any OK result that carries data is passed on through finishWithResult.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

public final class ClassInfoFragment extends BaseFragment implements View.OnClickListener {


    private TextView titleText;

    private TextView classNameLabel;
    private TextView classNameText;
    private TextView classNumberLabel;
    private TextView classNumberText;

    private TextView classDescText;

    private View schoolNameLayout;

    private View campusLayout;
    private TextView campusNameText;
    private View eduDateLayout;
    private TextView groupEduDateText;
    private TextView schoolNameText;

    private Button joinButton;

    /**
     * Null until the "text" argument parses; until then the join button does nothing.
     */
    private GroupInfo2 classInfo;
    /**
     * 获取实例
     *
     * @param bundle 参数
     * @return 对象
     */
    public static ClassInfoFragment newInstance(Bundle bundle) {
        ClassInfoFragment fragment = new ClassInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.class_info, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // A missing or blank "text" argument leaves the layout's default text and classInfo null.
        if (bundle.containsKey("text")) {
            String t = bundle.getString("text");
            if (!StringUtils.isBlank(t)) {
                classInfo = GroupInfo2.parse(t);
                if(classInfo != null) {
                    String groupName = classInfo.getName();

                    titleText.setText(StringUtils.nullToEmpty(groupName));

                    classNameText.setText(StringUtils.nullToEmpty(classInfo.getName()));
                    classNumberText.setText(StringUtils.nullToEmpty(classInfo.getGroupId()));
                    classDescText.setText(StringUtils.nullToEmpty(classInfo.getDescription()));
                    // The campus row shows the school name and campus joined by one space, and
                    // reduces to " " when both are null.
                    campusNameText.setText(StringUtils.nullToEmpty(classInfo.getSchoolName())
                            + " " + StringUtils.nullToEmpty(classInfo.getCampus()));

                    groupEduDateText.setText(StringUtils.nullToEmpty(classInfo.getYear()));
                    schoolNameText.setText(StringUtils.nullToEmpty(classInfo.getSchoolName()));

                    String groupType = classInfo.getType();
                    // Types other than "1" and "2" keep the layout's own labels and rows.
                    if ("2".equals(groupType)) {
                        classNameLabel.setText(R.string.class_info_class_name);
                        classNumberLabel.setText(R.string.class_info_class_number);

                    } else if ("1".equals(groupType)) {
                        classNameLabel.setText(R.string.info_group_name);
                        classNumberLabel.setText(R.string.info_group_number);

                        campusLayout.setVisibility(View.GONE);
                        eduDateLayout.setVisibility(View.GONE);
                    }
                }
            }
        }


    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with an OK result and data ends this screen with the same data.
        if (resultCode == Activity.RESULT_OK && data != null) {
            finishWithResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        classNameLabel = (TextView) view.findViewById(R.id.class_name_key);
        classNameText = (TextView) view.findViewById(R.id.class_name);
        classNumberLabel = (TextView) view.findViewById(R.id.class_number_key);
        classNumberText = (TextView) view.findViewById(R.id.class_number);

        classDescText = (TextView) view.findViewById(R.id.class_desc);
        schoolNameLayout = view.findViewById(R.id.school_name_layout);

        campusLayout = view.findViewById(R.id.campus_layout);
        campusNameText = (TextView) view.findViewById(R.id.campus_name);

        eduDateLayout = view.findViewById(R.id.edu_date_layout);
        groupEduDateText = (TextView) view.findViewById(R.id.group_edu_date);

        schoolNameText = (TextView) view.findViewById(R.id.school_name);

        joinButton = (Button) view.findViewById(R.id.join);
        ViewUtil.showLeftBackButton(view, this);

        titleText = (TextView) view.findViewById(R.id.title_text);

        // The join button is forced visible and wired here, so it appears even when no group info
        // has parsed.
        joinButton.setVisibility(View.VISIBLE);
        joinButton.setOnClickListener(this);

        initHandler();
    }

    @Override
    public final void onClick(View view) {

        int id = view.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.join) {
            if (classInfo != null) {
                // The id, name and type passed here become the group fields the application screen
                // reads from its arguments.
                startActivityForResult(ApplyJoinClass.createIntent(getActivity(), classInfo.getGroupId(),
                        classInfo.getName(), classInfo.getType()), 4103);
            }
        }
    }


}
