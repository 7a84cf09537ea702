/*
 * Screen for joining a class by its number. A search tap hides the keyboard, sends
 * GroupManager.queryGroup and shows a cancellable progress dialog. The reply comes back to
 * onMessageReceived as type 258, which dismisses that dialog. It then opens GroupInfo if the
 * current user is already a member, or ClassInfo otherwise, and finishes the host activity. The
 * school and internal-group rows start AddClass or AddGroup for a result, and an OK result with
 * data is passed on through finishWithResult. The progressDialog field is shared by onClick,
 * onMessageReceived and onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.ui.AddClass;
import cn.soldalix.groups.extend.school.ui.ClassInfo;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddGroup;
import cn.soldalix.groups.ui.GroupInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

public final class JoinGroupFragment extends BaseFragment implements View.OnClickListener {
    /**
     * AddClass and AddGroup are both started with this code, so onActivityResult handles a result
     * from either one the same way.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Created anew for each search in onClick and dismissed either by the type-258 reply or by
     * onDestroyView. It is null before the first search and after the view is destroyed.
     */
    private ProgressDialog progressDialog;
    private EditText classNumberInput; // 班级号

    /**
     * 创建实例
     *
     * @param bundle 信息
     * @return 返回相应实例
     */
    public static JoinGroupFragment newInstance(Bundle bundle) {
        // The bundle becomes the fragment's arguments, which Android keeps when the fragment is
        // recreated.
        JoinGroupFragment instance = new JoinGroupFragment();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.join_group, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // The reply can arrive after the fragment is detached, when getActivity would return null,
        // so nothing is done then.
        if (isAdded()) {
            final ResponseHeader header = response.getHeader();
            switch (header.getType()) {
                // Only type 258, the class query, is handled here; other types get only the super
                // handling.
                case 258: {// 查询班级
                    // The dialog may already be gone or nulled by onDestroyView, so it is checked
                    // before dismissing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    GroupListResp resp = (GroupListResp) response.getData();
                    // Only a non-null response with code 1 counts as success. Null data or any
                    // other code shows the error message.
                    if (resp != null && resp.getCode() == 1) {
                        List<GroupInfo2> groupInfo2s = resp.getGroups();
                        if (groupInfo2s == null || groupInfo2s.isEmpty()) {
                            ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                            return;
                        }
                        // Only the first group of the list is used, even if the query returns
                        // several.
                        GroupInfo2 groupInfo2 = groupInfo2s.get(0);
                        final List<GroupMember> groupMembers = resp.getRelations();
                        boolean isGroupMember = false;
                        String membersJson = null;
                        if (groupMembers != null && !groupMembers.isEmpty()) {
                            String userId = UserInfo.getInstance().getUserId();
                            // The user counts as a member when any entry has the same user id
                            // (compared null-safely) and a status other than "d". The loop does
                            // not break, but the result is the same.
                            for (GroupMember member : groupMembers) {
                                if (member != null && StringUtils.equalsNullSafe(userId, member.getUserId()) &&
                                        !"d".equals(member.getStatus())) {
                                    isGroupMember = true;
                                }
                            }
                            // The member list is serialized whenever it is non-empty, but the JSON
                            // is only passed on in the member branch.
                            membersJson = GsonProvider.getGson().toJson(groupMembers);
                        }
                        if (groupInfo2 != null) {
                            // Members get GroupInfo with the group number, the group JSON and the
                            // members JSON; everyone else gets the ClassInfo page for that group.
                            if (isGroupMember) {
                                startActivity(GroupInfo.createSearchIntent(getActivity(),
                                        GroupManager.getGroupNumber(groupInfo2), groupInfo2.toJson(), membersJson));
                            } else {
                                startActivity(ClassInfo.createIntent(getActivity(), groupInfo2));
                            }
                            // The host activity is finished after either page opens, so Back does
                            // not return to this search screen.
                            getActivity().finish();
                        } else {
                            ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                        }
                    } else {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }

                    break;
                }
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with non-null data is handled here; every other result goes to the super
        // implementation.
        if (resultCode == Activity.RESULT_OK && (data != null)) {
            switch (requestCode) {
                case REQUEST_CODE: {
                    // The Intent returned by AddClass or AddGroup is handed to finishWithResult.
                    finishWithResult(data);
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.img_btn) {   // 查找班级

            // The field is null until onViewCreated has run.
            if (classNumberInput == null) {
                return;
            }
            final String searchKey = classNumberInput.getText().toString().trim();
            // The text is trimmed first, so input of only spaces, e.g. "  ", becomes "" and shows
            // the prompt toast.
            if (searchKey.length() <= 0) {
                showShortToast(R.string.please_input_class_number);
                return;
            }

            KeyboardUtils.hideSoftInput(getActivity(), getView());
            // initHandler runs before the request is sent, in the same order as in
            // LoginFragment.attemptLogin.
            initHandler();
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            // The returned handle is only passed on to the cancel listener below.
            RequestHandle requestHandle = manager.queryGroup(searchKey, new ResponseCallback(this));
            // A new dialog is built for each search, and it replaces the field's previous
            // reference.
            progressDialog = ViewUtil.createProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.add_group_entry_searching));
            progressDialog.setOnCancelListener(new JoinGroupCancelListener(this, requestHandle));
            progressDialog.show();

        } else if (id == R.id.school_view) {    // 学校
            // Same REQUEST_CODE as the internal-group row below.
            startActivityForResult(AddClass.createIntent(getActivity()), REQUEST_CODE);

        } else if (id == R.id.group_view) {     // 内部群
            startActivityForResult(AddGroup.newIntent(getActivity()), REQUEST_CODE);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed together with the view. Nulling the field also makes a late
        // reply skip the dismiss in onMessageReceived.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, getString(R.string.join_group_title));
        ViewUtil.showLeftBackButton(view, this);

        View join_view = view.findViewById(R.id.join);
        // The input and the search button both sit inside the "join" container and are looked up
        // inside it.
        EditText text = (EditText) join_view.findViewById(R.id.text);
        text.setHint(R.string.input_class_number_join);
        // The number input type brings up a numeric keypad for the class number.
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field is stored only after it is configured; onClick reads the search key from it.
        classNumberInput = text;

        ImageButton imageButton = (ImageButton) join_view.findViewById(R.id.img_btn);
        imageButton.setOnClickListener(this);
        imageButton.setImageResource(R.drawable.ic_search_now);

        ViewUtil.setBackgroundWithPadding(join_view, R.drawable.bg_input_line_divider_none);

        // Both rows open other screens for a result through onClick.
        view.findViewById(R.id.school_view).setOnClickListener(this);
        view.findViewById(R.id.group_view).setOnClickListener(this);
    }
}
