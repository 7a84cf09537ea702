/*
 * Homework-publishing screen that adds a course title and a send-time picker to the
 * publish-message form. On view creation it prefills the course from the latest message of this
 * type. Tapping the course opens SelectCourse with request code 6, and the result sets the course
 * name and id. Confirming the picker stores sendTime. buildMessage extends the parent's message
 * with the course as title and the formatted send time as extension. The picker is hidden whenever
 * the keyboard reports a height or another toolbar button is pressed.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.ChatMessage;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.Date;

/**
 * 发布作业界面
 */
public final class PublishHomeworkFragment extends PublishMessageFragment implements PickerBase.PickerListener {

	/** 课程详情 */
	private TextView courseView;

	/** 发送时间 */
	private TextView sendTimeView;

	/** 发送时间 */
	DatePickerBase datePicker;
	/**
	 * Set only by confirming the picker; while it is null, buildMessage adds no extension.
	 */
	private Date sendTime;

    /**
     * Last course id returned by SelectCourse, passed back on the next launch; "-1" is kept as is.
     */
    private String categoryId;
    private String categoryName;

	public static PublishHomeworkFragment newInstance(Bundle args) {
		PublishHomeworkFragment f = new PublishHomeworkFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.publish_homework;
	}

	/**
	 * 构建消息对象
	 *
	 * @param forceSend 是否是强制发送
	 * @return 构建的消息对象
	 * @see MessageInfo
	 */
	@Override
	protected MessageInfo buildMessage(boolean forceSend) {
		// Returns null before the views exist, and also whenever the parent builds no message. The
		// course text becomes the title only when it is not blank.
		if (null == courseView) {
			return null;
		}
		String course = courseView.getText().toString();

		MessageInfo info = super.buildMessage(forceSend);
		if (null == info) {
			return null;
		}

		if (!StringUtils.isBlank(course)) {
			info.setTitle(course);
		}

		if (null != sendTime) {
			getActivity();
			info.setExtension(TimeFormatUtil.formatFullTime(sendTime));
		}

		return info;
	}

    @Override
    public void onKeyboardHeight(int keyboardHeight) {
        // The hide is posted to the picker so it runs after this callback, keeping the picker and
        // the keyboard from showing together.
        super.onKeyboardHeight(keyboardHeight);
        datePicker.post(new HidePickerRunnable(this));
    }

    /**
	 * 子类实现以返回主标题文本
	 *
	 * @return 主标题文本
	 */
	@Override
	protected String getTitleText() {
		return getString(R.string.publish_homework_title);
	}

	@Override
	public void onSelectionCleared() {
		datePicker.setVisibility(View.GONE);
	}

	/**
	 * The picked date becomes sendTime and is displayed to the minute.
	 */
	@Override
	public void onSelectionConfirmed() {
		sendTime = datePicker.getDate();
		datePicker.setVisibility(View.GONE);
		sendTimeView.setText(TimeFormatUtil.formatDateMinute(sendTime.getTime()));
	}

    /**
     * A filled-in course counts as content on its own, even with an empty body.
     */
    @Override
    protected boolean hasContent() {
        if (courseView != null && !StringUtils.isBlank(courseView.getText().toString())) {
            return true;
        }
        return super.hasContent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && null != data) {
            switch (requestCode) {
                case 6: {
                    categoryId = data.getStringExtra("category_id");
                    categoryName = data.getStringExtra("category_name");

                    // A "-1" id clears the course name and the field, while categoryId keeps "-1".
                    if ("-1".equals(categoryId)) {
                        categoryName = null;
                    }

                    courseView.setText(StringUtils.nullToEmpty(categoryName));
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // Other request codes, cancelled results and results without data all go to the
            // parent.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The keyboard and the picker are hidden before SelectCourse opens; its result returns
		// with request code 6.
		if (id == R.id.course_view) {
			hideKeyboard();
            datePicker.setVisibility(View.GONE);

            Intent intent = SelectCourse.newIntent(getActivity(), categoryId, getGroupNumber(), categoryName);
            SelectCourse.putHomeworkFlag(intent);
            startActivityForResult(intent, 6);
		} else if (id == R.id.send_time_view) {
			hideKeyboard();
            datePicker.setVisibility(View.VISIBLE);
        } else if (id == R.id.pick_image || id == R.id.at || id == R.id.tag || id == R.id.more || id == R.id.face) {
            if (datePicker != null) {
                datePicker.setVisibility(View.GONE);
            }
            super.onClick(v);
        } else {
            super.onClick(v);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.course_view).setOnClickListener(this);
		view.findViewById(R.id.send_time_view).setOnClickListener(this);
		// The send-time row gets a click listener but starts hidden.
		view.findViewById(R.id.send_time_view).setVisibility(View.GONE);
		courseView = (TextView) view.findViewById(R.id.course);
		sendTimeView = (TextView) view.findViewById(R.id.send_time);
		datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
		datePicker.setPickerListener(this);
		// The picker starts at the current date.
		datePicker.setDate(new Date());
        DetectKeyboardRelativeLayout rootView = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        // Keyboard changes in the root layout reach onKeyboardHeight.
        rootView.setKeyboardListener(this);

        // Prefills the course from the title of the latest message of this type in this group.
        // This sets categoryName but not categoryId, so the next SelectCourse launch gets the name
        // with a null id.
        ChatMessage nm = ChatMessage.queryLatestByType(getActivity(), MessageManager.buildMessageUri(getGroupNumber()),
                getMessageType(), UserInfo.getInstance().getUserId());
        if (nm != null){
            String title = nm.getTitle();
            categoryName = title;
            courseView.setText(StringUtils.nullToEmpty(title));
        }
	}
}
