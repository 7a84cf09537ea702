/*
 * Picks and hosts the publishing screen for one group. The newIntent overloads and put* helpers
 * fill Intent extras. onCreate then reads the "message_type" extra, chooses one fragment class per
 * type string, and adds that fragment under the tag "state" with all extras as its arguments. The
 * tag lets onCreate detect a fragment restored after recreation. Back reaches the default handling
 * only when the content fragment check returns false.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ApprovalCategoryFragment;
import cn.soldalix.groups.ui.fragment.AttendancePublishFragment;
import cn.soldalix.groups.ui.fragment.CompactPublishFragment;
import cn.soldalix.groups.ui.EnrollPublishFragment;
import cn.soldalix.groups.ui.fragment.EvaluationMemberFragment;
import cn.soldalix.groups.ui.fragment.MeetingNoteFragment;
import cn.soldalix.groups.ui.fragment.NewMailFragment;
import cn.soldalix.groups.ui.fragment.NoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishAnswerFragment;
import cn.soldalix.groups.ui.fragment.PublishHomeworkFragment;
import cn.soldalix.groups.ui.fragment.PublishMeetingFragment;
import cn.soldalix.groups.ui.fragment.PublishMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishWeekPlanFragment;
import cn.soldalix.groups.ui.fragment.SchoolDllFragment;
import cn.soldalix.groups.ui.fragment.SignFragment;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.ui.fragment.WeekLogFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class PublishMessage extends MGBaseFragmentActivity {

    /**
     * Base launcher that carries group identity only. With no message type set, onCreate falls
     * through to PublishMessageFragment.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        return new Intent(context, PublishMessage.class)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("group_name", groupName)
                .putExtra("group_type", groupType);
    }

    /**
     * Reuses the base overload and adds "message_type", which selects the fragment in onCreate.
     * For example, "1040" leads to PublishMeetingFragment and "1039" to ApprovalCategoryFragment.
     */
    public static Intent newIntent(Context context, String groupId, String groupNumber,
                                   String groupName, String groupType, String messageType) {
        Intent intent = newIntent(context, groupId, groupNumber, groupName, groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Each put* helper adds one optional extra to an Intent already built by newIntent and must be
     * applied before the activity is started. The extras reach whichever fragment is chosen
     * through its arguments.
     */
    public static void putShowAppsPanelOnStart(Intent intent) {
        intent.putExtra("show_apps_panel_on_start", true);
    }

    public static void putText(Intent intent, String text) {
        intent.putExtra("text", text);
    }

    public static void putImages(Intent intent, String[] urls) {
        intent.putExtra("images", urls);
    }

    public static void putTitle(Intent intent, String title) {
        intent.putExtra("title", title);
    }

    public static void putData(Intent intent, String data) {
        intent.putExtra("data", data);
    }

    public static void putMsgId(Intent intent, String msgId) {
        intent.putExtra("msg_id", msgId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Checking for the tagged fragment instead of savedInstanceState keeps a restored fragment
        // rather than replacing it. The add happens only when no such fragment is present yet.
        if (fragmentManager.findFragmentByTag("state") == null) {
            Intent intent = getIntent();

            // This is null when the five-argument overload was used. Each literal calls equals on
            // its own side, so a null type matches no branch and reaches the default fragment
            // without throwing.
            String messageType = intent.getStringExtra("message_type");

            BaseFragment fragment;
            if ("1002".equals(messageType)) {
                fragment = PublishHomeworkFragment.newInstance(intent.getExtras());
            } else if ("1004".equals(messageType)) {
                fragment = AttendancePublishFragment.newInstance(intent.getExtras());
            } else if ("1006".equals(messageType)) {
                fragment = PublishNoticeFragment.newInstance(intent.getExtras());
            } else if ("1005".equals(messageType)) {
                fragment = EvaluationMemberFragment.newInstance(intent.getExtras());
            } else if ("1001".equals(messageType) || "1039".equals(messageType)) {
                fragment = ApprovalCategoryFragment.newInstance(intent.getExtras());
            } else if ("1007".equals(messageType)) {
                fragment = PublishAnswerFragment.newInstance(intent.getExtras());
            } else if ("1019".equals(messageType)) {
                fragment = NewMailFragment.newInstance(intent.getExtras());
            } else if ("1016".equals(messageType)) {
                fragment = NoticeFragment.newInstance(intent.getExtras());
            } else if ("1020".equals(messageType)) {
                fragment = EnrollPublishFragment.newInstance(intent.getExtras());
            } else if ("1011".equals(messageType)) {
                fragment = SchoolDllFragment.newInstance(intent.getExtras());
            } else if ("1033".equals(messageType)) {
                fragment = SignFragment.newInstance(intent.getExtras());
            } else if ("1034".equals(messageType)) {
                fragment = PublishWeekPlanFragment.newInstance(intent.getExtras());
            } else if ("1035".equals(messageType)) {
                fragment = WeekLogFragment.newInstance(intent.getExtras());
            } else if ("1036".equals(messageType)) {
                fragment = SummaryFragment.newInstance(intent.getExtras());
            } else if ("1037".equals(messageType)) {
                fragment = CompactPublishFragment.newInstance(intent.getExtras());
            } else if ("1040".equals(messageType)) {
                fragment = PublishMeetingFragment.newInstance(intent.getExtras());
            } else if ("1041".equals(messageType)) {
                fragment = MeetingNoteFragment.newInstance(intent.getExtras());
            } else {
                fragment = PublishMessageFragment.newInstance(intent.getExtras());
            }
            // The tag "state" must match the lookup above. Changing one without the other would
            // add a second fragment after recreation.
            fragmentManager.beginTransaction().add(R.id.content_frame, fragment, "state").commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Same Back rule as the other publish screens: the default handling runs only when
        // ViewUtil.isContentFragmentReady returns false.
        if(!ViewUtil.isContentFragmentReady(this)){
            super.onBackPressed();
        }
    }
}
