/*
 * Meeting-note screen that reuses WeekLogFragment's editing and sending flow unchanged. It
 * overrides only the hint text, the message for empty content and the title shown in the bar.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.jalrovo.gz.yuyan.R;

/**
 * 会议纪要
 */
public final class MeetingNoteFragment extends WeekLogFragment {

    public static MeetingNoteFragment newInstance(Bundle bundle) {
        MeetingNoteFragment fragment = new MeetingNoteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getHintRes() {
        return R.string.summary_content_hint;
    }

    @Override
    protected int getEmptyContentErr() {
        return R.string.summary_content_empty_toast;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.meeting_note_title);
    }
}
