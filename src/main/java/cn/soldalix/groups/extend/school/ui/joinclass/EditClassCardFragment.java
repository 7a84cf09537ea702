/*
 * Reuses the join-class form to edit an existing member's class card. The arguments
 * "group_number", "contact_id" and "group_type" are read before super.onActivityCreated runs.
 * initIdentity loads the member's latest stored record and, by user type, fills the inherited form
 * views from it. For type 2 it also loads stored courses, and for type 3 it loads linked students.
 * submitForm compares the first request from buildApplyRequests with that record, clears the
 * fields that did not change and adds "d" entries for removed courses or students. It sends
 * modifyUser only when something changed, and a 2055 response with code 1 closes the screen.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * 编辑校园名片
 */
public final class EditClassCardFragment extends ApplyJoinFragment {

    /**
     * Passed unchanged to modifyUser as the group type.
     */
    private String groupType;

    /**
     * Group number used for the member, course and student lookups.
     */
    private String groupNumber2;

    /**
     * Member whose card is edited; returned by getUserId and used in every lookup.
     */
    private String contactId;

    private View rootView;

    /**
     * Stored record loaded by initIdentity. submitForm reads it without a null check, so
     * initIdentity must have run first.
     */
    private cn.soldalix.groups.logic.provider.DataHelper.GroupStudent member;

    /**
     * Courses stored for a type 2 member; submitForm diffs the form's courses against them by key.
     */
    private ArrayList<DataHelper.Extension> teacherCourses;

    /**
     * Students stored for a type 3 member; shown by renderStudents and diffed in submitForm.
     */
    private ArrayList<DataHelper.GroupStudent> students;

    public static EditClassCardFragment newInstance(Bundle args) {
        EditClassCardFragment f = new EditClassCardFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Assigned ahead of the super call so these fields already hold their values while
        // super.onActivityCreated runs.
        Bundle bundle = getArguments();
        groupNumber2 = bundle.getString("group_number");
        contactId = bundle.getString("contact_id");
        groupType = bundle.getString("group_type");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View gradeView = view.findViewById(R.id.identity_view);
        // Removing the listener and hiding the arrow keeps the identity row fixed while editing.
        gradeView.setOnClickListener(null);

        view.findViewById(R.id.identity_arrow).setVisibility(View.GONE);
        rootView = view.findViewById(R.id.root_view);
    }

    @Override
    protected final String getApplyTitle() {
        return getString(R.string.edit_class_card_title);
    }

    @Override
    protected void initIdentity() {
        // A missing record makes getUserType below throw, because member is not null-checked.
        member = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber2, contactId,
                UserInfo.getInstance().getUserId());

        // A blank stored type is treated as "1".
        identityType = member.getUserType();
        if (StringUtils.isBlank(identityType)) {
            identityType = "1";
        }

        rootView.setVisibility(View.VISIBLE);

        if ("1".equals(identityType)) {
            teacherView.setVisibility(View.GONE);
            identityView.setVisibility(View.GONE);
            nickNameView.setVisibility(View.VISIBLE);
            nickNameKey.setText(R.string.join_group_info_nick_name);
            ViewUtil.setBackgroundWithPadding(nickNameView, R.drawable.bg_pref_item_divider_none);

            teacherView.setVisibility(View.GONE);
            String name = member.getName();
            if (!StringUtils.isBlank(name)) {
                nickNameInput.setText(member.getName());
                // Puts the cursor after the prefilled name.
                nickNameInput.setSelection(name.length());
            }
        } else if ("2".equals(identityType)) {
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.GONE);
            teacherView.setVisibility(View.VISIBLE);

            identityText.setText(R.string.identity_teacher);

            nickNameView.setVisibility(View.VISIBLE);
            String name = member.getName();
            if (!StringUtils.isBlank(name)) {
                nickNameInput.setText(member.getName());
                nickNameInput.setSelection(name.length());
            }

