/*
 * A form for adding one person to a school group, where an identity code from "1" to "4" decides
 * which fields show and what is collected. The code shows "2" as teacher, "3" as parent with a
 * growing list of child rows, and "4" as student. onFinishInflate binds the views. setDatePicker
 * must run before setup, because setup configures the picker, and setup must run before any click,
 * because clicks use the host fragment. Identity and course choices come back through
 * onActivityResult under request codes 4102 and 4101. Birthdays come back through onDateSelected.
 * collectData turns the current input into a UserInfo2, or into null when required input is
 * missing.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo.UserInfo2.MetaData;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo.UserInfo2.UserRelation;
import cn.soldalix.groups.extend.school.ui.SelectIdentity;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.ToastFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;

public class AddPersonView extends LinearLayout implements View.OnClickListener {

    /**
     * Callbacks to the owner of the form. onFieldClick fires after the identity or course screen
     * has been launched. onBirthdayClick passes the index of the child row whose birthday was
     * tapped.
     */
    public interface PersonActionListener {

        void onFieldClick(AddPersonView personView);

        void onBirthdayClick(AddPersonView personView, int index);
    }

    protected View identityView;

    protected EditText nickName;

    protected TextView identityText;

    protected View teacherView;

    protected View parentView;

    protected LinearLayout childView;

    protected View studentView;

    protected TextView courseText;

    protected EditText studentName;

    protected TextView birthdayView;

    protected EditText mobileNum;

    /**
     * Holds the birthdays for the parent's child rows, keyed by row index. The key is the tag set
     * on each row's birthday view, and collectData reads it by the row's position.
     */
    protected SparseArrayCompat<Date> birthdays = new SparseArrayCompat<Date>();

    /**
     * The row index taken from the tag of the last child birthday view that was clicked.
     */
    protected Integer selectedIndex;

    protected DatePickerBase datePicker;

    protected ArrayList<CategoryInfo> courses;

    private LinearLayout rootView;

    protected TextView nickNameKey;

    protected View nickNameView;

    protected View mobileView;

    /**
     * The birthday for the student identity "4", shown in birthdayView and sent by collectData.
     */
    protected Date selectedDate;

    /**
     * The current identity code. It drives both showIdentityFields and the branches in
     * collectData. setup sets it first, and the identity picker result replaces it.
     */
    protected String identityValue;

    private Context context;

    private String schoolId;

    private String identityType;

    private String ownerId;

    private BaseFragment host;

    private PersonActionListener listener;

    public AddPersonView(Context context) {
        super(context);
        this.context = context;
    }

    public AddPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Only the codes "1" to "4" change field visibility. Any other code only resets the mobile row
     * background. The mobile row first gets the divider background, and only "1" switches it to
     * the no-divider background.
     */
    private void showIdentityFields(String type) {
        ViewUtil.setBackgroundWithPadding(mobileView, R.drawable.bg_pref_item_divider);
        if ("1".equals(type)) {
            identityView.setVisibility(View.GONE);
            nickNameView.setVisibility(View.VISIBLE);
            nickNameKey.setText(R.string.join_group_info_nick_name);
            ViewUtil.setBackgroundWithPadding(mobileView, R.drawable.bg_pref_item_divider_none);
            teacherView.setVisibility(View.GONE);
        } else if ("2".equals(type)) {
            nickNameView.setVisibility(View.VISIBLE);
            teacherView.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.GONE);
            identityText.setText(context.getString(R.string.identity_teacher));
        } else if ("3".equals(type)) {
            nickNameView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.VISIBLE);
            studentView.setVisibility(View.GONE);
            identityText.setText(context.getString(R.string.identity_parent));
            // A first child row is added only when none exists, so switching identity away and
            // back keeps the rows already entered. Its birthday view gets tag 0, matching the key
            // used in birthdays.
            int childCount = childView.getChildCount();
            if (childCount <= 0) {
                View v = LayoutInflater.from(context).inflate(R.layout.add_student, childView, false);
                v.findViewById(R.id.section_title).setVisibility(View.GONE);
                View view = v.findViewById(R.id.birthday);
                ViewUtil.setBackgroundWithPadding(v.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider_none);
                view.setOnClickListener(this);
                view.setTag(0);
                childView.addView(v);
            }

        } else if ("4".equals(type)) {
            nickNameView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.VISIBLE);
            identityText.setText(context.getString(R.string.identity_student));
        }
    }

    /**
     * Returns null whenever required input is missing, and shows a toast only when isSubmit is
     * true, so it can also be called quietly to check the form. The checks run in this order: the
     * name for "1" or "2", then the mobile number for every identity, then the student name or the
     * child rows for "4" or "3". For any other code userInfo stays null, so null is returned even
     * when a mobile number is given.
     */
    public final SchoolClassInfo.UserInfo2 collectData(boolean isSubmit) {
        SchoolClassInfo.UserInfo2 userInfo;

        userInfo = null;
        if ("1".equals(identityValue)) {
            String name = nickName.getText().toString().trim();
            if (StringUtils.isBlank(name)) {
                if (isSubmit) {
                    ((ToastFragment) host).showShortToast(context.getString(R.string.please_input_nick_name));
                    return null;
                }
                return null;
            }

            userInfo = new SchoolClassInfo.UserInfo2();
            userInfo.setName(name);
        } else if ("2".equals(identityValue)) {
            String name = nickName.getText().toString().trim();
            if (StringUtils.isBlank(name)) {
                if (isSubmit) {
                    ((ToastFragment) host).showShortToast(context.getString(R.string.please_input_nick_name));
                    return null;
                }
                return null;
            }
            userInfo = new SchoolClassInfo.UserInfo2();
            userInfo.setName(name);
            // Each selected course becomes one MetaData: its key is the course id as text (left
            // unset when the id is null), its value is the course name or an empty string, and its
            // type is "m_teach_course". No metadata list is attached when no courses are chosen.
            ArrayList<MetaData> metaDatas = null;
            if (courses != null && !courses.isEmpty()) {
                metaDatas = new ArrayList<MetaData>();
                for (CategoryInfo course : courses) {
                    MetaData md = new MetaData();
                    if (course.getId() != null) {
                        md.setKey(String.valueOf(course.getId()));
                    }
                    md.setObj(StringUtils.nullToEmpty(course.getName()));
                    md.setMetaType("m_teach_course");
                    metaDatas.add(md);
                }
            }
            if (metaDatas != null && !metaDatas.isEmpty()) {
                userInfo.setMetaDatas(metaDatas);
            }
        }
        // The mobile number is required for every identity, and it is stored without trimming.
        String mobile = mobileNum.getText().toString();
        if (StringUtils.isBlank(mobile)) {
            if (isSubmit) {
                host.showShortToast(R.string.please_input_class_info_mobile);
            }
            return null;
        }

        if ("4".equals(identityValue)) {
            String name = studentName.getText().toString().trim();
            if (StringUtils.isBlank(name)) {
                if (isSubmit) {
                    ((ToastFragment) host).showShortToast(context.getString(R.string.please_input_student_name));
                    return null;
                }
                return null;
            }

            userInfo = new SchoolClassInfo.UserInfo2();
            userInfo.setName(name);
            if (selectedDate != null) {
                userInfo.setBirthDay(TimeFormatUtil.formatFullTime(selectedDate));
            }
        } else if ("3".equals(identityValue)) {
            // The parent record carries no name of its own; only the child relations built below.
            userInfo = new SchoolClassInfo.UserInfo2();
            int childCount = childView.getChildCount();
            if (childCount <= 0) {
                return null;
            }
            ArrayList<UserRelation> rs = new ArrayList<UserRelation>();
            String birth = null;
            for (int i = 0; i < childCount; i++) {
                View v = childView.getChildAt(i);
                EditText etText = (EditText) v.findViewById(R.id.student_name);
                View view = v.findViewById(R.id.birthday);
                // Rows with no name field, or with a blank name, are skipped without a message.
                // For example, with two rows where the first is blank and the second holds "Lily",
                // one relation is built for "Lily", with the birthday looked up under key 1.
                if (etText == null) {
                    continue;
                }
                String text = etText.getText().toString().trim();
                if (StringUtils.isBlank(text)) {
                    continue;
                }
                birth = null;
                // The row position i is used as the birthday key. It matches the row's tag because
                // each row is tagged with its index when it is added.
                if (birthdays != null && birthdays.indexOfKey(i) >= 0) {
                    Date date = birthdays.get(i);
                    if (date != null) {
                        birth = TimeFormatUtil.formatFullTime(date);
                    }
                }

                UserRelation ur = new UserRelation();
                ur.setName(text);
                if (!StringUtils.isBlank(birth)) {
                    ur.setBirthDay(birth);
                }
                rs.add(ur);
            }
            // Every row was blank, so the parent has no children to submit.
            if (rs.isEmpty()) {
                if (isSubmit) {
                    host.showShortToast(R.string.please_input_student_name);
                }
                return null;
            }
            userInfo.setUserRelations(rs);

        }

        // The identity code, the group id and the mobile number are set on whichever record was
        // built.
        if (userInfo != null) {
            userInfo.setUserType(identityValue);
            userInfo.setGroupId(schoolId);
            userInfo.setMobile(mobile);
        }
        return userInfo;
    }

    /**
     * The view is not an activity, so it gets these results only when the host forwards them. The
     * codes match those passed to startActivityForResult in onClick: 4102 for identity and 4101
     * for courses.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 4102:
                    // The picked identity code is applied at once, so the visible fields follow
                    // the new choice.
                    identityValue = data.getStringExtra("text");
                    showIdentityFields(identityValue);
                    break;
                case 4101:
                    // The course screen returns a JSON array of CategoryInfo. A blank result
                    // clears the selection.
                    String jsonText = data.getStringExtra("text");
                    if (StringUtils.isBlank(jsonText)) {
                        courses = null;
                        courseText.setText("");
                        break;
                    }
                    try {
                        courses = GsonProvider.getGson().fromJson(jsonText, new TypeToken<ArrayList<CategoryInfo>>() {
                        }.getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (courses == null || courses.isEmpty()) {
                        courseText.setText("");
                        break;
                    }
                    // Joins the course names with commas and removes the trailing one. For
                    // example, "Math" and "Art" give "Math,Art,", which becomes "Math,Art".
                    StringBuilder sb = new StringBuilder();
                    for (CategoryInfo ci : courses) {
                        sb.append(ci.getName());
                        sb.append(",");
                    }
                    int length = sb.length();
                    if (length > 0) {
                        sb.deleteCharAt(length - 1);
                        courseText.setText(sb.toString());
                    }
                    break;
            }
        }
    }

    /**
     * The mobile number is always filled in. The name goes into the nickname field when type is
     * "1", and otherwise into the first child row's name field. This depends on the type argument,
     * not on the current identity.
     */
    public final void fillContact(LocalContactsManager.ContactEntity entity, String type, boolean isPhone) {
        mobileNum.setText(StringUtils.nullToEmpty(entity.getMobile()));
        if (isPhone) {
            // For phone entries the cursor is moved to the end of the filled number.
            mobileNum.setSelection(mobileNum.getText().length());
        }
        if ("1".equals(type)) {
            nickName.setText(StringUtils.nullToEmpty(entity.getName()));
        } else {
            if (childView == null || childView.getChildCount() <= 0 || childView.getChildAt(0) == null) {
                return;
            }
            EditText etText = (EditText) childView.getChildAt(0).findViewById(R.id.student_name);
            if (etText != null) {
                etText.setText(StringUtils.nullToEmpty(entity.getName()));
            }
        }
    }

    public final void setListener(PersonActionListener listener) {
        this.listener = listener;
    }

    public final void setDatePicker(DatePickerBase datePicker) {
        this.datePicker = datePicker;
    }

    /**
     * Needs onFinishInflate and setDatePicker to have run first, because it uses rootView and
     * datePicker. The top margin depends on whether the title is hidden.
     */
    public final void setup(String schoolId, String identityType, String ownerId, BaseFragment host, boolean hideTitle) {
        this.schoolId = schoolId;
        this.identityType = identityType;
        this.ownerId = ownerId;
        this.host = host;

        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (hideTitle) {
            l.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.page_padding_top);
        } else {
            l.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        }
        rootView.setLayoutParams(l);

        // An identityType of "2" starts the form as parent ("3"); any other value, including null,
        // starts it as "1".
        identityValue = "2".equals(identityType) ? "3" : "1";
        showIdentityFields(identityValue);

        // 选择出生日期, 当前只能为过去日期
        datePicker.setDateEnabled(false);
        // The picker starts at today and stays hidden until a birthday field is tapped.
        datePicker.setDate(new Date());
        datePicker.setVisibility(View.GONE);

    }

    /**
     * A future date is rejected with a toast and the picker is left open. Otherwise type is the
     * child row index, except for the student identity "4", where it is ignored.
     */
    public final void onDateSelected(Date date, int type) {
        if (new Date().before(date)) {
            host.showShortToast(R.string.please_select_date_toast);
        } else {
            if ("4".equals(this.identityValue)) {

                this.selectedDate = date;
                if (selectedDate != null) {
                    this.birthdayView.setText(TimeFormatUtil.formatDate(selectedDate));
                }
                datePicker.setVisibility(View.GONE);
            } else {
                // For example, type 1 updates the second row's birthday label and stores the date
                // under key 1 in birthdays.
                View student = childView.getChildAt(type);
                if (student != null) {
                    TextView birthView = (TextView) student.findViewById(R.id.birthday);
                    birthView.setText(TimeFormatUtil.formatDate(date));
                }
                if (birthdays == null) {
                    birthdays = new SparseArrayCompat<Date>();
                }
                birthdays.put(type, date);

                datePicker.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any click first hides the date picker. The student birthday row shows it again, while for a
     * child birthday row showing it is left to the listener.
     */
    public void onClick(View v) {
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
        int id = v.getId();
        if (id == R.id.identity_view) {
            host.startActivityForResult(SelectIdentity.createIntent(context, identityValue), 4102);
            if (listener != null) {
                listener.onFieldClick(this);
            }
        } else if (id == R.id.teacher_course_view) {
            // The ids of the courses already chosen are passed so the course screen can preselect
            // them. The list is null when nothing is chosen, and courses with a null id are left
            // out.
            ArrayList<String> ids = null;
            if (courses != null && !courses.isEmpty()) {
                ids = new ArrayList<String>();
                for (CategoryInfo course : courses) {
                    if (course.getId() != null) {
                        ids.add(String.valueOf(course.getId()));
                    }
                }
            }
            host.startActivityForResult(SelectCourse.newIntent(context, ids, schoolId, context.getString(R.string.class_info_teacher_course)), 4101);
            if (listener != null) {
                listener.onFieldClick(this);
            }
        } else if (id == R.id.student_birthday) {
            KeyboardUtils.hideKeyboard(context, this);
            datePicker.setDate(selectedDate == null ? new Date() : selectedDate);
            datePicker.setVisibility(View.VISIBLE);

        } else if (id == R.id.tip) {
            // Adds a new child row. The previous last row gets a divider and the new row gets
            // none, so only the final row lacks a divider.
            View v2 = LayoutInflater.from(context).inflate(R.layout.add_student, childView, false);
            v2.findViewById(R.id.section_title).setVisibility(View.GONE);
            int count = childView.getChildCount();
            if (count > 0) {
                View lastView = childView.getChildAt(count - 1);
                if (lastView != null) {
                    ViewUtil.setBackgroundWithPadding(lastView.findViewById(R.id.student_birthday),
                            R.drawable.bg_pref_item_divider);
                }
            }
            View vBirthday = v2.findViewById(R.id.birthday);
            vBirthday.setOnClickListener(this);
            // The tag is the row count before adding, which equals the new row's index and its key
            // in birthdays.
            vBirthday.setTag(count);
            ViewUtil.setBackgroundWithPadding(v2.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider_none);

            childView.addView(v2);
        } else if (id == R.id.birthday) {
            KeyboardUtils.hideKeyboard(context, this);
            // The tag was set to the row index when the row was created.
            selectedIndex = (Integer) v.getTag();
            Date defDate = new Date();
            // A row with a stored birthday opens the picker at that date; other rows open it at
            // today.
            if (birthdays != null && birthdays.indexOfKey(selectedIndex) >= 0) {
                defDate = birthdays.get(selectedIndex);
            }
            datePicker.setDate(defDate);
            if (listener != null) {
                listener.onBirthdayClick(this, selectedIndex);
            }
        }
    }

    /**
     * Each of these ids must exist in the inflated layout, because several results are used
     * without a null check.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rootView = (LinearLayout) findViewById(R.id.root_view);
        nickNameKey = (TextView) findViewById(R.id.nick_name_key);
        nickNameView = findViewById(R.id.nick_name_view);
        nickName = (EditText) findViewById(R.id.nick_name);
        mobileView = findViewById(R.id.mobile_view);
        mobileNum = (EditText) findViewById(R.id.mobile_num);
        identityView = findViewById(R.id.identity_view);
        identityView.setOnClickListener(this);
        identityText = (TextView) findViewById(R.id.identity);
        teacherView = findViewById(R.id.teacher_view);
        parentView = findViewById(R.id.parent_view);
        childView = (LinearLayout) findViewById(R.id.child_view);
        findViewById(R.id.tip).setOnClickListener(this);
        studentView = findViewById(R.id.student_view);
        findViewById(R.id.teacher_course_view).setOnClickListener(this);
        courseText = (TextView) findViewById(R.id.course);
        // The student section starts hidden until identity "4" is chosen.
        studentView.setVisibility(View.GONE);
        studentName = (EditText) findViewById(R.id.student_name);
        // These lookups run before any child row exists, so they bind the student section's own
        // birthday views even though child rows reuse the same ids.
        findViewById(R.id.student_birthday).setOnClickListener(this);
        birthdayView = (TextView) findViewById(R.id.birthday);
    }
}
