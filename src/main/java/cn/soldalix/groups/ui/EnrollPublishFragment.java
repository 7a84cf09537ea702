/*
 * Publish screen for an enrollment message. It reuses the school-notice layout, hides that
 * layout's row with id item, and adds a required title on top of the parent's message building and
 * content check.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.ui.fragment.PublishMessageFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 发布报名（类型 1020）：标题必填，成员在消息详情里报名。
 */
public final class EnrollPublishFragment extends PublishMessageFragment {

    private EditText titleInput;

    public static EnrollPublishFragment newInstance(Bundle args) {
        EnrollPublishFragment f = new EnrollPublishFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_school_notice;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.enroll_publish_title);
    }

    @Override
    protected boolean isPlainFragment() {
        return true;
    }

    @Override
    protected MessageInfo buildMessage(boolean inputRequired) {
        // The title is checked before the parent builds anything, so a blank title shows a toast
        // and returns null without running the parent's own checks. Example: "  Trip " is stored
        // as "Trip".
        String title = titleInput.getText().toString().trim();
        if (StringUtils.isBlank(title)) {
            showShortToast(R.string.enroll_publish_err_empty_title);
            return null;
        }
        MessageInfo info = super.buildMessage(inputRequired);
        if (info != null) {
            info.setTitle(title);
        }
        return info;
    }

    @Override
    protected boolean hasContent() {
        // A non-blank title alone counts as content, even when the parent reports none.
        return titleInput.getText().toString().trim().length() > 0 || super.hasContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs first so the parent's setup is done before the views are looked up here.
        super.onViewCreated(view, savedInstanceState);
        // 报名没有接收范围这一行
        view.findViewById(R.id.item).setVisibility(View.GONE);
        titleInput = (EditText) view.findViewById(R.id.title);
        titleInput.setHint(R.string.enroll_publish_hint_title);
    }
}
