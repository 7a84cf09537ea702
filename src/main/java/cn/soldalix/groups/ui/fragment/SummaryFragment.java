/*
 * Publishes a summary or report through the base fragment's default screen, changing only the
 * fixed title, the content hint and the toast shown for empty content.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.jalrovo.gz.yuyan.R;

/**
 * 使用默认的界面，默认值使用资源控制
 */
public final class SummaryFragment extends PublishMessageFragment {

    public static SummaryFragment newInstance(Bundle bundle) {
        SummaryFragment fragment = new SummaryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 工作总结和汇报的标题是固定值
     */
    @Override
    protected final String getTitleText() {
        return getString(R.string.publish_track_summary_title);
    }

    @Override
    protected final int getHintRes() {
        return R.string.summary_content_hint;
    }

    @Override
    protected final int getEmptyContentErr() {
        return R.string.summary_content_empty_toast;
    }

}
