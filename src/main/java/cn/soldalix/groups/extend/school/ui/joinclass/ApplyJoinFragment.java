/*
 * Collects a join application for a group or class and submits it, showing different fields for
 * each identity type. onViewCreated binds views and click handlers, then onActivityCreated reads
 * group_number, group_name and group_type from the arguments, sets the title and applies the
 * default identity. The identity and course selection screens report back through onActivityResult
 * (request 4102 sets identityType, 4101 returns courses as JSON). One shared date picker edits
 * either the student's birthday or one child row's birthday, chosen by identityType and
 * currentIndex, with child dates kept in birthdays by row index. The confirm button runs
 * buildApplyRequests, sends the list through SchoolGroupTransport, and onMessageReceived closes
 * the screen when response type 2053 reports code 1.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.extend.school.ui.SelectIdentity;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;

public class ApplyJoinFragment extends BaseFragment implements View.OnClickListener,
        PanelStateListener, PickerBase.PickerListener {

    protected TextView titleText;

    protected TextView nickNameKey;
    protected View nickNameView;
    protected EditText nickNameInput;

    protected View identityView;
    protected TextView identityText;

    /**
     * Courses picked by a teacher, parsed from the JSON returned for request 4101; null or empty
     * when none are picked. Their ids pre-check the course screen and they become m_teach_course
     * metadata on submit.
     */
    protected ArrayList<CategoryResponse.CategoryInfo> courses;

    protected View teacherView;
    protected TextView courseText;

    protected View parentView;
    protected LinearLayout childView;

    protected View studentView;
    protected EditText studentNameInput;
    protected TextView birthdayText;

    /**
     * Shared picker: on confirm, identity "4" writes studentBirthday and every other identity
     * writes the child row at currentIndex.
     */
    protected DatePickerBase datePicker;

    /**
     * Identity code "1" to "4" as listed above updateIdentityViews; set by initIdentity, then
     * replaced by the 4102 result.
     */
    protected String identityType;
    /**
     * Null until a date is confirmed for identity "4", and then sent as the student's birthday.
     */
    protected Date studentBirthday;
    /**
     * Child birthdays keyed by row index, which is the tag set on each row's birthday view; rows
     * with no entry are sent without a birthday.
     */
    protected SparseArrayCompat<Date> birthdays = new SparseArrayCompat<Date>();
    /**
     * Row index of the child birthday being picked; set when a row's birthday view is clicked and
     * read in onSelectionConfirmed.
     */
    protected Integer currentIndex;

    /**
     * The three group fields are read from the arguments in onActivityCreated; groupNumber also
     * gates submitForm and goes into every request.
     */
    private String groupNumber;
    private String groupName;
    private String groupType;

    public ApplyJoinFragment() {
    }

    public static ApplyJoinFragment newInstance(Bundle bundle) {
        ApplyJoinFragment fragment = new ApplyJoinFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.apply_join_class, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both title buttons send clicks to onClick, where title_left_img_btn goes back and
        // title_right_img_btn submits the form.
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        DetectKeyboardRelativeLayout keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        // Keyboard size changes call onKeyboardHeight, which closes the date picker.
        keyboardLayout.setKeyboardListener(this);

        this.titleText = (TextView) view.findViewById(R.id.title_text);
        this.nickNameKey = (TextView) view.findViewById(R.id.nick_name_key);
        this.nickNameView = view.findViewById(R.id.nick_name_view);
        this.nickNameInput = (EditText) view.findViewById(R.id.nick_name);

        this.identityView = view.findViewById(R.id.identity_view);
        this.identityView.setOnClickListener(this);
        this.identityText = (TextView) view.findViewById(R.id.identity);

        this.teacherView = view.findViewById(R.id.teacher_view);
        this.parentView = view.findViewById(R.id.parent_view);
        this.childView = (LinearLayout) view.findViewById(R.id.child_view);

        // The tip view works as the add-child button and appends another child row in onClick.
        View addView = view.findViewById(R.id.tip);
        addView.setOnClickListener(this);

        this.studentView = view.findViewById(R.id.student_view);

        View courseView = view.findViewById(R.id.teacher_course_view);
        courseView.setOnClickListener(this);
        this.courseText = (TextView) view.findViewById(R.id.course);

        // The student section starts hidden and only identity "4" shows it in updateIdentityViews.
        this.studentView.setVisibility(View.GONE);
        this.studentNameInput = (EditText) view.findViewById(R.id.student_name);

        View studentBirthdayView = view.findViewById(R.id.student_birthday);
        studentBirthdayView.setOnClickListener(this);
        this.birthdayText = (TextView) view.findViewById(R.id.birthday);

        this.datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        this.datePicker.setPickerListener(this);

        initHandler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments bundle must be present, because the getString calls below dereference it.
        Bundle bundle = getArguments();

        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");

        // The title uses groupName, and initIdentity uses groupType for the default identity, so
        // both must run after the fields above are read.
        this.titleText.setText(getApplyTitle());
        initIdentity();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results or results without data go to the superclass and are not handled here.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 4101: {
                    String t = data.getStringExtra("text");
                    // Blank text means no course was chosen, so the selection and its label are
                    // cleared.
                    if (StringUtils.isBlank(t)) {
                        courses = null;
                        this.courseText.setText("");
                    } else {

                        try {
                            // If parsing throws, courses keeps its earlier value and the label
                            // below is built from that.
                            courses = GsonProvider.getGson().fromJson(t, new TypeToken<ArrayList<CategoryResponse.CategoryInfo>>() {
                            }.getType());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (courses == null || courses.isEmpty()) {
                            this.courseText.setText("");
                        } else {
                            // Joins course names with commas and drops the trailing one, so
                            // courses named A and B show as "A,B".
                            StringBuilder sb = new StringBuilder();
                            for (CategoryResponse.CategoryInfo info : courses) {
                                sb.append(info.getName()).append(",");
                            }
                            if (sb.length() > 0) {
                                sb.deleteCharAt(sb.length() - 1);
                                this.courseText.setText(sb.toString());
                            }
                        }
                    }
                }
                break;

                case 4102: {
                    // The chosen identity code replaces the current one, and the fields are laid
                    // out again for it.
                    this.identityType = data.getStringExtra("text");
                    updateIdentityViews(identityType);


                }
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View view) {
        // Every click closes the date picker first, and only the two birthday branches open it
        // again.
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
        int id = view.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.identity_view) {
            startActivityForResult(SelectIdentity.createIntent(getActivity(), identityType), 4102);
        } else if (id == R.id.teacher_course_view) {
            // Passes the ids of the current courses so the course screen can pre-check them;
            // courses without an id are skipped, and null is passed when none are chosen.
            ArrayList<String> codes = null;
            if (courses != null && !courses.isEmpty()) {
                codes = new ArrayList<String>();
                for (CategoryResponse.CategoryInfo info : courses) {
                    if (info.getId() != null) {
                        codes.add(String.valueOf(info.getId()));
                    }
                }
            }
            startActivityForResult(SelectCourse.newIntent(getActivity(), codes,
                    groupNumber, getString(R.string.class_info_teacher_course)), 4101);
        } else if (id == R.id.title_right_img_btn) {
            submitForm();
        } else if (id == R.id.student_birthday) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            // Until a birthday is confirmed, the picker starts at today.
            Date start = studentBirthday;
            if (start == null) {
                start = new Date();
            }
            datePicker.setDate(start);
            datePicker.setVisibility(View.VISIBLE);
        } else if (id == R.id.tip) {
            // Appends a new child row. Its birthday tag is the row count before the add, so it
            // equals the row's index in childView: with one row (index 0), the new row gets tag 1.
            View childContent = LayoutInflater.from(getActivity()).
                    inflate(R.layout.add_student, childView, false);
            View section = childContent.findViewById(R.id.section_title);
            section.setVisibility(View.GONE);

            int childCount = childView.getChildCount();
            // The previous last row gets the divider background and the new row gets none, so only
            // the final row has no divider.
            if (childCount > 0) {
                View view0 = childView.getChildAt(childCount - 1);
                if (view0 != null) {
                    View birthdayView = view0.findViewById(R.id.student_birthday);
                    ViewUtil.setBackgroundWithPadding(birthdayView, R.drawable.bg_pref_item_divider);

                }
            }
            View btn = childContent.findViewById(R.id.birthday);
            btn.setOnClickListener(this);
            btn.setTag(childCount);

            View birthdayView = childContent.findViewById(R.id.student_birthday);
            ViewUtil.setBackgroundWithPadding(birthdayView, R.drawable.bg_pref_item_divider_none);

            childView.addView(childContent);
        } else if (id == R.id.birthday) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            // The tag is the row index set when the row was added, and it keys the birthdays map.
            currentIndex = (Integer) view.getTag();
            Date date = new Date();

            // Opens at this row's saved birthday, or at today if none has been confirmed yet.
            if (birthdays != null && birthdays.indexOfKey(currentIndex) >= 0) {
                date = birthdays.get(currentIndex);
            }
            datePicker.setDate(date);
            datePicker.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onKeyboardHeight(int height) {
        // Posted so it runs after the current layout pass, and closes the picker whenever the
        // keyboard layout reports a height.
        datePicker.post(new Runnable() {
            @Override
            public void run() {
                if (datePicker != null
                        && datePicker.getVisibility() == View.VISIBLE) {
                    datePicker.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public final boolean onKeyEvent(int keyCode) {
        // Key events are never consumed here.
        return false;
    }

    @Override
    public final boolean canSwipe() {
        return true;
    }

    @Override
    public final void onLayoutChanged(boolean sizeChanged, int w, int h, int oldw, int oldh) {
    }

    @Override
    public final void onSelectionCleared() {
        datePicker.setVisibility(View.GONE);
    }

    @Override
    public final void onSelectionConfirmed() {
        Date date = datePicker.getDate();
        Date now = new Date();
        // A date later than now is refused with a toast, and the picker stays open for another
        // choice.
        if (now.before(date)) {
            showShortToast(R.string.please_select_date_toast);
        } else {
            // Identity "4" has one birthday field; any other identity is assumed to be editing a
            // parent's child row.
            if ("4".equals(identityType)) {
                studentBirthday = date;
                if (studentBirthday != null) {
                    birthdayText.setText(TimeFormatUtil.formatDate(studentBirthday));
                }
                datePicker.setVisibility(View.GONE);
            } else {
                // For example, with currentIndex 1 this sets the text of row 1 and stores the date
                // under key 1.
                View v = childView.getChildAt(currentIndex);
                if (v != null) {
                    TextView childBirthday = (TextView) v.findViewById(R.id.birthday);
                    childBirthday.setText(TimeFormatUtil.formatDate(date));
                }
                if (birthdays == null) {
                    birthdays = new SparseArrayCompat<Date>();
                }
                birthdays.put(currentIndex, date);
                datePicker.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Subclasses can swap the title format, which is filled with the group name (empty if null).
     */
    protected int getApplyTitleResId() {
        return R.string.class_info_apply_join_fmt;
    }

    protected String getApplyTitle() {
        return getString(getApplyTitleResId(), StringUtils.nullToEmpty(groupName));
    }

    protected String getDefaultIdentity() {
        // Group type "1" starts with nickname identity "1"; every other type, including null,
        // starts as parent "3".
        return "1".equals(groupType) ? "1" : "3";
    }

    protected void initIdentity() {
        this.identityType = getDefaultIdentity();

        updateIdentityViews(identityType);

        // The picker shows only a date, starts at today, and stays hidden until a birthday view is
        // clicked.
        datePicker.setShowTime(false);
        datePicker.setDate(new Date());
        datePicker.setVisibility(View.GONE);
    }

    // 身份：1 群昵称，2 老师，3 家长，4 学生
    private void updateIdentityViews(String type) {

        // Only this branch hides the identity selector, and no branch shows it again, so a group
        // that starts as "1" cannot change identity here.
        if ("1".equals(type)) {
            identityView.setVisibility(View.GONE);
            nickNameView.setVisibility(View.VISIBLE);
            nickNameKey.setText(R.string.join_group_info_nick_name);
            ViewUtil.setBackgroundWithPadding(nickNameView, R.drawable.bg_pref_item_divider_none);

            teacherView.setVisibility(View.GONE);
        } else if ("2".equals(type)) {
            // Teachers give a nickname and may pick courses.
            nickNameView.setVisibility(View.VISIBLE);
            teacherView.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.GONE);
            identityText.setText(R.string.identity_teacher);

        } else if ("3".equals(type)) {

            nickNameView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.VISIBLE);
            studentView.setVisibility(View.GONE);
            identityText.setText(R.string.identity_parent);

            // The first switch to parent creates one child row tagged 0. Later switches keep the
            // existing rows and their stored birthdays.
            if (childView.getChildCount() <= 0) {
                View childContent = LayoutInflater.from(getActivity()).
                        inflate(R.layout.add_student, childView, false);
                View section = childContent.findViewById(R.id.section_title);
                section.setVisibility(View.GONE);

                View btn = childContent.findViewById(R.id.birthday);
                View birthdayView = childContent.findViewById(R.id.student_birthday);
                ViewUtil.setBackgroundWithPadding(birthdayView, R.drawable.bg_pref_item_divider_none);

                btn.setOnClickListener(this);
                btn.setTag(0);
                childView.addView(childContent);
            }
        } else if ("4".equals(type)) {

            nickNameView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.VISIBLE);
            identityText.setText(R.string.identity_student);
        }
    }

    /**
     * Overridable source of the user id that buildApplyRequests stamps into each entry.
     */
    protected String getUserId() {
        return UserInfo.getInstance().getUserId();
    }

    protected void submitApplication(ArrayList<SchoolClassInfo.UserInfo2> data) {
        new SchoolGroupTransport(getActivity().getApplicationContext()).
                applyJoinClass(data, UserInfo.getInstance().getUserId(), new ResponseCallback(this));

        // This dialog is dismissed in onMessageReceived when the type 2053 response arrives.
        showProgressDialog(getString(R.string.submitting_data), true);
    }


    /**
     * Returns null after showing a toast when the input is invalid, and null with no toast for an
     * unknown identity or a parent with no rows. Otherwise it returns a list with one UserInfo2
     * built for the current identity.
     */
    protected final ArrayList<SchoolClassInfo.UserInfo2> buildApplyRequests() {
        String userId = getUserId();

        String relationStudentName = null;

        String relationStudentBirthday = null;


        ArrayList<SchoolClassInfo.UserInfo2> userinfo2s = null;
        if ("1".equals(identityType)) {
            String t = nickNameInput.getText().toString().trim();
            if (StringUtils.isBlank(t)) {
                showShortToast(R.string.please_input_nick_name);
                return null;
            }
            SchoolClassInfo.UserInfo2 userinfo2 = new SchoolClassInfo.UserInfo2();
            userinfo2.setName(t);
            userinfo2s = new ArrayList<SchoolClassInfo.UserInfo2>();
            userinfo2s.add(userinfo2);
        } else if ("2".equals(identityType)) {
            String t = nickNameInput.getText().toString().trim();
            if (StringUtils.isBlank(t)) {
                showShortToast(R.string.please_input_nick_name);
                return null;
            }
            SchoolClassInfo.UserInfo2 userinfo2 = new SchoolClassInfo.UserInfo2();
            userinfo2.setName(t);

            ArrayList<SchoolClassInfo.UserInfo2.MetaData> metaData = null;

            // Each course becomes one m_teach_course entry with the course id as obj and its name
            // as extension; a course without an id gets no obj.
            if (courses != null && !courses.isEmpty()) {
                metaData = new ArrayList<SchoolClassInfo.UserInfo2.MetaData>();
                SchoolClassInfo.UserInfo2.MetaData data;
                for (CategoryResponse.CategoryInfo info : courses) {
                    data = new SchoolClassInfo.UserInfo2.MetaData();
                    data.setUserId(userId);
                    if (info.getId() != null) {
                        data.setObj(String.valueOf(info.getId()));
                    }
                    data.setExtension(StringUtils.nullToEmpty(info.getName()));

                    data.setKey("m_teach_course");
                    metaData.add(data);
                }
            }
            if (metaData != null && !metaData.isEmpty()) {
                userinfo2.setMetaDatas(metaData);
            }
            userinfo2s = new ArrayList<SchoolClassInfo.UserInfo2>();
            userinfo2s.add(userinfo2);
        } else if ("4".equals(identityType)) {
            relationStudentName = studentNameInput.getText().toString().trim();
            if (StringUtils.isBlank(relationStudentName)) {
                showShortToast(R.string.please_input_student_name);
                return null;
            }

            SchoolClassInfo.UserInfo2 userinfo2 = new SchoolClassInfo.UserInfo2();
            userinfo2.setName(relationStudentName);
            // A student's birthday is optional and is sent in full-time format only when one was
            // confirmed.
            if (studentBirthday != null) {
                relationStudentBirthday = TimeFormatUtil.formatFullTime(studentBirthday);
                userinfo2.setBirthDay(relationStudentBirthday);
            }

            userinfo2s = new ArrayList<SchoolClassInfo.UserInfo2>();
            userinfo2s.add(userinfo2);
        } else if ("3".equals(identityType)) {
            final ArrayList<SchoolClassInfo.UserInfo2.UserRelation> relations;
            SchoolClassInfo.UserInfo2 userinfo2 =  new SchoolClassInfo.UserInfo2();
            final int len = childView.getChildCount();
            if (len <= 0) {
                return null;
            }

            relations = new ArrayList<SchoolClassInfo.UserInfo2.UserRelation>();

            View child;
            EditText childName;
            View childBirthday;
            // Blank-named rows are skipped, but i still matches each row's tag, so
            // birthdays.get(i) finds the date picked for that row.
            for (int i = 0; i < len; i++) {
                child = childView.getChildAt(i);
                childName = (EditText) child.findViewById(R.id.student_name);
                childBirthday = child.findViewById(R.id.birthday);

                if (childName != null) {
                    String name = childName.getText().toString().trim();
                    if (StringUtils.isBlank(name)) {
                        continue;
                    }

                    String birthdayText = null;
                    if (birthdays != null && birthdays.indexOfKey(i) >= 0) {
                        Date v = birthdays.get(i);
                        if (v != null) {
                            birthdayText = TimeFormatUtil.formatFullTime(v);
                        }
                    }

                    SchoolClassInfo.UserInfo2.UserRelation relation = new SchoolClassInfo.UserInfo2.UserRelation();
                    relation.setName(name);

                    if (!StringUtils.isBlank(birthdayText)) {
                        relation.setBirthDay(birthdayText);
                    }
                    relations.add(relation);
                }
            }
            // If every child name is blank, nothing is sent and the user is asked for a student
            // name.
            if (relations.isEmpty()) {
                showShortToast(R.string.please_input_student_name);
                return null;
            }
            userinfo2.setUserRelations(relations);
            userinfo2s = new ArrayList<SchoolClassInfo.UserInfo2>();
            userinfo2s.add(userinfo2);
        }
        // Stamps the user id, identity code and group number on every entry.
        if (userinfo2s != null && !userinfo2s.isEmpty()) {
            for (SchoolClassInfo.UserInfo2 info : userinfo2s) {
                info.setUserId(userId);
                info.setUserType(identityType);
                info.setGroupId(groupNumber);
            }
        }
        return userinfo2s;
    }

    protected void submitForm() {

        // Without a group number the confirm button does nothing.
        if (StringUtils.isBlank(groupNumber)) {
            return;
        }

        ArrayList<SchoolClassInfo.UserInfo2> data = buildApplyRequests();
        if (data == null || data.isEmpty()) {
            return;
        }
        submitApplication(data);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Responses that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 2053:
                dismissProgressDialog();
                Object r = response.getData();
                // Type 2053 data is treated as GroupListResp, and code 1 means success; any other
                // outcome shows an error message.
                if (r != null && ((GroupListResp) r).getCode() == 1) {
                    finishWithResult(new Intent());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;

        }

    }

}
