/*
 * Lets the user write a titled message and optionally attach it to a sync category. Tapping the
 * item row opens SelectColumn for the group, and its result sets categoryId and the row label.
 * When the message is built, the title must be non-blank, the base class builds the rest, and a
 * numeric categoryId is copied onto it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.ui.SelectColumn;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

public final class SchoolDllFragment extends PublishMessageFragment {

    public static SchoolDllFragment newInstance(Bundle bundle) {
        SchoolDllFragment fragment = new SchoolDllFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 标题 */
    private EditText titleInput;

    /** 同步栏目 */
    private TextView categoryView;

    /** 同步栏目 ID */
    private String categoryId;

    /** 同步栏目名称 */
    private String categoryName;

    @Override
    protected final int getLayoutId() {
        return R.layout.publish_school_notice;
    }

    @Override
    protected final MessageInfo buildMessage(boolean inputRequired) {
        // The title is checked before the base build, so a blank title returns null with its own
        // toast and the base checks do not run.
        String title = titleInput.getText().toString().trim();
        if (StringUtils.isBlank(title)) {
            showShortToast(R.string.publish_school_dll_err_empty_title);
            return null;
        }
        MessageInfo info = super.buildMessage(inputRequired);
        if (info != null) {
            info.setTitle(title);
            if (!StringUtils.isBlank(categoryId)) {
                // A categoryId that is not a valid long is dropped without notice, so the message
                // is built without a category rather than failing.
                try {
                    info.setCategoryId(Long.parseLong(categoryId));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return info;
    }

    @Override
    protected final String getTitleText() {
     	return getString(R.string.publish_school_dll_title);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    // A result with a blank "selected_id_out" keeps the previous choice. The name
                    // may be null, and then the label shows empty text.
                    String id = data.getStringExtra("selected_id_out");
                    String name = data.getStringExtra("text");
                    if (!StringUtils.isBlank(id)) {
                        categoryId = id;
                        categoryName = name;
                        categoryView.setText(StringUtils.nullToEmpty(name));
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // Request code 1 matches the only case handled in onActivityResult.
            startActivityForResult(SelectColumn.newIntent(getActivity(), getGroupNumber()), 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.item).setOnClickListener(this);
        titleInput = (EditText) view.findViewById(R.id.title);
        titleInput.setHint(R.string.publish_school_dll_hint_title);
        ((TextView) view.findViewById(R.id.key)).setText(R.string.publish_school_dll_sync_category);
        categoryView = (TextView) view.findViewById(R.id.value);
        // The row shows the default category text until a category is picked; until then
        // buildMessage sets no category.
        categoryView.setText(R.string.publish_school_dll_sync_category_def);
    }
}
