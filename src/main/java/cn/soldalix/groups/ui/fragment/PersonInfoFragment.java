/*
 * Shows one group member's profile: a header card, a chat entry, up to three attachment
 * thumbnails, a guardian list for students and, when a group admin views someone else, a removal
 * menu. onCreate reads the contact and group from the arguments. onViewCreated binds the views and
 * starts the attachment loader. onActivityCreated registers a content observer, works out admin
 * rights, runs refreshInfo and then initialises the header. Later cache changes reach refreshInfo
 * through the observer, the shared Handler and handleMessage, while a removal goes from the
 * options dialog through GroupManager to onMessageReceived, which closes the screen on success.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.AttachmentLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.PersonSpace;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.ParentView;
import cn.soldalix.groups.ui.view.PersonCardHeaderView;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 查看联系人信息
 */
@SuppressWarnings("unused")
public final class PersonInfoFragment extends BaseFragment implements Handler.Callback, LoaderManager.LoaderCallbacks,
        View.OnClickListener, ParentView.OnMemberClickListener, OptionsDialog.OnItemSelectedListener {

    /**
     * Uses the looper of the thread that constructs the fragment; ContentChangeObserver callbacks
     * and its message 1 both pass through it into handleMessage.
     */
    private Handler handler = new Handler(this);

    /**
     * Id of the person shown, from the "contact_id" argument; it is compared with the current user
     * id to tell the user's own profile from someone else's.
     */
    private String contactId;

    private String groupNumber;
    private String title;
    /**
     * Group type copied from groupInfo by refreshInfo; it chooses the removal item's label and is
     * passed to the header and to PersonSpace.
     */
    private String role;

    /**
     * From the "from_person_space" argument; when true, tapping the attachment strip goes back
     * instead of opening PersonSpace, and the flag is passed on to guardian profiles.
     */
    private boolean fromPersonSpace;

    private TextView titleText;
    private PersonCardHeaderView headerView;
    private DataHelper.GroupStudent personInfo;
    private DataHelper.Group groupInfo;
    private View chatItem;
    private ContentChangeObserver observer;
    private ImageView mediaView1;
    private ImageView mediaView2;
    private ImageView mediaView3;
    /**
     * 主监护人和监护人布局
     */
    private ParentView parentView;

    /**
     * 更多按钮
     */
    private ImageButton moreButton;
    /**
     * 更多菜单
     */
    private OptionsDialog moreMenu;

    /**
     * Set in onActivityCreated when the current user's own membership row in this group has type
     * "1"; only then can the more button be created.
     */
    private boolean isAdmin = false;

    /**
     * Found in onViewCreated and handed to headerView before headerView.init.
     */
    protected DatePickerBase datePicker;
    public static PersonInfoFragment newInstance(Bundle bundle) {
        PersonInfoFragment fragment = new PersonInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.person_info, container, false);
    }

    /**
     * Re-reads the group row and the member row from the local cache and re-applies the titles and
     * visibility rules. It runs from onActivityCreated and again on each cache change, so every
     * branch sets its views explicitly. A missing group row closes the whole activity.
     */
    private void refreshInfo() {
        groupInfo = DataHelper.Group.queryByNumber(getActivity(), CacheContract.G.URI, groupNumber, UserInfo.getInstance().getUserId());
        if (groupInfo == null) {
            getActivity().finish();
        } else {
            role = groupInfo.getType();
            personInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber, contactId, UserInfo.getInstance().getUserId());
            // A missing member row hides the chat item, the header, the attachments and the more
            // button; the null checks cover views that were never created.
            if (personInfo == null) {
                if (chatItem != null) {
                    chatItem.setVisibility(View.GONE);
                }
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (mediasView != null) {
                    mediasView.setVisibility(View.GONE);
                }
                if (moreButton != null) {
                    moreButton.setVisibility(View.GONE);
                }
            } else {
                // Viewing yourself keeps the fixed title. For anyone else the title follows the
                // user type, and only type "4" shows and binds the guardian list, so parentView is
                // hidden first to clear any state left by an earlier refresh.
                if (StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId())) {
                    titleText.setText(R.string.person_info_my_title);
                } else {
                    // 人员类型。2：老师 3：家长 4：学生
                    String type = personInfo.getUserType();
                    parentView.setVisibility(View.GONE);
                    if ("1".equals(type)) {
                        titleText.setText(R.string.person_info_title);
                    } else if ("3".equals(type)) {
                        titleText.setText(R.string.parent_info_title);
                    } else if ("4".equals(type)) {
                        titleText.setText(R.string.student_info_title);
                        parentView.setVisibility(View.VISIBLE);
                        parentView.bindMembers(contactId, groupNumber, UserInfo.getInstance().getUserId(), this);
                    } else if ("2".equals(type)) {
                        titleText.setText(R.string.teacher_info_title);
                    }
                }

                // For member type "4", chat needs status "1" and a pId that differs from the
                // current user; for other types only the pId check applies. Example: type "4" with
                // status "0" hides chat whatever the pId is.
                if (chatItem != null) {
                    if ("4".equals(personInfo.getType())) {
                        if ("1".equals(personInfo.getStatus()) && !StringUtils.equalsNullSafe(personInfo.getPId(), UserInfo.getInstance().getUserId())) {
                            chatItem.setVisibility(View.VISIBLE);
                        } else {
                            chatItem.setVisibility(View.GONE);
                        }
                    } else {
                        if (!StringUtils.equalsNullSafe(personInfo.getPId(), UserInfo.getInstance().getUserId())) {
                            chatItem.setVisibility(View.VISIBLE);
                        } else {
                            chatItem.setVisibility(View.GONE);
                        }
                    }
                }
                // Shown for any type other than "4", whatever the pId; type "4" needs the same
                // status and pId condition as the chat item.
                if (headerView != null) {
                    if (!"4".equals(personInfo.getType()) || ("1".equals(personInfo.getStatus()) && !StringUtils.equalsNullSafe(personInfo.getPId(), UserInfo.getInstance().getUserId()))) {
                        headerView.setVisibility(View.VISIBLE);
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                }
                if (mediasView != null) {
                    mediasView.setVisibility(View.VISIBLE);
                }
                if (moreButton != null) {
                    moreButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        // 设置返回事件
        ViewUtil.showLeftBackButton(view, this);
        titleText = (TextView) view.findViewById(R.id.title_text);
        // The own-profile title is set here so that it appears before refreshInfo runs.
        if (StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId())) {
            titleText.setText(R.string.person_info_my_title);
        }

        headerView = (PersonCardHeaderView) view.findViewById(R.id.person_header_view);

        // Hidden by default and shown below only for other people; refreshInfo later applies the
        // full status rule.
        chatItem = view.findViewById(R.id.chat_item);
        chatItem.setOnClickListener(this);
        chatItem.setVisibility(View.GONE);

        mediasView = view.findViewById(R.id.medias_view);
        mediasView.setOnClickListener(this);
        mediaView1 = (ImageView) view.findViewById(R.id.media1);
        mediaView2 = (ImageView) view.findViewById(R.id.media2);
        mediaView3 = (ImageView) view.findViewById(R.id.media3);

        if (!StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId())) {
            chatItem.setVisibility(View.VISIBLE);
        }
        parentView = (ParentView) view.findViewById(R.id.parent_view);
        // Uses the same id that onDestroyView destroys; onCreateLoader builds the AttachmentLoader
        // from groupNumber, the user id and contactId.
        getLoaderManager().initLoader(MORE_ATTACHMENT_LOADER_ID, null, this);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered once per view; onDestroyView unregisters it and sets it back to null, so a
        // recreated view registers again.
        if (observer == null) {
            observer = new ContentChangeObserver(handler);
            getActivity().getContentResolver().registerContentObserver(CacheContract.Gr.URI, false, observer);
        }
        // Looks up the current user's own membership in this group. Without that row, refreshInfo
        // and header setup are skipped here, and only a later cache change brings refreshInfo.
        DataHelper.GroupStudent adminInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber,
                UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
        if (adminInfo != null) {
            String type = adminInfo.getType();
            if ("1".equals(type)) {
                isAdmin = true;
                if (!StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId())) {
                    int resId = R.drawable.ic_more;
                    // Created hidden; refreshInfo shows it once the member row is found.
                    moreButton = ViewUtil.showRightImageButton(getView(), resId, this);
                    moreButton.setVisibility(View.GONE);
                }
            }
            refreshInfo();
            // refreshInfo must come first, because it fills role, which headerView.init then
            // receives.
            headerView.setDatePicker(datePicker);
            headerView.init(contactId, UserInfo.getInstance().getUserId(), groupNumber, role, this, isAdmin);
        }
    }

    @Override
    public final void onDestroyView() {
        // Releases the header, stops observing and drops the loader, so that no callback touches
        // the destroyed views.
        super.onDestroyView();
        if (headerView != null) {
            headerView.release();
        }
        if (observer != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        getLoaderManager().destroyLoader(MORE_ATTACHMENT_LOADER_ID);
    }

    private View mediasView;
    private static final int MORE_ATTACHMENT_LOADER_ID = 2;

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        // Ignores loaderId and args, because this fragment registers only one loader.
        return new AttachmentLoader(getActivity(), groupNumber, UserInfo.getInstance().getUserId(), contactId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The count decides how many of the three image views are visible; a null or empty result
        // hides all three.
        ArrayList<DataHelper.Attachment> attachments = (ArrayList<DataHelper.Attachment>) data;
        if (attachments != null && !attachments.isEmpty()) {
            final int count = attachments.size();
            if (count == 1) {
                mediaView1.setVisibility(View.VISIBLE);
                mediaView2.setVisibility(View.GONE);
                mediaView3.setVisibility(View.GONE);
            } else if (count == 2) {
                mediaView1.setVisibility(View.VISIBLE);
                mediaView2.setVisibility(View.VISIBLE);
                mediaView3.setVisibility(View.GONE);
            } else {
                mediaView1.setVisibility(View.VISIBLE);
                mediaView2.setVisibility(View.VISIBLE);
                mediaView3.setVisibility(View.VISIBLE);
            }
            // The first two attachments go to the first two views and every later one goes to
            // mediaView3, so the last attachment is the final image displayed there. Example: with
            // five attachments, mediaView3 is given the third, fourth and fifth in turn.
            int index = 1;
            for (DataHelper.Attachment attachment : attachments) {
                ImageView imageView = null;
                if (index == 1) {
                    imageView = mediaView1;
                } else if (index == 2) {
                    imageView = mediaView2;
                } else
                    imageView = mediaView3;

                String localUri = attachment.getLUri();
                String remoteUri = attachment.getRUri();
                // Prefers a local file that exists, then the server URL built from the remote
                // path; when neither is available, an empty path is passed on.
                String filePath = "";
                if (!StringUtils.isBlank(localUri) && new File(localUri).exists()) {
                    filePath = localUri;
                } else if (!StringUtils.isBlank(remoteUri)) {
                    filePath = ServerUrls.getFileUrl(remoteUri);
                }
                ImageDisplay.displayPlain(imageView, filePath);
                index++;
            }
        } else {
            mediaView1.setVisibility(View.GONE);
            mediaView2.setVisibility(View.GONE);
            mediaView3.setVisibility(View.GONE);

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public final void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.chat_item) {
            // Passes the contact's name and avatar when the member row is loaded; otherwise the
            // chat opens with ids only.
            if (personInfo != null) {
                String selfInfo = personInfo.getName();
                String selfAvatar = personInfo.getAvatar();
                startActivity(Chat.newIntentWithDetails(getActivity(), contactId, "1", selfInfo, selfAvatar, groupNumber, null, false));
            } else {
                startActivity(Chat.newIntentWithDetails(getActivity(), contactId, "1", null, null, groupNumber, null, false));
            }
        } else if (id == R.id.medias_view) {
            // When the screen was opened from PersonSpace, going back avoids stacking another
            // PersonSpace. Otherwise the group row and the member row are both needed to fill the
            // intent.
            if (fromPersonSpace) {
                popOrFinish();
            } else if (groupNumber != null && groupInfo != null && personInfo != null) {
                startActivity(PersonSpace.newIntent(getActivity(), contactId, groupNumber, groupInfo.getGId(), groupInfo.getName(), personInfo.getName(), "", role));
            }
        } else if (id == R.id.title_right_img_btn && (moreMenu == null || !moreMenu.isShowing())) {
            int cancelResId = R.string.cancel;
            if (moreMenu == null) {
                moreMenu = new OptionsDialog(getActivity());
                moreMenu.setListener(this);
            } else {
                moreMenu.clear();
            }
            String itemTitle;
            // The removal label follows the group's role: "1" and "2" each get their own string,
            // and any other value gets the generic one.
            if ("1".equals(role)) {
                itemTitle = getString(R.string.remove_group);
            } else if ("2".equals(role)) {
                itemTitle = getString(R.string.remove_class);
            } else {
                itemTitle = getString(R.string.remove_title);
            }
            moreMenu.addItem(0, itemTitle);
            moreMenu.addItem(1, getString(cancelResId));
            moreMenu.show();
        }
    }

    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        // Code 0 removes this member; code 1 (cancel) and any other code do nothing.
        int id = item.getCode();
        switch (id) {
            case 0: {
                if (personInfo != null) {
                    String rId = personInfo.getRId();
                    if (rId != null) {
                        try {
                            initHandler();
                            int requestId;
                            // Removing yourself uses request type 260 and removing anyone else
                            // uses 268; onMessageReceived tells the replies apart by the same
                            // numbers.
                            if (StringUtils.isEqual(UserInfo.getInstance().getUserId(), contactId)) {
                                requestId = 260;
                            } else {
                                requestId = 268;
                            }
                            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
                            // rId is parsed as a long, so a non-numeric value throws before the
                            // request is sent and before the progress dialog appears; the catch
                            // below swallows it.
                            manager.removeRelations(new long[]{Long.parseLong(rId)}, groupNumber, requestId, new ResponseCallback(this));
                            showProgressDialog(getString(R.string.remove_loading), false);
                        } catch (Exception e) {
                            // 忽略无效的成员编号
                        }
                    }
                }
            }
            break;
            case 1:
            default:
                break;

        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Arguments must be present. A blank contact id leaves the screen at once.
        contactId = data.getString("contact_id");
        groupNumber = data.getString("group_number");
        title = data.getString("title");
        fromPersonSpace = data.getBoolean("from_person_space", false);
        if (StringUtils.isBlank(contactId)) {
            popOrFinish();
        }
    }


    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        // A response can arrive after the fragment is detached, and it is dropped then.
        if (!isAdded()) {
            return;
        }

        final int requestId = response.getHeader().getType();
        switch (requestId) {
            case 260:
            case 268: {
                GroupListResp resp = (GroupListResp) response.getData();
                // On success the screen closes with a null result, and removing another member
                // (268) also sends the DELETE_PERSON broadcast locally; on failure only the
                // progress dialog is dismissed and the error is shown.
                if (resp != null && resp.getCode() == 1) {
                    finishWithResult((Intent) null);
                    if (requestId == 268) {
                        Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.DELETE_PERSON");
                        GroupManager.sendLocalBroadcast(getActivity(), intent);
                    }
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
            }
            break;
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Message 1 comes from ContentChangeObserver. Returning false lets the Handler go on to
        // its own handleMessage.
        switch (msg.what) {
            case 1:
                refreshInfo();
                break;
        }
        return false;
    }

    @Override
    public final void onMemberClick(String memberId) {
        // Opens the guardian's profile in the same group and passes fromPersonSpace along.
        Intent intent = PersonInfo.newIntent(getActivity(), memberId, groupNumber, null, fromPersonSpace);
        startActivity(intent);
    }

    /**
     * Forwards changes on CacheContract.Gr.URI, without descendants, to the fragment's handler,
     * and only while the fragment is added.
     */
    private final class ContentChangeObserver extends ContentObserver {

        private Handler handler;

        public ContentChangeObserver(Handler h) {
            super(h);
            handler = h;
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (isAdded()) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
