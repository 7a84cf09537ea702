/*
 * Lets the user pick one evaluation category and send it as an encouragement message to group
 * members that arrive as JSON in the arguments. onViewCreated binds the views first.
 * onActivityCreated then turns the members into mention markup and notify ids, shows cached
 * categories and requests fresh ones. Responses arrive in onMessageReceived and refill the grid
 * through updateEvaluations. A grid tap records selectedEvaluation, and the OK button builds and
 * sends the message; its 1026 reply closes the screen. Leaving with anything selected first goes
 * through a confirm dialog, and that dialog's click listener also closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.membergrid.GridAdapter;
import cn.soldalix.groups.ui.view.membergrid.GridHost;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 鼓励选择
 */
public final class EncourageSelectFragment extends BaseFragment implements DialogInterface.OnClickListener,
        View.OnClickListener, AbsListView.OnScrollListener, BackHandleFragment, GridHost.GridListener {

    /**
     * Pending category query; onDestroyView cancels it when the views are torn down.
     */
    private RequestHandle request;

    /**
     * Confirm dialog for leaving with a selection. It is created on first need, reused after that,
     * and dismissed and dropped in onDestroyView.
     */
    private ConfirmDialog selectionDialog;

    /**
     * Kept so updateEvaluations can hide it while there are no categories to choose from.
     */
    private ImageButton okButton;

    private MemberGridExtGridView memberGrid;

    private TextView contentView;

    private EditText contentEdit;

    /**
     * Read from the arguments. The category cache key, the category query and the sent message's
     * group id all use groupNumber, not groupId.
     */
    private String groupId;
    private String groupName;
    private String groupNumber;

    /**
     * Copied unchanged into the sent message's type.
     */
    private String messageType;

    /**
     * Members parsed from the "text" argument. On send, every non-null member with a non-blank
     * user id becomes a praise target.
     */
    private List<GroupMember> selectedMembers;
    /**
     * Raw mention markup for the valid members. It is kept apart from the linkified text in
     * contentView because the markup is what gets sent.
     */
    private String contentText;
    /**
     * User ids of the members that made it into the markup, in argument order, used as the
     * message's notify list. It stays null when the "text" argument is blank.
     */
    private ArrayList<String> memberIds;

    /**
     * Created by the first updateEvaluations call and reused by later calls.
     */
    private EvaluationAdapter adapter;

    /**
     * Category the user last tapped. It is null until a tap, and the OK button refuses to send
     * while it is null.
     */
    private CategoryResponse.CategoryInfo selectedEvaluation;


    /**
     * Arguments must carry group_number, message_type and a JSON member list under "text";
     * onActivityCreated reads them.
     */
    public static EncourageSelectFragment newInstance(Bundle args) {
        EncourageSelectFragment f = new EncourageSelectFragment();
        f.setArguments(args);
        return f;
    }


    /**
     * Shows the OK button only for a non-empty list. The first call creates the adapter and
     * attaches it to the grid. Later calls swap the list into the same adapter and redraw the
     * grid, so the selected id survives. Both the cache read and the 1280 response feed through
     * here.
     */
    private synchronized void updateEvaluations(List<CategoryResponse.CategoryInfo> evaluations) {
        if (evaluations == null || evaluations.isEmpty()) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.VISIBLE);
        }
        if (adapter == null) {
            adapter = new EvaluationAdapter(getActivity(), UserInfo.getInstance().getUserId());
            adapter.setItemClickListener(this);
            adapter.setEvaluations(evaluations);
            memberGrid.setGridAdapter(adapter);
        } else {
            adapter.setEvaluations(evaluations);
            memberGrid.notifyDataChanged();
        }
    }

    /**
     * True whenever members were passed in, even before any category is tapped, or once a category
     * is chosen.
     */
    private boolean hasSelection() {
        return (selectedMembers != null && !selectedMembers.isEmpty())
                || selectedEvaluation != null;
    }

    /**
     * 处理返回事件
     *
     * @return 如果界面做了处理就返回ture, 否则返回false
     */
    @Override
    public boolean handleBackPressed() {
        // Consumes back only when there is a selection to lose, showing the shared confirm dialog
        // instead. Otherwise it returns false so the host handles back normally. The isShowing
        // check keeps repeated presses from calling show again.
        boolean handled = false;
        if (hasSelection()) {
            if (selectionDialog == null) {
                selectionDialog = ViewUtil.createConfirmCancelDialog(getActivity(), this);
            }
            if (!selectionDialog.isShowing()) {
                selectionDialog.show();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.select_evaluations, container, false);
    }

    /**
     * 成员项点击
     */
    @Override
    public boolean onGridItemClick(GridHost grid, int position, int headCount, View v, Object info) {
        // Only category rows count as selections. The choice is stored even when its id is null,
        // but the check mark moves only for a non-null id. For example, id 12 becomes "12", which
        // the adapter compares against String.valueOf of each row's id.
        if (info instanceof CategoryResponse.CategoryInfo) {
            selectedEvaluation = (CategoryResponse.CategoryInfo) info;

            Long categoryId = selectedEvaluation.getId();
            if (categoryId != null) {
                String id = String.valueOf(categoryId);
                adapter.setSelectedId(id);
                memberGrid.notifyDataChanged();
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        // Handling is skipped once the fragment is detached, since both branches need getActivity.
        if (isAdded()) {
            switch (response.getHeader().getType()) {
                // Reply to the send started by the OK button. A missing body or a code other than
                // 1 shows an error, and the screen closes either way.
                case 1026:
                    MessageResp resp = (MessageResp) response.getData();
                    if (resp == null || resp.getCode() != 1) {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }
                    popOrFinish();
                    break;

                // Category list for this group. On code 1, a non-empty list replaces what the
                // cache showed, while an empty one leaves the grid as it is. Any other outcome
                // shows an error.
                case 1280:
                    CategoryResponse categoryResponse = (CategoryResponse) response.getData();
                    if (categoryResponse != null && categoryResponse.getCode() == 1) {
                        List<CategoryResponse.CategoryInfo> evaluations = categoryResponse.getCategorys();
                        if (evaluations != null && !evaluations.isEmpty()) {
                            updateEvaluations(evaluations);
                        }
                    } else {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Runs after onViewCreated, so contentView and the grid already exist here. A blank "text"
     * argument stops everything after this point: no members, no categories and no request. JSON
     * that parses to null or to an empty list finishes the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupName = bundle.getString("group_name");
        groupNumber = bundle.getString("group_number");

        messageType = bundle.getString("message_type");
        String text = bundle.getString("text");
        if (!StringUtils.isBlank(text)) {

            selectedMembers = GsonProvider.getGson().fromJson(text, new EncourageListTypeToken(this).getType());
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                StringBuilder content = new StringBuilder();

                // A member without both a non-blank id and a name is left out of the mention text
                // and the notify list alike. For example, valid members with ids "7" and "9" give
                // two markup segments in that order and memberIds ["7", "9"].
                memberIds = new ArrayList<String>();
                for (GroupMember member : selectedMembers) {
                    if (member != null) {
                        String userId = member.getUserId();
                        String userName = member.getName();

                        if (!StringUtils.isBlank(userId) && !StringUtils.isBlank(userName)) {
                            content.append(MentionUtils.buildMarkup(userName, userId, true));
                            memberIds.add(userId);
                        }
                    }
                }

                contentText = content.toString();
                contentView.setText(MentionUtils.linkifyMentions(getActivity(), content.toString()));

                // Category type "4" scoped to this user and group number; the cache read below and
                // the query use the same user, type and group.
                final String categoryKey = CategoryRequests.buildCategoryKeyWithGroup(UserInfo.getInstance().getUserId(),
                        "4", groupNumber);

                final CategoryResponse categoryResponse = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), categoryKey,
                        CategoryResponse.class);
                // The cached ts is forwarded only when the cache also holds a non-empty list, so a
                // missing or empty cache queries with ts 0. A cached null or empty list still goes
                // to updateEvaluations, which hides the OK button.
                long ts = 0;
                if (categoryResponse != null) {
                    List<CategoryResponse.CategoryInfo> evaluations = categoryResponse.getCategorys();
                    if (categoryResponse.getTs() != null && evaluations != null && !evaluations.isEmpty()) {
                        ts = categoryResponse.getTs();
                    }
                    updateEvaluations(evaluations);
                }

                initHandler();
                // Built on the application context. The returned handle is kept so onDestroyView
                // can cancel it.
                CategoryRequests request = new CategoryRequests(getActivity().getApplicationContext());
                this.request = request.queryCategoriesByGroup(UserInfo.getInstance().getUserId(), ts,
                        "4", groupNumber, new ResponseCallback(this));
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Any button of selectionDialog that reports here closes the screen, since which is not
     * checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == selectionDialog) {
            popOrFinish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Title back button: shows the same dialog as handleBackPressed, but with nothing selected
        // it forwards to the activity's back handling.
        if (id == R.id.title_left_img_btn) {
            if (hasSelection()) {
                if (selectionDialog == null) {
                    selectionDialog = ViewUtil.createConfirmCancelDialog(getActivity(), this);
                }
                if (!selectionDialog.isShowing()) {
                    selectionDialog.show();
                }
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_img_btn) {
            // OK button: sending requires a chosen category, and passed members alone are not
            // enough.
            if (selectedEvaluation == null) {
                showShortToast(R.string.please_select_encourage_tip);
                return;
            }

            MessageInfo message = new MessageInfo();
            Utility.fillSenderInfo(message);
            message.setType(messageType);
            message.setGroupId(groupNumber);

            String msge = contentEdit.getText().toString();

            // Notify is set only when at least one member produced markup.
            if (!memberIds.isEmpty()) {
                message.setNotify(memberIds);
            }

            // Typed text goes on its own line after the mentions; blank input sends the mentions
            // alone.
            if (!StringUtils.isBlank(msge)) {
                contentText = contentText + "\n" + msge;
            }
            message.setContent(contentText);
            // Only the chosen category's id, name and logo are copied and serialized as the
            // message's extension type.
            CategoryResponse.CategoryInfo categoryInfo = new CategoryResponse.CategoryInfo();
            categoryInfo.setId(selectedEvaluation.getId());
            categoryInfo.setName(selectedEvaluation.getName());
            categoryInfo.setLogo(selectedEvaluation.getLogo());
            message.setExtensionType(categoryInfo.toJson());
            List<MessagePraise> madList = new ArrayList<MessagePraise>();
            // Every passed member with a user id gets a praise entry with status "1", including those
            // left out of the mentions. User ids must parse as long, or parseLong throws.
            for (GroupMember member : selectedMembers) {
                if (member == null || StringUtils.isBlank(member.getUserId())) {
                    continue;
                }
                MessagePraise p = new MessagePraise();
                p.setUserId(Long.parseLong(member.getUserId()));
                p.setName(member.getName());
                p.setStatus("1");
                p.setAvatar(member.getAvatar());
                madList.add(p);
            }
            message.setToUsers(madList);
            // Each send gets a freshly generated local id.
            message.setRefId(MessageManager.generateId());

            // The reply comes back to onMessageReceived as type 1026, which closes the screen.
            MessageManager.getInstance(getActivity().getApplicationContext()).requestAddMessage(message,
                    UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending query and dismisses the dialog together with the views. Clearing the
        // dialog field lets a later back press build a new dialog.
        super.onDestroyView();
        if (request != null) {
            RequestHandle r = request;
            request = null;
            r.cancel();
        }
        if (selectionDialog != null) {
            if (selectionDialog.isShowing()) {
                selectionDialog.dismiss();
            }
            selectionDialog = null;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Starting a finger scroll on the grid hides the keyboard opened for contentEdit.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            KeyboardUtils.hideSoftInput(contentEdit.getContext(), contentEdit.getWindowToken());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.setTitle(this, getString(R.string.select_encourage_title));
        ViewUtil.showLeftBackButton(view, this);
        // The OK button's handle is kept so updateEvaluations can toggle its visibility.
        okButton = ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        memberGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        memberGrid.setOnScrollListener(this);

        contentView = (TextView) view.findViewById(R.id.text);
        // Grid taps reach onGridItemClick through this listener.
        memberGrid.setGridListener(this);

        contentEdit = (EditText) view.findViewById(R.id.edit);
        contentEdit.setHint(getString(R.string.please_input_encourage_content_tip));

    }


    /**
     * Grid adapter over the category list with at most one checked row, identified by selectedId.
     * A null list counts as empty.
     */
    public static final class EvaluationAdapter extends GridAdapter {

        private List<CategoryResponse.CategoryInfo> evaluations;
        private View.OnClickListener itemClickListener;
        private LayoutInflater inflater;
        private String userId;
        private String selectedId;

        public EvaluationAdapter(Context context, String userId) {
            inflater = LayoutInflater.from(context);
            this.userId = userId;
        }

        private CategoryResponse.CategoryInfo getEvaluation(int position) {
            return evaluations.get(position);
        }


        @Override
        public int getCount() {
            return evaluations != null ? evaluations.size() : 0;
        }

        /**
         * A freshly inflated row gets its fixed images once and stores a ViewHolder in its tag.
         * Recycled rows reuse that holder, and only the name, logo and check mark are rebound per
         * position. A null entry renders as a blank row with no check.
         */
        @Override
        public View getView(View convertView, ViewGroup parent, int position) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.encourage_item, parent, false);
                holder = new ViewHolder();
                v.setTag(holder);

                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.nameView = (TextView) v.findViewById(R.id.name);
                holder.checkView = (ImageView) v.findViewById(R.id.check);
                holder.icon.setImageResource(R.drawable.ic_evaluation);
                holder.checkView.setImageResource(R.drawable.ic_evaluation_checked);
                holder.iconEncourage = (ImageView) v.findViewById(R.id.icon_encourage);
                holder.iconEncourage.setImageResource(R.drawable.ic_evaluation_def);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            CategoryResponse.CategoryInfo evaluation = getEvaluation(position);
            if (evaluation != null) {
                String name = evaluation.getName();
                String logo = evaluation.getLogo();
                String categoryName = StringUtils.nullToEmpty(name);

                holder.nameView.setText(categoryName);

                ImageDisplay.showEvaluation(holder.iconEncourage, logo);

                // The check is shown only when both ids exist and selectedId equals the row's id
                // converted to a string.
                if (selectedId == null || evaluation.getId() == null || !selectedId.equals(String.valueOf(evaluation.getId()))) {
                    holder.checkView.setVisibility(View.GONE);
                } else {
                    holder.checkView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.nameView.setText("");
                ImageDisplay.showEvaluation(holder.iconEncourage, "");
                holder.checkView.setVisibility(View.GONE);
            }

            return v;

        }

        @Override
        public Object getItem(int position) {
            return getEvaluation(position);
        }

        public void setItemClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

        /**
         * Keeps the given list itself, so the grid must be notified after a swap, as
         * updateEvaluations does.
         */
        public void setEvaluations(List<CategoryResponse.CategoryInfo> evaluations) {
            this.evaluations = evaluations;
        }

        private final class ViewHolder {
            ImageView icon;
            ImageView iconEncourage;
            TextView nameView;
            ImageView checkView;

        }
    }
}
