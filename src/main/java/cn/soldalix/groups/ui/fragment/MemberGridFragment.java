/*
 * Lists the members tied to one message (readers, sign-ups or questionnaire participants,
 * depending on the "type" argument) in a grid, with a header showing how many of them have a
 * completed status. When the activity is created, a cached ReadStatusResponse is shown first, then
 * a network request chosen by type is sent; responses of type 1040, 1042 or 1044 replace the list
 * through updateMembers. Type "1007" takes the root list and each member's joined status; every
 * other type takes the readed list and readed status. The adapter is created in onViewCreated,
 * which runs before onActivityCreated, so the cached data always has an adapter to fill. The
 * owning group's id, looked up last, must be non-null before a tapped member opens a profile.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.QuestionnaireRequester;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.ReadStatusResponse;
import cn.soldalix.groups.logic.transport.data.ReadStatusResponse.ReadUser;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MembersGridView;
import cn.soldalix.groups.ui.view.membergrid.GridAdapter;
import cn.soldalix.groups.ui.view.membergrid.GridHost;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.soldalix.groups.util.ImageDisplay;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息的查阅、报名成员列表
 */
public final class MemberGridFragment extends BaseFragment implements
        View.OnClickListener, GridHost.GridListener {

    /**
     * Header label whose text is replaced with the "done of total" count in updateMembers.
     */
    private TextView titleText;
    /**
     * Set only when the group is found in the local cache; while null, grid taps do nothing.
     */
    private String ownerId;
    private String groupNumber;
    private String msgId;
    /**
     * Mode string from the arguments; "1020", "1007" and "1040" get their own titles and icons,
     * and anything else, including null, is treated as plain read tracking.
     */
    private String type;
    private MembersGridView memberGrid;
    private MemberAdapter adapter;

    /**
     * 创建实例
     * @return MemberGridFragment
     */
    public static MemberGridFragment newInstance(Bundle args) {
        MemberGridFragment fragment = new MemberGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        msgId = args.getString("msg_id");
        groupNumber = args.getString("group_number");
        type = args.getString("type");
        // Both ids are needed to build the cache key and the request. When either is blank the
        // activity is told to finish, but the remaining setup in this method still runs.
        if (StringUtils.isBlank(msgId) || StringUtils.isBlank(groupNumber)) {
            getActivity().finish();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.read_member_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        memberGrid = (MembersGridView) view.findViewById(R.id.grid);

        ViewUtil.setTitle(this, getTitleForType());
        // The adapter is kept in a field so updateMembers can feed it; updateMembers does nothing
        // while this is still null.
        memberGrid.setGridAdapter(adapter = new MemberAdapter(getActivity()));
        memberGrid.setGridListener(this);

        titleText = (TextView) view.findViewById(R.id.title_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserInfo userInfo = UserInfo.getInstance();

        // The cache key combines message id, user id and group number, so each user and group has
        // its own cached copy. The cached list is shown before the network reply arrives.
        ReadStatusResponse readMembers = Utility.readCacheJson(
                getActivity(), userInfo.getUserId(), QuestionnaireRequester.buildReadMembersKey(msgId, userInfo.getUserId(), groupNumber), ReadStatusResponse.class);

        if (readMembers != null) {
            // Only a code of 1 counts as success; other cached payloads are ignored and the grid
            // stays empty until the network answers.
            if (readMembers.getCode() == 1) {
                ArrayList<ReadUser> users;
                if ("1007".equals(type)) {
                    users = readMembers.getRoot();
                }else {
                    users = readMembers.getReaded();
                }
                updateMembers(users);
            }
        }
        // The handler has to be ready before any request is sent with a ResponseCallback on this
        // fragment, or the reply has nowhere to be delivered.
        initHandler();
        if ("1020".equals(type)){
            new QuestionnaireRequester(getActivity().getApplicationContext())
                    .requestPersonQuery(msgId, userInfo.getUserId(), groupNumber, new ResponseCallback(this));
        }else if ("1007".equals(type)){
            new QuestionnaireRequester(getActivity().getApplicationContext())
                    .requestJoinedQuestionnaires(msgId, userInfo.getUserId(), groupNumber, new ResponseCallback(this));
        }
        else{
            new QuestionnaireRequester(getActivity().getApplicationContext())
                    .requestReadedQuery(msgId, userInfo.getUserId(), groupNumber, new ResponseCallback(this));
        }

        DataHelper.Group group = DataHelper.Group.queryByNumber(getActivity(),
                CacheContract.G.URI, groupNumber, userInfo.getUserId());
        if (group != null) {
            ownerId = group.getGId();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.title_left_img_btn == id) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean onGridItemClick(GridHost adapterView, int pageIndex, int position, View view, Object item) {
        if (item instanceof ReadUser) {
            ReadUser info = (ReadUser) item;
            // A member is opened only when the group is known locally and the member has a user
            // id; returning false in every case leaves any further handling of the tap to the
            // grid.
            if (ownerId != null && info.getUserId() != null) {
                startActivity(PersonInfo.newIntent(
                        getActivity(), String.valueOf(info.getUserId()), groupNumber, info.getName(), false));
            }
        }
        return false;
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        // The base class sees the response first; after that, the fragment must still be attached,
        // because updateMembers uses getString and views.
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            // These three are the reply types for the three queries sent in onActivityCreated, and
            // they share one handler because each carries a ReadStatusResponse.
            case 1040:
            case 1042:
            case 1044:
                ReadStatusResponse readResp = (ReadStatusResponse) response.getData();
                if (readResp == null || readResp.getCode() != 1) {
                    return;
                }
                ArrayList<ReadUser> mems = null;
                if ("1007".equals(type)){
                    mems = readResp.getRoot();
                }else {
                    mems = readResp.getReaded();
                }

                // An empty or missing reply list is ignored, so the cached list stays on screen
                // instead of being cleared.
                if (mems == null || mems.isEmpty()) {
                    return;
                }
                updateMembers(mems);
                break;
        }
    }

    /**
     * Pushes the list into the adapter, refreshes the grid, and sets the header. A null or empty
     * list gets the plain title from getTitleForType; otherwise the count of members whose status
     * is "1", "4" or "5" is formatted against the list size.
     */
    private void updateMembers(ArrayList<ReadUser> mems) {
        if (adapter != null) {
            adapter.setMembers(mems);
            memberGrid.notifyDataChanged();
            if (mems == null || mems.isEmpty()) {
                titleText.setText(getTitleForType());
                return;
            }else{
                int total = mems.size();
                int readed = 0;
                String status = null;
                // Worked example: five members with statuses "1", "0", "4", "5", "2" give readed =
                // 3 and total = 5, so the format string receives (3, 5).
                for (ReadUser member : mems) {
                    boolean isAddTotal = false;
                    boolean questionnaire = "1007".equals(type);
                    if (!questionnaire) {
                        status = member.getReaded();
                    } else {
                        status = member.getJoined();
                    }
                    // Statuses are compared as strings, and a null status never matches, so such
                    // members count toward the total but not toward readed.
                    if (String.valueOf(1).equals(status)
                            || String.valueOf(4).equals(status)
                            || String.valueOf(5).equals(status)) {
                        isAddTotal = true;
                    }
                    if (isAddTotal) {
                        readed++;
                    }
                }
                // The choice of format mirrors getTitleForType: each of the three known types has
                // its own string, and every other value falls back to the read-member format.
                int titleRes;
                if ("1020".equals(type)) {
                    titleRes = R.string.enroll_person_count_title_fmt;
                } else if ("1007".equals(type)) {
                    titleRes = R.string.question_person_count_title_fmt;
                } else if ("1040".equals(type)) {
                    titleRes = R.string.join_member_title_fmt;
                } else {
                    titleRes = R.string.read_member_title_fmt;
                }
                titleText.setText(getString(titleRes, readed, total));
            }

        }
    }



    /**
     * Grid adapter over the current member list. It reads the outer fragment's type field on each
     * bind to pick which status to show, so the type must not change while the grid is displayed.
     */
    public final class MemberAdapter extends GridAdapter {

        private List<ReadUser> members;
        private LayoutInflater inflater;

        public MemberAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return members != null ? members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A null list yields a null item, and getView then draws a blank cell.
            return members == null ? null : members.get(position);
        }

        @Override
        public View getView(View convertView, ViewGroup parent, int position) {

            ViewHolder holder = null;

            // Cells are recycled: a new view is inflated and its children are cached in a
            // ViewHolder tag only on first use, and later binds reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.read_member_grid_item,
                        parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.avatarView = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.flagView = (ImageView) convertView.findViewById(R.id.user_flag);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ReadUser member = (ReadUser) getItem(position);
            // Every field is set on both branches so a recycled cell never keeps the previous
            // member's name, avatar or flag.
            if (member != null) {
                holder.nameView.setText(StringUtils.nullToEmpty(member.getName()));
                ImageDisplay.showAvatar(holder.avatarView, member.getAvatar());
                // The flag view is optional in the item layout, so it is touched only when it was
                // found.
                if (holder.flagView != null) {
                    boolean isRead = false;
                    String status = null;
                    if ("1007".equals(type)) {
                        status = member.getJoined();
                    } else {
                        status = member.getReaded();
                    }
                    // The same "1", "4" or "5" rule as the header count decides whether the flag
                    // shows, so the number of visible flags matches the counted total.
                    if (String.valueOf(1).equals(status)
                            || String.valueOf(4).equals(status)
                            || String.valueOf(5).equals(status)) {
                        isRead = true;
                    }
                    if (isRead) {
                        int res = R.drawable.ico_readed;
                        // Icon choice: "1020" and "1007" always use the sign-up icon. "1040" uses
                        // the join icon for "4", the no-join icon for "5", and keeps the read icon
                        // for "1". Any other type uses the read icon.
                        if ("1020".equals(type)
                                || "1007".equals(type)) {
                            res = R.drawable.ico_sign_up;
                        } else if ("1040".equals(type)) {
                            if (String.valueOf(4).equals(status)) {
                                res = R.drawable.ico_join;
                            } else if ((String.valueOf(5).equals(status))) {
                                res = R.drawable.ico_nojoin;
                            }
                        }
                        holder.flagView.setImageResource(res);
                        holder.flagView.setVisibility(View.VISIBLE);
                    } else {
                        holder.flagView.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.nameView.setText("");
                // A pending avatar load is cancelled first so it cannot land on this cell after
                // the default picture is set.
                ImageDisplay.cancelDisplay(holder.avatarView);
                holder.avatarView.setImageResource(R.drawable.ic_avatar_def_2);
                if (holder.flagView != null) {
                    holder.flagView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Only stores the reference; callers must notify the grid afterwards, as updateMembers
         * does.
         */
        public void setMembers(List<ReadUser> mems) {
            members = mems;
        }

        public final class ViewHolder {
            public ImageView avatarView;
            public TextView  nameView;
            public ImageView flagView;
        }
    }

    /**
     * @return 通知的查阅者标题
     */
    private String getTitleForType() {
        // Plain title per type, used as the page title and as the header when there are no
        // members; the unmatched case mirrors the fallback used in updateMembers.
        String title;
        if ("1020".equals(type)) {
            title = getString(R.string.enroll_person_title);
        } else if ("1007".equals(type)) {
            title = getString(R.string.question_person_title);
        }  else if ("1040".equals(type)) {
            title = getString(R.string.join_member_title);
        } else {
            title = getString(R.string.read_member_title);
        }
        return title;
    }
}
