/*
 * Shows the header of a person card for one member of a class group and lets that person, or an
 * editor, change some of the member's details. Data comes from the DataHelper cache: the member
 * record, its extension entries and, for some member types, linked student records. The code then
 * picks either a self/editable panel or a read-only panel and fills rows by member type. After
 * init, cache changes post message 1 to the Handler, which redraws, and network replies arrive
 * through onResponse as message 0 on the same Handler. Edits go out through
 * SchoolGroupTransport.modifyUser or open editing activities through the host fragment, and
 * release undoes what init registered.
 */
package cn.soldalix.groups.ui.view;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.ui.CollegeCourseScore;
import cn.soldalix.groups.ui.EditGroupNickName;
import cn.soldalix.groups.ui.EditGroupStudentName;
import cn.soldalix.groups.ui.EditPersonMobile;
import cn.soldalix.groups.ui.EditTeacherCourse;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.ToastFragment;
import cn.soldalix.groups.ui.fragment.ContactRelationDetailFragment;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.android.framework.util.SystemIntents;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A view that handles its own events. Handler.Callback moves network replies and cache notices
 * onto the handler's thread, OnClickListener serves every clickable child, PickerListener receives
 * birthday picks, and OnItemSelectedListener serves the phone-number options dialog.
 */
public class PersonCardHeaderView extends DetectKeyboardRelativeLayout implements
        Handler.Callback, View.OnClickListener, TransportResponse.ResponseListener, PickerBase.PickerListener,
        OptionsDialog.OnItemSelectedListener {
    private View rootView;
    private View infoItemView;
    private ImageView avatarView;
    private TextView mobileText;
    /**
     * Member type code copied from the cached record in updateView. It picks which rows are shown
     * and is sent as the user type in every modify request.
     */
    private String memberType;
    private View teacherCourseView;
    private TextView teacherCourseText;
    private View studentBirthdayLayout;
    private TextView studentBirthdayText;
    private View studentNoLayout;
    private TextView studentNoText;
    /**
     * Read-only container for linked students, rebuilt by bindItems with non-clickable rows.
     */
    private LinearLayout childLayout;
    /** 当前用户自己的视图 */
    private View myItemView;
    private View nickNameLayout;
    private TextView nickNameKeyText;
    private TextView nickNameText;
    private ImageView nickArrow;
    private View mobileOnLayout;
    private TextView mobileOnKeyText;
    private CheckBox mobileOnCheckBox;
    private View myTeacherCourseLayout;
    private TextView myTeacherCourseText;
    private View studentNumberLayout;
    private TextView studentNumberText;
    private View birthdayLayout;
    private TextView birthdayText;
    /**
     * Editable counterpart of childLayout, whose name and birthday rows are clickable.
     */
    private LinearLayout myChildLayout;
    private View mobileLayout;
    private View myMobileLayout;
    private TextView myMobileText;
    /**
     * Linked student records, assigned only when the member type is "3" and otherwise left as
     * before.
     */
    private ArrayList<DataHelper.GroupStudent> childItems;
    private ContentChangeObserver contentObserver;
    /**
     * Fragment used to start activities and to check isAdded. The toast paths cast it to
     * ToastFragment, so it must be one when those paths run.
     */
    private BaseFragment host;
    /**
     * Built with this view as callback on the thread that creates the view. Posted responses and
     * cache notices are therefore handled on that thread's Looper.
     */
    private Handler handler = new Handler(this);
    /**
     * Number chosen in onClick, read later by onItemSelected when a dialog option is picked.
     */
    private String selectedMobile;
    /**
     * updateView treats personId equal to groupId as the user viewing their own card.
     */
    private String personId;
    private String groupId;
    private String classId;
    private String roleType;
    private Context context;
    private MembersReceiver membersReceiver;

    /**
     * Set by release, after which handleMessage ignores network replies.
     */
    private boolean released;
    /**
     * Supplied through setDatePicker. While it is null, birthday clicks and picker callbacks do
     * nothing.
     */
    protected DatePickerBase datePicker;

    /**
     * Redraws everything from the cache and needs the fields set by onFinishInflate and init. If
     * no record is found the root is hidden. Otherwise the self-or-editable branch or the
     * read-only branch fills rows for member types "1" to "4". Any other type gets no
     * type-specific rows.
     */
    private void updateView() {
        // First guess at the panel, which the editable branch below may override by showing the
        // self panel for another person.
        if (StringUtils.equals(personId, groupId)) {
            // 查看自己
            myItemView.setVisibility(View.VISIBLE);
            infoItemView.setVisibility(View.GONE);
        } else {
            myItemView.setVisibility(View.GONE);
            infoItemView.setVisibility(View.VISIBLE);
        }

        // The latest cached record for this class, person and group. A null result leads to the
        // final else that hides the whole header.
        currentMember = DataHelper.GroupStudent.queryLatest(getContext(), classId, personId, groupId);
        if (currentMember != null) {
            ImageDisplay.showAvatar(avatarView, currentMember.getAvatar());

            nickNameText.setText(StringUtils.nullToEmpty(currentMember.getName()));

            rootView.setVisibility(View.VISIBLE);


            // Extension lists load only for the types that use them: course entries under
            // "m_teach_course" for "2", and students linked by parent for "3".
            memberType = currentMember.getUserType();
            if ("2".equals(memberType)) {    // 老师
                teacherCourses = DataHelper.Extension.queryList(context, groupId, "m_teach_course", personId, classId);
            } else if ("3".equals(memberType)) {
                childItems = DataHelper.GroupStudent.queryByParent(context, classId, groupId, personId);
            }

            // The self panel is used when viewing oneself or when the caller passed editable=true
            // to init.
            if (StringUtils.equals(personId, groupId) || editable) {
                // 查看自己或可编辑
                showMobileItems = DataHelper.Extension.queryList(context, groupId, "m_show_mobile", personId, classId);
                // For type "3" the nickname row drops its arrow and stops taking clicks. Other
                // types show the arrow.
                if ("3".equals(memberType)) {
                    nickArrow.setVisibility(View.GONE);
                    nickNameLayout.setClickable(false);
                } else {
                    nickArrow.setVisibility(View.VISIBLE);
                }
                infoItemView.setVisibility(View.GONE);
                myItemView.setVisibility(View.VISIBLE);

                // An editor viewing someone else sees that person's number row instead of the
                // show-mobile switch.
                if (editable && !StringUtils.equals(personId, groupId)) {
                    if (editable) {
                        mobileOnLayout.setVisibility(View.GONE);
                        myMobileLayout.setVisibility(View.VISIBLE);
                        myMobileText.setText(StringUtils.nullToEmpty(currentMember.getMobile()));
                    } else {
                        mobileOnLayout.setVisibility(View.GONE);
                        myMobileLayout.setVisibility(View.GONE);
                    }
                } else {
                    myMobileLayout.setVisibility(View.GONE);
                    mobileOnLayout.setVisibility(View.VISIBLE);

                    DataHelper.Extension showMobileItem = null;
                    if (showMobileItems != null && !showMobileItems.isEmpty()) {
                        // When several show-mobile entries exist the last one wins. With three
                        // entries, index 2 is used.
                        showMobileItem = showMobileItems.get(showMobileItems.size() - 1);
                    }
                    String mobileOn = null;
                    if (showMobileItem != null) {
                        mobileOn = showMobileItem.getObj();
                        // The checkbox is checked only for the text "true" in any case. "TRUE" or
                        // "true" checks it, while "1" or null leaves it clear.
                        mobileOnCheckBox.setChecked("TRUE".equalsIgnoreCase(mobileOn));
                    } else {
                        mobileOnCheckBox.setChecked(false);
                    }
                }

                if ("2".equals(memberType)) {    // 老师
                    myTeacherCourseLayout.setVisibility(View.VISIBLE);
                    myChildLayout.setVisibility(View.GONE);

                    // Course objects are joined with commas and the trailing comma is removed, so
                    // "Math" and "Art" give "Math,Art," and then "Math,Art".
                    if (teacherCourses != null && !teacherCourses.isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (DataHelper.Extension e : teacherCourses) {
                            builder.append(e.getObj());
                            builder.append(",");
                        }
                        if (builder.length() > 1) {
                            builder = builder.deleteCharAt(builder.length() - 1);
                        }
                        if (builder.length() > 1) {
                            myTeacherCourseText.setText(builder.toString());
                        }
                    } else {
                        myTeacherCourseText.setText("");
                    }
                } else if ("3".equals(memberType)) {
                    myTeacherCourseLayout.setVisibility(View.GONE);
                    myChildLayout.setVisibility(View.VISIBLE);
                    bindItems(myChildLayout, childItems, true);
                } else if ("4".equals(memberType)) {
                    myTeacherCourseLayout.setVisibility(View.GONE);
                    myChildLayout.setVisibility(View.VISIBLE);
                    // The student number row appears only when the record has a number.
                    if (StringUtils.isEmpty(currentMember.getStudentNo())) {
                        studentNumberLayout.setVisibility(View.GONE);
                    } else {
                        studentNumberLayout.setVisibility(View.VISIBLE);
                        studentNumberText.setText(currentMember.getStudentNo());
                    }

                    birthdayLayout.setVisibility(View.VISIBLE);
                    String birthday = currentMember.getBirth();
                    // A birthday that parses is reformatted by TimeFormatUtil. A raw string that
                    // does not parse is shown unchanged.
                    Date birthdayDate = TimeFormatUtil.parseDate(birthday);
                    if (birthdayDate != null) {
                        birthday = TimeFormatUtil.formatDate(birthdayDate);
                    }
                    birthdayText.setText(StringUtils.nullToEmpty(birthday));
                    // The tag hands the member record to onClick's birthday branch, which loads it
                    // into the date picker.
                    birthdayLayout.setTag(currentMember);
                } else if ("1".equals(memberType)) {
                    myTeacherCourseLayout.setVisibility(View.GONE);
                    myChildLayout.setVisibility(View.GONE);
                }
                // Role type "13" reveals the course score row and wires its click. The vitality
                // row's background is switched to the divider style at the same time.
                if ("13".equals(roleType)) {
                    findViewById(R.id.course_score_layout).setOnClickListener(this);
                    findViewById(R.id.course_score_layout).setVisibility(View.VISIBLE);
                    ViewUtil.setBackgroundWithPadding(findViewById(R.id.my_vitality_view), R.drawable.bg_pref_item_divider);
                }

            } else {
                // 查看别人
                nickArrow.setVisibility(View.GONE);
                // Read-only branch: the nickname cannot be edited, and the student birthday and
                // number rows start hidden.
                nickNameLayout.setClickable(false);
                // 隐藏生日
                studentBirthdayLayout.setVisibility(View.GONE);
                studentNoLayout.setVisibility(View.GONE);
                // 可能需要显示电话
                String mobile = currentMember.getMobile();
                // The number row shows only when the record holds a mobile number.
                if (StringUtils.isEmpty(mobile)) {
                    mobileLayout.setVisibility(View.GONE);
                } else {
                    mobileLayout.setVisibility(View.VISIBLE);
                    mobileText.setText(StringUtils.nullToEmpty(mobile));
                }


                if ("2".equals(memberType)) {    // 老师
                    teacherCourseView.setVisibility(View.VISIBLE);
                    childLayout.setVisibility(View.GONE);
                    if ((teacherCourses != null && !teacherCourses.isEmpty())) {
                        StringBuilder builder = new StringBuilder();
                        for (DataHelper.Extension e : teacherCourses) {
                            builder.append(e.getObj());
                            builder.append(",");
                        }
                        if (builder.length() > 1) {
                            builder = builder.deleteCharAt(builder.length() - 1);
                        }
                        // The course row stays visible only if the joined text is longer than one
                        // character. It is hidden when there are no course entries.
                        if (builder.length() > 1) {
                            teacherCourseView.setVisibility(View.VISIBLE);
                            teacherCourseText.setText(builder.toString());
                        } else {
                            teacherCourseView.setVisibility(View.GONE);
                        }
                    } else {
                        teacherCourseView.setVisibility(View.GONE);
                    }
                } else if ("3".equals(memberType)) {
                    teacherCourseView.setVisibility(View.GONE);
                    childLayout.setVisibility(View.VISIBLE);
                    // The child container is hidden when the member has no linked students, so no
                    // empty block remains.
                    if (childItems == null || childItems.isEmpty()) {
                        childLayout.setVisibility(View.GONE);
                    } else {
                        bindItems(childLayout, childItems, false);
                    }
                } else if ("1".equals(memberType)) {
                    teacherCourseView.setVisibility(View.GONE);
                    childLayout.setVisibility(View.GONE);
                } else if ("4".equals(memberType)) {
                    teacherCourseView.setVisibility(View.GONE);
                    // For type "4" the number and birthday rows are filled only when a birthday
                    // exists. Otherwise they keep the GONE state set at the start of this branch.
                    if (StringUtils.isEmpty(currentMember.getBirth())) {
                        childLayout.setVisibility(View.GONE);
                    } else {
                        if (StringUtils.isEmpty(currentMember.getStudentNo())) {
                            studentNoLayout.setVisibility(View.GONE);
                        } else {
                            studentNoLayout.setVisibility(View.VISIBLE);
                            studentNoText.setText(currentMember.getStudentNo());
                        }
                        studentBirthdayLayout.setVisibility(View.VISIBLE);
                        String birthday = currentMember.getBirth();
                        Date birthdayDate = TimeFormatUtil.parseDate(birthday);
                        if (birthdayDate != null) {
                            birthday = TimeFormatUtil.formatDate(birthdayDate);
                        }
                        studentBirthdayText.setText(birthday);
                    }

                }
            }
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds one student block per item. Editable mode adds a clickable name row, a number row
     * if present, and a birthday row that is always present and clickable. Read-only mode adds a
     * name row, a number row if present, and a birthday row only when the birthday is non-empty.
     * The last row of each block gets the no-divider background.
     */
    private void bindItems(LinearLayout layout, ArrayList<DataHelper.GroupStudent> items, boolean editable) {
        // Clearing first keeps repeated updateView calls from stacking duplicate rows.
        layout.removeAllViews();
        if (items == null || items.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View item;
        View itemView;
        TextView keyView;
        TextView valueView;
        // One LayoutParams with a top margin is shared by all name rows, which spaces student
        // blocks apart. Number and birthday rows keep their own inflated params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int lpMarginV = context.getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        lp.topMargin = lpMarginV;
        for (DataHelper.GroupStudent student : items) {
            String birthday = student.getBirth();
            Date birthdayDate = TimeFormatUtil.parseDate(birthday);
            if (birthdayDate != null) {
                birthday = TimeFormatUtil.formatDate(birthdayDate);
            }

            if (editable) {
                item = inflater.inflate(R.layout.pref_item_a, layout, false);
                itemView = item.findViewById(R.id.item);
                // 可编辑的学生姓名项使用固定 id 2 区分点击
                itemView.setId(2);
                keyView = (TextView) item.findViewById(R.id.key);
                valueView = (TextView) item.findViewById(R.id.value);
                valueView.setGravity(Gravity.RIGHT);


                keyView.setText(context.getString(R.string.class_info_student_name));
                valueView.setText(StringUtils.nullToEmpty(student.getName()));
                itemView.setTag(student);
                itemView.setOnClickListener(this);


                item.setLayoutParams(lp);
                layout.addView(item);


                if (!StringUtils.isEmpty(student.getStudentNo())) {
                    // 学号
                    item = inflater.inflate(R.layout.pref_item, layout, false);
                    itemView = item.findViewById(R.id.item);
                    keyView = (TextView) item.findViewById(R.id.key);
                    valueView = (TextView) item.findViewById(R.id.value);
                    valueView.setGravity(Gravity.RIGHT);
                    keyView.setText(context.getString(R.string.class_info_student_number));
                    valueView.setText(StringUtils.nullToEmpty(student.getStudentNo()));
                    layout.addView(item);
                }

                // The birthday row is inflated here and filled after the empty-birthday check
                // below.
                item = inflater.inflate(R.layout.pref_item_a, layout, false);
            } else {
                item = inflater.inflate(R.layout.pref_item, layout, false);
                itemView = item.findViewById(R.id.item);
                keyView = (TextView) item.findViewById(R.id.key);
                valueView = (TextView) item.findViewById(R.id.value);
                valueView.setGravity(Gravity.RIGHT);
                keyView.setText(context.getString(R.string.class_info_student_name));
                valueView.setText(StringUtils.nullToEmpty(student.getName()));
                item.setLayoutParams(lp);
                // With no birthday and no number, the name row is the block's last row and drops
                // its divider.
                if (StringUtils.isEmpty(birthday) && StringUtils.isEmpty(student.getStudentNo())) {
                    ViewUtil.setBackgroundWithPadding(itemView, R.drawable.bg_pref_item_divider_none);
                }
                layout.addView(item);

                View itemView2 = null;
                if (!StringUtils.isEmpty(student.getStudentNo())) {
                    item = inflater.inflate(R.layout.pref_item, layout, false);
                    itemView2 = item.findViewById(R.id.item);
                    keyView = (TextView) item.findViewById(R.id.key);
                    valueView = (TextView) item.findViewById(R.id.value);
                    valueView.setGravity(Gravity.RIGHT);
                    keyView.setText(context.getString(R.string.class_info_student_number));
                    valueView.setText(StringUtils.nullToEmpty(student.getStudentNo()));
                    layout.addView(item);
                    // The number row is last when there is no birthday, so it drops its divider.
                    if (StringUtils.isEmpty(birthday)) {
                        ViewUtil.setBackgroundWithPadding(itemView2, R.drawable.bg_pref_item_divider_none);
                    }
                }
                item = inflater.inflate(R.layout.pref_item, layout, false);
            }

            // Read-only blocks skip an empty birthday and discard the inflated row. Editable
            // blocks keep it so a birthday can be set from empty.
            if (StringUtils.isEmpty(birthday)) {
                if (!editable) {
                    continue;
                }
            }

            itemView = item.findViewById(R.id.item);
            keyView = (TextView) item.findViewById(R.id.key);
            valueView = (TextView) item.findViewById(R.id.value);
            valueView.setGravity(Gravity.RIGHT);
            keyView.setText(context.getString(R.string.class_info_birthday));
            valueView.setText(StringUtils.nullToEmpty(birthday));

            if (editable) {
                // The tag tells the date picker and onSelectionConfirmed which student's birthday
                // is being edited.
                itemView.setTag(student);
                itemView.setOnClickListener(this);
            }

            // The birthday row is always a block's last row, so it never has a divider.
            ViewUtil.setBackgroundWithPadding(itemView, R.drawable.bg_pref_item_divider_none);

            layout.addView(item);
        }
    }

    /**
     * Every constructor only stores the context. Child views are found in onFinishInflate, which
     * Android calls only after inflating from XML, so a view built in code has no bound children.
     */
    public PersonCardHeaderView(Context context) {
        super(context);
        this.context = context;
    }

    public PersonCardHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PersonCardHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public PersonCardHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * The reply is wrapped as message 0 and handled later in handleMessage on the handler's
     * thread. The local copy reads the field once.
     */
    @Override
    public final void onResponse(TransportResponse r) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.obtainMessage(0, r).sendToTarget();
        }
    }

    /**
     * Registers this view for picker callbacks. A null argument throws at setPickerListener.
     */
    public final void setDatePicker(DatePickerBase datePicker) {
        this.datePicker = datePicker;
        this.datePicker.setPickerListener(this);
    }

    /**
     * Acts only on this view's own dialog. Codes match the addItem calls in onClick: 0 dials, 1
     * starts an SMS, 2 copies, and 4 opens the mobile editor for selectedMobile.
     */
    @Override
    public final void onItemSelected(OptionsDialog menu, OptionsDialog.Item item) {
        if (actionMenu == menu) {
            switch (item.getCode()) {
                case 0:
                    SystemIntents.dialNumber(context, selectedMobile);
                    break;
                case 1:
                    SystemIntents.sendSms(context, selectedMobile, null);
                    break;
                case 2:
                    Utility.copyToClipboard(context, (CharSequence) selectedMobile);
                    break;
                case 4:
                    host.startActivity(EditPersonMobile.newIntent(context, personId, selectedMobile));
                    break;
            }
        }
    }

    /**
     * Must be called once, after inflation. It registers the cache observer, stores ids and host,
     * draws from the cache, asks the server for fresh data, then listens for mobile-change
     * broadcasts. release undoes both registrations.
     */
    public final void init(String personId, String groupId, String classId, String roleType, BaseFragment host, boolean editable) {
        this.editable = editable;

        // The observer is given the handler, so its onChange runs on the handler's thread.
        contentObserver = new ContentChangeObserver(handler);

        ContentResolver resolver = context.getContentResolver();
        // With notifyForDescendants set to false, only changes reported on these exact URIs
        // trigger a redraw.
        resolver.registerContentObserver(CacheContract.Gr.URI, false, contentObserver);
        resolver.registerContentObserver(CacheContract.Mt.URI, false, contentObserver);

        this.personId = personId;
        this.groupId = groupId;
        this.classId = classId;

        this.roleType = roleType;
        this.host = host;

        // The cached data is drawn first. The network reply updates the cache, and the observer
        // then causes a second draw.
        updateView();

        requestMembers();

        membersReceiver = new MembersReceiver();
        // Each matching local broadcast makes MembersReceiver request the member list again.
        IntentFilter filter = new IntentFilter("cn.jalrovo.gz.yuyan.action.MODIFY_MOBILE");
        LocalBroadcastManager.getInstance(context).registerReceiver(membersReceiver, filter);
    }

    private ArrayList<DataHelper.Extension> teacherCourses;
    private ArrayList<DataHelper.Extension> showMobileItems;

    @Override
    public final void onSelectionCleared() {
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
    }

    private DataHelper.GroupStudent currentMember;
    private DataHelper.GroupStudent selectedMember;

    @Override
    public final void onSelectionConfirmed() {
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
            Date date = datePicker.getDate();
            Date now = new Date();
            if (now.before(date)) {
                // 日期不能晚于今天
                ((ToastFragment) host).showShortToast(context.getString(R.string.please_select_date_toast));
                return;
            }
            // currentMember supplies the member record id and selectedMember, taken from the
            // clicked row's tag, supplies the relation id. Without both, nothing is sent.
            if (currentMember != null && selectedMember != null) {
                SchoolClassInfo.UserInfo2 userInfo2 = new SchoolClassInfo.UserInfo2();
                userInfo2.setUserId(personId);
                userInfo2.setGroupId(classId);
                userInfo2.setId(currentMember.getRId());
                userInfo2.setUserType(memberType);

                if ("4".equals(memberType)) {
                    userInfo2.setBirthDay(TimeFormatUtil.formatDate(date));
                } else {
                    ArrayList<SchoolClassInfo.UserInfo2.UserRelation> relations = new ArrayList<SchoolClassInfo.UserInfo2.UserRelation>();
                    SchoolClassInfo.UserInfo2.UserRelation relation = new SchoolClassInfo.UserInfo2.UserRelation();
                    relation.setId(selectedMember.getRId());
                    relation.setBirthDay(TimeFormatUtil.formatDate(date));
                    relation.setStatus("1");
                    relations.add(relation);
                    userInfo2.setUserRelations(relations);
                }

                ArrayList<SchoolClassInfo.UserInfo2> userInfo2s = new ArrayList<SchoolClassInfo.UserInfo2>();
                userInfo2s.add(userInfo2);

                SchoolGroupTransport schoolGroupTransport = new SchoolGroupTransport(context);
                schoolGroupTransport.modifyUser(userInfo2s, roleType, groupId, new ResponseCallback(this));
            }
        }
    }

    private OptionsDialog actionMenu;
    private boolean editable;

    /**
     * Sets released first so replies still queued are dropped in handleMessage. The null checks
     * make repeated calls harmless. The dialog is cleared and dismissed so it does not outlive the
     * view.
     */
    public final void release() {
        released = true;
        if (membersReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(membersReceiver);
            membersReceiver = null;
        }
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (actionMenu != null) {
            actionMenu.clear();
            actionMenu.dismiss();
            actionMenu = null;
        }
    }

    /**
     * Requests a refresh unless the host fragment is no longer added. A null host still leads to a
     * request.
     */
    public class MembersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (host != null && !host.isAdded()) {
                return;
            }
            requestMembers();
        }
    }

    /**
     * Asks the server for the members matching groupId, classId and personId. The reply reaches
     * handleMessage as message 0 through onResponse.
     */
    protected final void requestMembers() {
        SchoolGroupTransport transport = new SchoolGroupTransport(context);
        transport.queryUsers(groupId, classId, personId, new ResponseCallback(this));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                updateView();
                break;
            default:
                TransportResponse r = (TransportResponse) msg.obj;
                if (host != null && host.isAdded() && !released) {
                    GroupListResp response = null;
                    // The response header type picks the handling. Other types fall through
                    // silently.
                    switch (r.getHeader().getType()) {

                        case 2056:
                            response = (GroupListResp) r.getData();

                            if (response != null && response.getCode() == 1) {
                                List<GroupMember> members = response.getRelations();
                                if (members != null && members.isEmpty()) {

                                }
                            } else {
                                if (response != null) {
                                    int code = response.getCode();
                                    String message = response.getMsg();
                                    // Code 14 shows the server's message, or the
                                    // person_info_un_existed string when the server sent none.
                                    // Other non-success codes show nothing.
                                    if (14 == code) {
                                        if (StringUtils.isEmpty(message)) {
                                            message = context.getString(R.string.person_info_un_existed);
                                        }
                                        ((ToastFragment) host).showShortToast(message);
                                    }
                                    // This break leaves the inner switch, so a reply with data
                                    // never reaches the generic error below.
                                    break;
                                }

                                // Reached only when the reply has no data, and shown through
                                // ViewUtil.
                                ViewUtil.showErrorMessage(host, context, r, 0);
                            }
                            break;

                        case 2055:
                            response = (GroupListResp) r.getData();
                            if (response != null && response.getCode() == 1) {

                            } else {
                                // Any reply without success code 1, including one without data,
                                // shows the generic error.
                                ViewUtil.showErrorMessage(host, context, r, 0);
                            }
                            break;
                    }
                }
        }
        // Returning true marks every message as handled.
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.avatar) {
            // A single-image viewer opens at index 0 with saving enabled. It shows the remote
            // avatar, or the default drawable when no avatar path exists.
            ViewImagesFragment.Image image = new ViewImagesFragment.Image();
            if (currentMember != null && !StringUtils.isEmpty(currentMember.getAvatar())) {
                image.setRemotePath(currentMember.getAvatar());
            } else {
                image.setResId(R.drawable.ic_avatar_def_2);
            }
            ArrayList<ViewImagesFragment.Image> images = new ArrayList<ViewImagesFragment.Image>();
            images.add(image);

            Intent i = ViewImages.createImagesIntent(getContext(), images, 0);
            ViewImages.withSaveEnabled(i, true);
            host.startActivity(i);
        } else if (id == R.id.nick_name_layout) {
            if (datePicker != null) {
                datePicker.setVisibility(View.GONE);
            }
            if (currentMember != null) {
                String targetId = currentMember.getRId();
                // The editor gets the member record id together with class, person, type and role,
                // so it can save the new name for this membership.
                Intent i = EditGroupNickName.newIntent(context, targetId, classId, personId, currentMember.getName(), memberType, roleType);
                EditGroupNickName.putTextExtras(i, nickNameKeyText.getText().toString(), currentMember.getName(), context.getString(R.string.set_my_info_in_group_hint_name), R.string.set_my_info_in_group_hint_name, context.getString(R.string.set_my_info_in_group_hint_name), 1, true, 20);
                host.startActivity(i);
            }
        } else if (id == R.id.my_teacher_course_layout) {
            if (datePicker != null) {
                datePicker.setVisibility(View.GONE);
            }
            if (currentMember != null) {
                // The editor receives the extension keys, not the displayed objects. It receives
                // null when no course entries exist.
                ArrayList<String> courses = null;
                if (!(teacherCourses == null || teacherCourses.isEmpty())) {
                    courses = new ArrayList<String>();
                    for (DataHelper.Extension e : teacherCourses) {
                        courses.add(e.getKey());
                    }
                }

                Intent i = EditTeacherCourse.buildIntent(context, courses, classId, context.getString(R.string.class_info_teacher_course), currentMember.getRId(), personId, memberType, roleType);
                host.startActivity(i);
            }
        } else if (id == R.id.mobile_on) {
            if (datePicker != null) {
                datePicker.setVisibility(View.GONE);
            }
            // The click arrives after the checkbox has toggled, so isChecked is the new state,
            // sent as lowercase "true" or "false".
            String mobileOnStr = mobileOnCheckBox.isChecked() ? "true" : "false";
            if (currentMember != null) {
                SchoolClassInfo.UserInfo2 userInfo2 = new SchoolClassInfo.UserInfo2();
                userInfo2.setId(currentMember.getRId());
                userInfo2.setUserId(personId);
                userInfo2.setGroupId(classId);
                userInfo2.setUserType(memberType);

                DataHelper.Extension showMobileItem = null;

                if (showMobileItems != null && !showMobileItems.isEmpty()) {
                    showMobileItem = showMobileItems.get(showMobileItems.size() - 1);
                }

                ArrayList<SchoolClassInfo.UserInfo2.MetaData> metaData = new ArrayList<SchoolClassInfo.UserInfo2.MetaData>();
                SchoolClassInfo.UserInfo2.MetaData data = new SchoolClassInfo.UserInfo2.MetaData();
                // The id of the latest cached show-mobile entry is sent when one exists. Otherwise
                // the entry goes out without an id.
                if (showMobileItem != null) {
                    data.setId(showMobileItem.getMId());
                }
                data.setKey("m_show_mobile");
                data.setUserId(personId);
                data.setObj(mobileOnStr);
                metaData.add(data);
                userInfo2.setMetaDatas(metaData);

                ArrayList<SchoolClassInfo.UserInfo2> userInfo2s = new ArrayList<SchoolClassInfo.UserInfo2>();
                userInfo2s.add(userInfo2);

                SchoolGroupTransport schoolGroupTransport = new SchoolGroupTransport(context);
                schoolGroupTransport.modifyUser(userInfo2s, roleType, groupId, new ResponseCallback(this));
            }
        } else if (id == R.id.item || id == R.id.birthday_layout) {
            // Editable birthday rows from bindItems and the birthday_layout row both carry a
            // GroupStudent tag. The picker opens on that birthday, or on today when it is empty or
            // does not parse.
            if (datePicker != null) {
                selectedMember = (DataHelper.GroupStudent) view.getTag();
                if (selectedMember != null) {
                    String birthday = selectedMember.getBirth();
                    datePicker.setShowTime(false);

                    Date date = new Date();
                    if (!StringUtils.isEmpty(birthday)) {
                        date = TimeFormatUtil.parseDate(birthday);
                    }
                    if (date == null) {
                        date = new Date();
                    }
                    datePicker.setDate(date);
                    datePicker.setVisibility(View.VISIBLE);
                }
            }
        } else if (id == 2) {
            // Editable student name rows opened for the clicked student, sent together with the
            // owning member's record id.
            DataHelper.GroupStudent selectedMember = (DataHelper.GroupStudent) view.getTag();
            if (selectedMember != null && currentMember != null) {
                Intent i = EditGroupStudentName.newIntent(context,
                        currentMember.getRId(), classId, personId, selectedMember.getName(), memberType, selectedMember.getRId(), roleType);
                EditGroupStudentName.putTextExtras(i, context.getString(R.string.class_info_student_name), selectedMember.getName(), context.getString(R.string.please_input_student_name), R.string.please_input_student_name, context.getString(R.string.please_input_student_name), 1, true, ContactRelationDetailFragment.pageSize);
                host.startActivity(i);
            }
        } else if (id == R.id.mobile_layout || id == R.id.my_mobile_layout) {
            String number = null;
            if (currentMember != null) {
                number = currentMember.getMobile();
            }
            if (StringUtils.isEmpty(number)) {
                return;
            }
            // Accepts an optional plus sign with two or more digits, or a parenthesised code,
            // followed by three or more digits or by a dash and five or more digits. "13800138000"
            // and "010-12345" pass, while "1234" and "010-1234" fail and open no menu.
            boolean numberLegal = number != null && Pattern.matches("(\\+?\\d{2,}|\\(\\d{2,}\\))(\\d{3,}|-\\d{5,})", number);
            if (numberLegal) {
                selectedMobile = number;
                // The dialog is created once and reused. It is cleared each time so options are
                // not added twice.
                if (actionMenu == null) {
                    actionMenu = new OptionsDialog(context);
                    actionMenu.setListener(this);
                }
                actionMenu.clear();
                actionMenu.addItem(0, context.getString(R.string.number_option_call));
                actionMenu.addItem(1, context.getString(R.string.number_option_sms));
                actionMenu.addItem(2, context.getString(R.string.number_option_copy));
                // The edit option is added only for an editable card with role "2" when
                // AppConfig.appVersion is Versions.TO_B.
                if (editable) {
                    if ("2".equals(roleType)) {
                        if (AppConfig.appVersion == Versions.TO_B) {
                            actionMenu.addItem(4, context.getString(R.string.group_time_table_edit));
                        }
                    }
                }
                actionMenu.show();
            }
        } else if (id == R.id.vitality_view || id == R.id.my_vitality_view) {
            // The page URL takes classId as its first argument and personId as its second.
            String url = ServerUrls.formatUrl("/rest/userintegral/showUserIntegral/%1$s/%2$s", classId, personId);
            Intent intent = ViewWebPage.createIntent(context, context.getString(R.string.vitality_indices), url);
            host.startActivity(intent);
        } else if (id == R.id.course_score_layout) {
            if (!StringUtils.isEmpty(classId)) {
                // The template with its placeholders is passed unformatted to CollegeCourseScore.
                // The row does nothing when classId is empty.
                String url = "/rest/subjectmerge/query/user/score/%1$s.json?ts=%2$d";
                host.startActivity(CollegeCourseScore.newIntent(context, classId, context.getString(R.string.college_course_score_title), url));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rootView = findViewById(R.id.root_view);
        infoItemView = findViewById(R.id.info_item);
        findViewById(R.id.avatar).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.avatar);
        mobileLayout = findViewById(R.id.mobile_layout);
        mobileLayout.setOnClickListener(this);
        mobileText = (TextView) findViewById(R.id.mobile);
        teacherCourseView = findViewById(R.id.teacher_course_view);
        teacherCourseText = (TextView) findViewById(R.id.teacher_course);
        studentBirthdayLayout = findViewById(R.id.student_birthday_layout);
        studentBirthdayLayout.setVisibility(View.GONE);
        studentBirthdayText = (TextView) findViewById(R.id.student_birthday);
        studentNoLayout = findViewById(R.id.student_no_layout);
        studentNoLayout.setVisibility(View.GONE);
        studentNoText = (TextView) findViewById(R.id.student_no);
        childLayout = (LinearLayout) findViewById(R.id.child_view);
        myItemView = findViewById(R.id.my_item_view);
        nickNameKeyText = (TextView) findViewById(R.id.nick_name_key);
        nickNameText = (TextView) findViewById(R.id.nick_name);
        nickNameLayout = findViewById(R.id.nick_name_layout);
        nickNameLayout.setOnClickListener(this);
        nickArrow = (ImageView) findViewById(R.id.nick_arrow);
        mobileOnLayout = findViewById(R.id.mobile_on_layout);
        mobileOnKeyText = (TextView) findViewById(R.id.mobile_on_key);
        mobileOnCheckBox = (CheckBox) findViewById(R.id.mobile_on);
        mobileOnCheckBox.setOnClickListener(this);
        myMobileLayout = findViewById(R.id.my_mobile_layout);
        myMobileLayout.setOnClickListener(this);
        myMobileText = (TextView) findViewById(R.id.my_mobile);
        myTeacherCourseLayout = findViewById(R.id.my_teacher_course_layout);
        findViewById(R.id.my_teacher_course_layout).setOnClickListener(this);
        studentNumberLayout = findViewById(R.id.student_number_layout);
        studentNumberText = (TextView) findViewById(R.id.student_number);
        studentNumberLayout.setVisibility(View.GONE);
        birthdayLayout = findViewById(R.id.birthday_layout);
        birthdayLayout.setOnClickListener(this);
        birthdayLayout.setVisibility(View.GONE);
        birthdayText = (TextView) findViewById(R.id.birthday);
        myTeacherCourseText = (TextView) findViewById(R.id.my_teacher_course_value);
        myChildLayout = (LinearLayout) findViewById(R.id.my_child_view);
        findViewById(R.id.vitality_view).setOnClickListener(this);
        findViewById(R.id.my_vitality_view).setOnClickListener(this);
    }

    /**
     * Turns cache change notices into message 1 on the handler, but only while the host fragment
     * is added.
     */
    private final class ContentChangeObserver extends ContentObserver {
        private Handler handler;

        public ContentChangeObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (host.isAdded()) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
