/*
 * Creates a single-text editing screen for a class join application by handing the caller's bundle
 * to the inherited EditSingleTextFragment behaviour unchanged.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.os.Bundle;

import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

public final class ApplyJoinClassFragment extends EditSingleTextFragment {

    /**
     * 获取实例
     *
     * @param bundle 参数
     * @return 对象
     */
    public static ApplyJoinClassFragment newInstance(Bundle bundle) {
        ApplyJoinClassFragment fragment = new ApplyJoinClassFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