            teacherCourses = DataHelper.Extension.queryList(getActivity(),
                    UserInfo.getInstance().getUserId(), "m_teach_course", contactId, groupNumber2);
            if (teacherCourses != null && !teacherCourses.isEmpty()) {
                StringBuilder em = new StringBuilder();
                ArrayList<CategoryResponse.CategoryInfo> co = new ArrayList<CategoryResponse.CategoryInfo>();
                String key;
                CategoryResponse.CategoryInfo c;
                // Each stored course adds its text plus a comma, and a CategoryInfo entry. For
                // courses "X" and "Y" the text becomes "X,Y," and then "X,Y" after the trim below.
                // A non-blank key that is not numeric makes parseLong throw NumberFormatException.
                for (DataHelper.Extension e : teacherCourses) {
                    em.append(e.getObj()).append(",");

                    c = new CategoryResponse.CategoryInfo();
                    co.add(c);
                    key = e.getKey();
                    if (!StringUtils.isBlank(key)) {
                        c.setId(Long.parseLong(key));
                    }
                    c.setName(e.getObj());
                }

                // Seeds the inherited course selection with the stored courses so the form starts
                // from them.
                courses = co;
                if (em.length() > 0) {
                    em.deleteCharAt(em.length() - 1);
                }
                courseText.setText(em.toString());
            }
        } else if ("4".equals(identityType)) {
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.VISIBLE);

            identityText.setText(R.string.identity_student);

            nickNameView.setVisibility(View.GONE);
            String name = member.getName();
            studentNameInput.setText(StringUtils.nullToEmpty(name));
            String birthday = member.getBirth();
            // studentBirthday stays unset when the stored birth is blank or cannot be parsed. If
            // parsing fails, the raw stored string is shown as it is.
            studentBirthday = null;
            if (!StringUtils.isBlank(birthday)) {
                Date date = TimeFormatUtil.parseGmtTime(birthday);
                if (date != null) {
                    studentBirthday = date;
                    birthday = TimeFormatUtil.formatDate(date);
                }
            }
            birthdayText.setText(StringUtils.nullToEmpty(birthday));
        } else if ("3".equals(identityType)) {
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.VISIBLE);
            studentView.setVisibility(View.GONE);
            identityText.setText(R.string.identity_parent);
            nickNameView.setVisibility(View.GONE);
            // Loads the students of type "4" linked to the current user in this group.
            students = DataHelper.GroupStudent.queryByParentAndType(getActivity(), groupNumber2,
                    UserInfo.getInstance().getUserId(), "4", contactId);
            renderStudents();
        } else {
            // Any other type hides the whole form.
            rootView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void renderStudents() {
        // Rebuilds the child rows from scratch: one add_student row per stored student, or a
        // single blank row when there are none. Each birthday view is tagged with its row index
        // and clicks go to this fragment.
        childView.removeAllViews();
        View v;
        TextView view;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        if (students == null || students.isEmpty()) {
            v = inflater.inflate(R.layout.add_student, childView, false);
            v.findViewById(R.id.section_title).setVisibility(View.GONE);

            view = (TextView) v.findViewById(R.id.birthday);
            ViewUtil.setBackgroundWithPadding(v.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider_none);
            view.setOnClickListener(this);
            // The lone blank row takes index 0, so it lines up with the first entry in birthdays.
            view.setTag(0);
            childView.addView(v);
        } else {
            EditText et;

            int size = students.size();
            for (int i = 0; i < size; i++) {
                cn.soldalix.groups.logic.provider.DataHelper.GroupStudent s = students.get(i);
                v = inflater.inflate(R.layout.add_student, childView, false);
                v.findViewById(R.id.section_title).setVisibility(View.GONE);

                childView.addView(v);

                Date date = null;
                String birthday = s.getBirth();
                if (!StringUtils.isBlank(birthday)) {
                    date = TimeFormatUtil.parseGmtTime(birthday);
                    if (date != null) {
                        birthday = TimeFormatUtil.formatDate(date);
                    }
                }

                view = (TextView) v.findViewById(R.id.birthday);
                // A birthday that fails to parse is shown as the raw stored string.
                view.setText(birthday);
                view.setTag(i);
                view.setOnClickListener(this);
                // Only the last row gets the background without a divider.
                if (i == size - 1) {
                    ViewUtil.setBackgroundWithPadding(v.findViewById(R.id.student_birthday),
                            R.drawable.bg_pref_item_divider_none);
                }

                // Created lazily. Only rows whose stored birth parsed get an entry, so rows with a
                // blank or bad birth have none.
                if (birthdays == null) {
                    birthdays = new SparseArrayCompat<Date>();
                }
                if (date != null) {
                    birthdays.put(i, date);
                }

                et = (EditText) v.findViewById(R.id.student_name);
                et.setText(s.getName());
            }
        }
    }

    @Override
    protected final String getUserId() {
        return contactId;
    }

    @Override
    protected void submitForm() {

        // With no request built, nothing is sent and the screen stays open.
        ArrayList<SchoolClassInfo.UserInfo2> list = buildApplyRequests();

        if (list == null || list.isEmpty()) {
            return;
        }

        SchoolClassInfo.UserInfo2 u;
        // Change flag: it stays 0 when nothing differs and becomes 1 as soon as any field must be
        // sent.
        int type = 0;
        u = list.get(0);
        // Only the first request is compared. It is tied to the stored record through its RId.
        u.setId(member.getRId());
        if ("1".equals(identityType)) {

            if (!StringUtils.equalsNullSafe(member.getName(), u.getName())) {
                type = 1;
            } else {
                // A name equal to the stored one is cleared so it is not sent again.
                u.setName(null);
            }
        } else if ("2".equals(identityType)) {

            if (!StringUtils.equalsNullSafe(member.getName(), u.getName())) {
                type = 1;
            } else {
                u.setName(null);
            }

            ArrayList<SchoolClassInfo.UserInfo2.MetaData> metaDatas = u.getMetaDatas();
            ArrayList<SchoolClassInfo.UserInfo2.MetaData> array;
            // With no stored courses, any course on the form counts as a change, and metaDatas is
            // sent as the form built it.
            if (teacherCourses == null || teacherCourses.isEmpty()) {

                if (metaDatas == null || metaDatas.isEmpty()) {
                    //没有课程
                } else {
                    type = 1;
                }
            } else {

                // The form has no courses but some are stored, so every stored course is sent by
                // its mId with status "d".
                if (metaDatas == null || metaDatas.isEmpty()) {
                    array = new ArrayList<SchoolClassInfo.UserInfo2.MetaData>();

                    SchoolClassInfo.UserInfo2.MetaData md;
                    for (DataHelper.Extension e : teacherCourses) {
                        md = new SchoolClassInfo.UserInfo2.MetaData();
                        md.setId(e.getMId());
                        md.setStatus("d");
                        array.add(md);
                    }
                    type = 1;

                } else {
                    array = new ArrayList<SchoolClassInfo.UserInfo2.MetaData>();
                    // Matches form courses to stored ones by key. Example: stored keys {a, b} and
                    // form keys {b, c}. Here b matches and is dropped from remaining, c has no
                    // match and is added as is, and a stays in remaining and is added below with
                    // status "d". The result is [c, a(d)].
                    ArrayList<DataHelper.Extension> remaining = new ArrayList<DataHelper.Extension>(teacherCourses);
                    for (SchoolClassInfo.UserInfo2.MetaData md : metaDatas) {
                        boolean find = false;
                        for (DataHelper.Extension e : remaining) {
                            if (StringUtils.equalsNullSafe(e.getKey(), md.getKey())) {
                                find = true;
                                remaining.remove(e);
                                // The break is required because remaining was just modified.
                                // Continuing the for-each would throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }

                        if (!find) {
                            array.add(md);
                        }
                    }

                    if (!remaining.isEmpty()) {
                        SchoolClassInfo.UserInfo2.MetaData md;
                        for (DataHelper.Extension e : remaining) {
                            md = new SchoolClassInfo.UserInfo2.MetaData();
                            md.setId(e.getMId());
                            md.setStatus("d");
                            array.add(md);
                        }
                        type = 1;
                    }
                }

                // An empty array means the courses are unchanged, so metaDatas is cleared and no
                // course data is sent.
                if (!array.isEmpty()) {
                    u.setMetaDatas(array);
                    type = 1;
                } else {
                    u.setMetaDatas((ArrayList<SchoolClassInfo.UserInfo2.MetaData>) null);
                }
            }
        } else if ("4".equals(identityType)) {
            if (!StringUtils.equalsNullSafe(u.getName(), member.getName())) {
                type = 1;
            } else {
                u.setName(null);
            }

            // The form birthday is compared as a string against the raw stored birth.
            if (!StringUtils.equalsNullSafe(u.getBirthDay(), member.getBirth())) {
                type = 1;
            } else {
                u.setBirthDay(null);
            }
        } else if ("3".equals(identityType)) {
            ArrayList<SchoolClassInfo.UserInfo2.UserRelation> userRelations = u.getUserRelations();

            if (students == null || students.isEmpty()) {

                // With no stored students, any relation on the form is a change.
                if (userRelations == null || userRelations.isEmpty()) {
                    //没有关联学生
                } else {
                    type = 1;
                }
            } else {
                ArrayList<SchoolClassInfo.UserInfo2.UserRelation> array
                        = new ArrayList<SchoolClassInfo.UserInfo2.UserRelation>();

                // The form lists no students but some are stored, so each stored student is sent
                // by its RId with status "d".
                if (userRelations == null || userRelations.isEmpty()) {
                    for (cn.soldalix.groups.logic.provider.DataHelper.GroupStudent s : students) {
                        SchoolClassInfo.UserInfo2.UserRelation ur = new SchoolClassInfo.UserInfo2.UserRelation();
                        ur.setId(s.getRId());
                        ur.setStatus("d");
                        array.add(ur);
                    }
                } else {
                    SchoolClassInfo.UserInfo2.UserRelation ur;

                    int count = students.size();
                    DataHelper.GroupStudent student;
                    // Pairs form relations with stored students by index up to the shorter list. A
                    // paired relation takes the student's RId and drops its name or birthday when
                    // that field equals the stored one.
                    for (int i = 0; i < count; i++) {
                        if (i >= userRelations.size()) {
                            break;
                        }
                        ur = userRelations.get(i);
                        student = students.get(i);
                        if (StringUtils.equalsNullSafe(ur.getId(), student.getName())
                                && StringUtils.equalsNullSafe(ur.getName(), student.getName())) {
                            continue;
                        }

                        ur.setId(student.getRId());
                        if (StringUtils.equalsNullSafe(ur.getName(), student.getName())) {
                            ur.setName(null);
                        }

                        if (StringUtils.equalsNullSafe(ur.getBirthDay(), student.getBirth())) {
                            ur.setBirthDay(null);
                        }
                    }
                }

                // Every form relation is appended, except one that has a status but a blank id and
                // a blank name.
                if (userRelations != null) {
                    for (SchoolClassInfo.UserInfo2.UserRelation ur : userRelations) {
                        if (!StringUtils.isBlank(ur.getStatus()) && StringUtils.isBlank(ur.getId())
                                && StringUtils.isBlank(ur.getName())) {
                            continue;
                        }
                        array.add(ur);
                    }
                }

                if (!array.isEmpty()) {
                    type = 1;
                    u.setUserRelations(array);
                }
            }
        }


        // Nothing changed, so the screen closes without a request.
        if (type == 0) {
            popOrFinish();
            return;
        }

        submitApplication(list);
    }

    @Override
    protected final void submitApplication(ArrayList<SchoolClassInfo.UserInfo2> list) {
        // Called before the ResponseCallback for modifyUser is created; the transport is built on
        // the application context.
        initHandler();
        SchoolGroupTransport st = new SchoolGroupTransport(this.getActivity().getApplicationContext());
        st.modifyUser(list, groupType, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        // The dialog stays up until onMessageReceived dismisses it on the 2055 response.
        showProgressDialog(getString(R.string.submitting_data), true);
    }


    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        // Ignores responses that arrive after the fragment is detached.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getHeader().getType();
        switch (requestId) {

            case 2055: {//修改用户信息
                dismissProgressDialog();
                GroupListResp resp = (GroupListResp) response.getData();

                if (resp != null && resp.getCode() == 1) {
                    popOrFinish();
                } else {
                    // A null body or any code other than 1 lands here; the dialog was already
                    // dismissed above.
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }
}
