package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 手动输入成员列表
 */
public final class AddMembersManualFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stores the group id under "group_id". This class reads no arguments itself.
     */
    public static AddMembersManualFragment newInstance(String groupId) {
        Bundle bundle = new Bundle(1);
        bundle.putString("group_id", groupId);
        AddMembersManualFragment f = new AddMembersManualFragment();
        f.setArguments(bundle);
        return f;
    }

    private LayoutInflater mInflater;
    /**
     * hasNext picks a background with a divider. The bottom line should get false so it has none.
     * Needs mInflater and container, which are set in onViewCreated.
     */
    private void addInputLine(boolean hasNext) {
        View root = mInflater.inflate(R.layout.input_line, container, false);
        TextView textView = (TextView) root.findViewById(R.id.text);
        textView.setHint(R.string.add_members_manual_hint);
        if (hasNext) {
            ViewUtil.setBackgroundWithPadding(root, R.drawable.bg_input_line_divider);
        } else {
            ViewUtil.setBackgroundWithPadding(root, R.drawable.bg_input_line_divider_none);
        }
        container.addView(root);
    }

    private LinearLayout container;
    /**
     * {@inheritDoc}
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_members_manual, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.add:
                // container is null until onViewCreated has run.
                if (container == null) {
                    return;
                }
                // The current last line gains a divider before a new divider-less line is
                // appended, so only the bottom line lacks one.
                int last = container.getChildCount();
                if (last > 0) {
                    View current = container.getChildAt(last - 1);
                    ViewUtil.setBackgroundWithPadding(current, R.drawable.bg_input_line_divider);
                }
                addInputLine(false);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.add_members_manual_title);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        view.findViewById(R.id.add).setOnClickListener(this);
        container = (LinearLayout) view.findViewById(R.id.group);
        mInflater = LayoutInflater.from(getActivity());
        // The form starts with three lines. Only the last is added without a divider.
        addInputLine(true);
        addInputLine(true);
        addInputLine(false);
    }
}
