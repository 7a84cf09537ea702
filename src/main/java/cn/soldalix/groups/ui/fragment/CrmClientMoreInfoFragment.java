/*
 * Shows and lets the user edit two per-user client attributes of a group, scope and stage, inside
 * a fragment. onCreate reads the group identifiers from the arguments, and onViewCreated binds the
 * two key/value rows. onActivityCreated then loads the stored values for the current user and
 * group number, and uses the user's latest type in the group to decide whether the rows are
 * clickable. A click launches an edit activity for a result; on success the value is read back
 * from storage and shown.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.CRMEditClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class CrmClientMoreInfoFragment extends BaseFragment implements View.OnClickListener {

    // 此Fragment所属群组的ID
    private String groupId;

    // 此Fragment所属群组的群号
    private String groupNumber;

    // 此Fragment所属群组的群名称
    private String groupName;

    /**
     * Value views of the scope and stage rows. They stay null until onViewCreated binds them, and
     * both onActivityCreated and result handling write to them.
     */
    private TextView stageView;
    private TextView scopeView;

    /**
     * Stage id passed to the stage editor as the selected category. It stays null until a stored
     * value parses as a long, and is reset to null when a stage edit returns with no stored stage.
     */
    private Long stageId;

    /**
     * True only when the user's latest type in this group is "1"; it decides whether the rows take
     * clicks or hide their arrows.
     */
    private boolean editable;

    /**
     * Arguments are read in onCreate under group_id, group_number and group_name; any missing key
     * leaves the matching field null.
     */
    public static CrmClientMoreInfoFragment newInstance(Bundle bundle) {
        CrmClientMoreInfoFragment fragment = new CrmClientMoreInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 显示内容视图。子类可以重写此方法显示自己的视图
     *
     * @param inflater          用于生成视图的对象
     * @param contentParent     视图的内容父视图
     * @return 代表内容的视图
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentParent) {
        return inflater.inflate(R.layout.crm_client_more_info, contentParent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        // The title keeps its default when no group name was passed.
        if (groupName != null) {
            ViewUtil.setTitle(this, groupName);
        }

        // Both rows share one layout with key and value children, so each row is found first and
        // its children are searched inside it.
        View v = view.findViewById(R.id.scope);
        ((TextView) v.findViewById(R.id.key)).setText(R.string.crm_client_info_scope);
        scopeView = (TextView) v.findViewById(R.id.value);

        v = view.findViewById(R.id.stage);
        ((TextView) v.findViewById(R.id.key)).setText(R.string.crm_client_info_stage);
        stageView = (TextView) v.findViewById(R.id.value);
        ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_pref_item_divider_none);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches both attributes in one query for this group number and the current user. A null
        // or empty result leaves both value views as inflated.
        ArrayList<DataHelper.Extension> extensions = DataHelper.Extension.queryObjsIn(
                getActivity(), groupNumber, new String[] { "m_stage", "m_scale" },
                UserInfo.getInstance().getUserId());
        if (extensions != null && !extensions.isEmpty()) {
            String key;
            for (DataHelper.Extension extension : extensions) {
                key = extension.getKey();
                if ("m_stage".equals(key)) {
                    String value = extension.getObj();
                    // A null stored value is shown as an empty string.
                    stageView.setText(value == null ? "" : value);
                    String stageIdStr = extension.getKey();
                    try {
                        stageId = Long.parseLong(stageIdStr);
                    } catch (NumberFormatException ignored) {
                    }
                } else if ("m_scale".equals(key)) {
                    String value = extension.getObj();
                    scopeView.setText(value == null ? "" : value);
                }
            }
            extensions.clear();
        }

        String userId = UserInfo.getInstance().getUserId();
        // Putting the constant first means a null type simply makes the rows read-only. The
        // current user's id fills both id parameters.
        editable = "1".equals(DataHelper.GroupStudent.queryLatestType(getActivity(), groupNumber,
                userId, userId));
        if (editable) {
            View v = getView();
            // getView may return null, and then the rows are left without listeners or changes.
            if (v != null) {
                v.findViewById(R.id.stage).setOnClickListener(this);
                v.findViewById(R.id.scope).setOnClickListener(this);
            }
        } else {
            // Read-only rows get no listener and hide their arrow, so they do not look tappable.
            View v = getView();
            if (v != null) {
                v.findViewById(R.id.stage).findViewById(R.id.arrow).setVisibility(View.GONE);
                v.findViewById(R.id.scope).findViewById(R.id.arrow).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each request code ties a launched editor to the row it refreshes in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT_SCALE = 1;
    private static final int REQUEST_CODE_EDIT_STAGE  = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown codes go to the superclass without touching either row.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_SCALE: {
                    // The returned Intent is not read; the new scale is read back from storage for
                    // this user and group.
                    String scale = DataHelper.Extension.queryObj(getActivity(), UserInfo.getInstance().getUserId(),
                            "m_scale", groupNumber);
                    scopeView.setText(scale == null ? "" : scale);
                }
                break;

                case REQUEST_CODE_EDIT_STAGE: {
                    String stageVal = null;
                    // The whole extension is queried again, so both the shown name and stageId are
                    // refreshed.
                    DataHelper.Extension stage = DataHelper.Extension.queryExtension(getActivity(), groupNumber,
                            "m_stage", UserInfo.getInstance().getUserId());
                    if (stage != null) {
                        stageVal = stage.getObj();
                        String stageIdStr = stage.getKey();
                        try {
                            stageId = Long.parseLong(stageIdStr);
                        } catch (NumberFormatException ignored) {
                        }
                    } else {
                        // With no stored stage, the next stage edit opens without a preselected
                        // id.
                        stageId = null;
                    }
                    stageView.setText(stageVal == null ? "" : stageVal);
                }
                break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The back arrow in the title bar acts like the system back key.
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.scope: {
                Context context = getActivity();
                // Opens the field editor filled with the current scope text, with a hint built by
                // putting the scope label into hint_input_what.
                Intent intent = CRMEditClientInfoField.newAddIntent(context, groupId, groupNumber);
                String who = getString(R.string.crm_client_info_scope);
                EditSingleText.putTextExtras(intent, who, scopeView.getText().toString(),
                        getString(R.string.hint_input_what, getString(R.string.crm_client_info_scope)), 0, null, 1, false, 20);
                startActivityForResult(intent, REQUEST_CODE_EDIT_SCALE);
            }
            break;

            case R.id.stage: {
                Context context = getActivity();
                Intent intent = CRMEditClientInfoField.newNumberIntent(context, groupNumber);
                // The current name is always sent, but the id only when one is known, so a null
                // stageId sends no selected_category_id extra.
                if (stageId != null) {
                    intent.putExtra("selected_category_id", String.valueOf(stageId));
                }
                intent.putExtra("selected_category_name", stageView.getText().toString());

                startActivityForResult(intent, REQUEST_CODE_EDIT_STAGE);
            }
            break;
        }
    }
}
