/*
 * Displays, for the person whose id arrives in the "person_id" argument, a memo name and a list of
 * that person's group relations. onCreate reads the id, and onViewCreated turns the header layout
 * into a non-selectable list header. onActivityCreated then shows the locally stored name at once
 * and asks GroupManager for the nickname and the relations, with this fragment as callback target.
 * The replies reach onMessageReceived, which updates the header text and the adapter. Tapping the
 * name row opens an editor under request code 1 whose result replaces the shown name, and tapping
 * a relation opens that member's profile in its group.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.RelationListResponse;
import cn.soldalix.groups.logic.transport.data.UserNickname;
import cn.soldalix.groups.logic.transport.data.UserNicknameResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.adapter.ContactListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 备注信息界面
 */
public final class PersonMemoInfoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The extras are expected to hold "person_id"; onCreate reads it from the arguments set here.
     */
    public static PersonMemoInfoFragment newInstance(Bundle extras) {
        PersonMemoInfoFragment fragment = new PersonMemoInfoFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    private ListView listView;
    private TextView memoNameView;
    /**
     * Stays null when the arguments lack "person_id", and is then passed as null to the queries
     * and the editor intent.
     */
    private String personId;

    /**
     * Created only in onActivityCreated, so handling a relation reply depends on that method
     * having run first.
     */
    private ContactListAdapter<RelationListResponse.RelationInfo> adapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the view is returned without being added to container.
        return inflater.inflate(R.layout.person_memo_info, container, false);
    }

    /**
     * Replies are ignored while the fragment is not added, so no view is touched after detaching.
     * A response code of 1 counts as success; anything else, including missing data, shows an
     * error message.
     */
    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (isAdded()) {
            switch(response.getHeader().getType()) {
                case 272:
                    RelationListResponse relationListResponse = (RelationListResponse) response.getData();
                    if (relationListResponse != null && relationListResponse.getCode() == 1) {
                        // The received list replaces the adapter's data as a whole rather than
                        // being merged.
                        List<RelationListResponse.RelationInfo> list = relationListResponse.getRelations();
                        adapter.setData(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }
                    break;
                // The text changes only when a non-null nickname arrives; otherwise the name read
                // from the local store in onActivityCreated stays shown.
                case 273:
                    UserNicknameResp userNicknameResp = (UserNicknameResp) response.getData();
                    if (userNicknameResp != null && userNicknameResp.getCode() == 1) {
                        UserNickname userNickname = userNicknameResp.getUserNickname();
                        if (userNickname != null) {
                            String userName =  userNickname.getNickname();
                            if (userName != null) {
                                memoNameView.setText(userName);
                            }
                        }
                    } else {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }
                    break;
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The current user's id scopes both the local memo lookup and the two server queries to
        // this viewer.
        String userId = UserInfo.getInstance().getUserId();
        //备注
        String name = DataHelper.PersonName.queryPersonName(getActivity(), personId, userId);
        // A null local name leaves the view as inflated until the nickname reply arrives.
        if (name != null) {
            memoNameView.setText(name);
        }

        initHandler();
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.queryNickname(personId, userId, new ResponseCallback(this));
        groupManager.queryGroupRelations(personId, userId, new ResponseCallback(this));
        adapter = new ContactListAdapter<RelationListResponse.RelationInfo>(getActivity());
        adapter.setTextProvider(new RelationTextProvider());
        listView.setAdapter(adapter);
    }

    /**
     * Cancelled results and results without data go straight to the superclass. Request code 1 is
     * the editor started from onClick; its "text" extra is shown, with null shown as an empty
     * string.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:
                String name = data.getStringExtra("text");
                memoNameView.setText(StringUtils.nullToEmpty(name));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.memo_name_layout: //修改备注
                // The editor is prefilled with the current text, a hint and an empty-input error
                // message, and its result returns through onActivityResult under request code 1.
                Intent intent = EditSingleText.createPersonIntent(getActivity(), personId);
                EditSingleText.putTextExtras(intent,
                        getString(R.string.person_memo_info_memo_name),
                        memoNameView.getText().toString(),
                        getString(R.string.edit_person_memo_name_hint),
                        R.string.edit_person_memo_name_err_empty,
                        null,
                        1, false, 12);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // personId is read here, before onViewCreated and onActivityCreated use it.
        Bundle args = getArguments();
        if (args != null) {
            this.personId = args.getString("person_id");
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header, which was added with null data. getItemAtPosition therefore
        // returns null for it, and the null check skips it.
        RelationListResponse.RelationInfo relationInfo = (RelationListResponse.RelationInfo) parent.getItemAtPosition(position);
        if (relationInfo != null) {
            String groupNumber = relationInfo.getGroupId();
            Long userId = relationInfo.getUserId();
            // A profile opens only when the relation has a non-blank group id and a user id. The
            // numeric id is passed as text, so user id 42 becomes "42".
            if (!StringUtils.isBlank(groupNumber)
                    && userId != null) {
                String personId = String.valueOf(userId);
                startActivity(PersonInfo.newIntent(getActivity(),
                        personId, groupNumber, "", false));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.person_memo_info_title);
        ViewUtil.showLeftBackButton(view, this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        View header = view.findViewById(R.id.header);

        // memoNameView lives inside the header, so it stays reachable after the header moves into
        // the list.
        memoNameView = (TextView) header.findViewById(R.id.memo_name);
        header.findViewById(R.id.memo_name_layout).setOnClickListener(this);

        ((ViewGroup)header.getParent()).removeView(header);
        // The header was just detached from its layout parent, because a view may have only one
        // parent. Its new params are AbsListView.LayoutParams because ListView expects that type
        // on its children.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Added here, before setAdapter runs in onActivityCreated; isSelectable false keeps the
        // header from receiving item clicks.
        listView.addHeaderView(header, null, false);
        ((TextView) (header.findViewById(R.id.section_title))).setText(R.string.person_memo_info_relations);
    }


    /**
     * 关系列表文本提供者
     */
    final class RelationTextProvider implements ContactListAdapter.TextProvider {
        /**
         * {@inheritDoc}
         */
        @Override
        public final CharSequence getTitle(Object object) {
            // Both getters cast without checking, so the adapter must hold only RelationInfo
            // items; the title is the group name and the subtitle the person's name.
            return ((RelationListResponse.RelationInfo) object).getGroupName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final CharSequence getSubtitle(Object object) {
            return ((RelationListResponse.RelationInfo) object).getName();
        }

    }
}
