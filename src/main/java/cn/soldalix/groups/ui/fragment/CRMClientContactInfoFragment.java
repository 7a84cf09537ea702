/*
 * Shows a form of a CRM client contact's name, job, mobile, email and avatar, used either to
 * create a contact or to view and edit one passed in as JSON. onCreate picks the mode from the
 * arguments, onViewCreated wires the rows, and onActivityCreated styles and fills them depending
 * on the mode and on isBound. Row taps start editor activities with request codes 1 to 4, and an
 * avatar change runs pick (6) or capture (5), then crop (7), then upload. Server replies from
 * CrmManager and TransferManager reach onMessageReceived through ResponseCallback, and fields such
 * as jobId, mailId, pendingIntent and avatarUrl carry state between these steps.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.android.framework.util.SystemIntents;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.ClientListResponse;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CRMEditClientContactInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.FileUtils;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 创建或编辑CRM客户联系人信息
 */
public final class CRMClientContactInfoFragment extends BaseFragment implements View.OnClickListener,
        OptionsDialog.OnItemSelectedListener, View.OnLongClickListener {

    /**
     * Arguments are read in onCreate: "group_number", "relation_id" and, in edit mode,
     * "json_string" with the contact; a blank or missing relation id means create mode.
     */
    public static CRMClientContactInfoFragment newInstance(Bundle arg) {
        CRMClientContactInfoFragment f = new CRMClientContactInfoFragment();
        f.setArguments(arg);
        return f;
    }

    /**
     * Remove/cancel menu opened from the right title button in edit mode; its two items are added
     * again each time it is shown.
     */
    private OptionsDialog titleMenu;
    private TextView nameView;
    private TextView jobView;
    private TextView mobileView;
    private TextView emailView;
    private ImageView avatarView;
    /**
     * Capture/choose menu for the avatar; code 2 captures and code 1 picks, as handled in
     * onItemSelected.
     */
    private OptionsDialog avatarMenu;
    /**
     * Intent last started for pick, capture or crop; FileUtils.getPathFromResult reads it together
     * with the result to locate the image, so it has to stay set until the matching
     * onActivityResult call.
     */
    private Intent pendingIntent;

    private String groupNumber;
    private String relationId;
    /**
     * True when a non-blank relation id was passed; it decides which editor activity opens and
     * whether the title button submits a new contact or offers removal.
     */
    private boolean editMode;
    /**
     * Only computed in edit mode; when false the rows are shown read only and the mobile row
     * offers call, SMS and copy instead of an editor.
     */
    private boolean isBound;

    private GroupMember contactInfo;
    /**
     * Server ids of metadata entries; they are passed to the field editor as strings, or as null
     * when no entry is known. jobId and mailId are filled from the contact's metadata and from
     * editor results.
     */
    private Long jobId;
    private Long mobileId;
    private Long mailId;
    /**
     * File id from the avatar upload reply; in create mode it is sent as the new member's avatar.
     */
    private String avatarUrl;
    private OptionsDialog phoneMenu;
    /**
     * Root view of the mobile row; its clickability follows whether a number is shown while
     * editing read only.
     */
    private View mobileItemView;

    /**
     * The call/SMS/copy menu is built once and reused; codes 1 to 3 are handled in the phoneMenu
     * branch of onItemSelected, and onDestroyView drops it so a new view builds a fresh dialog.
     */
    private void showPhoneOptions() {
        if (phoneMenu == null) {
            phoneMenu = new OptionsDialog(getActivity());
            phoneMenu.setListener(this);
            phoneMenu.addItem(1, getString(R.string.number_option_call));
            phoneMenu.addItem(2, getString(R.string.number_option_sms));
            phoneMenu.addItem(3, getString(R.string.number_option_copy));
        }
        phoneMenu.show();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.crm_client_contact_info, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both mode flags keep their defaults, so the fragment behaves as create
        // mode with a null group number.
        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            relationId = args.getString("relation_id");
            // Example: relation id "" or null gives create mode, any non-blank value gives edit
            // mode.
            editMode = !StringUtils.isBlank(relationId);
            if (editMode) {
                String json = args.getString("json_string");
                if (!StringUtils.isBlank(json)) {
                    contactInfo = GroupMember.fromJson(json);
                }
                // Edit mode cannot show anything without a parsed contact, so the fragment closes
                // itself when the JSON is blank or fails to parse.
                if (contactInfo == null) {
                    popOrFinish();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses and drops every dialog, since each was built with the activity of the view now
        // being destroyed.
        super.onDestroyView();
        if (titleMenu != null) {
            titleMenu.dismiss();
            titleMenu = null;
        }
        if (avatarMenu != null) {
            avatarMenu.dismiss();
            avatarMenu = null;
        }
        if (phoneMenu != null) {
            phoneMenu.dismiss();
            phoneMenu = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press offers phone actions only when the mobile row shows text; returning false
        // otherwise leaves the press unconsumed.
        if (mobileView.length() > 0) {
            showPhoneOptions();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);

        // Each row is the same layout with key and value TextViews; the label is set here and the
        // value view kept for later reads and writes.
        View item = view.findViewById(R.id.name);
        TextView key = (TextView) item.findViewById(R.id.key);
        key.setText(R.string.crm_client_contact_info_name);
        nameView = (TextView) item.findViewById(R.id.value);

        item = view.findViewById(R.id.job);
        key = (TextView) item.findViewById(R.id.key);
        key.setText(R.string.crm_client_contact_info_job);
        jobView = (TextView) item.findViewById(R.id.value);

        item = view.findViewById(R.id.mobile_num);
        key = (TextView) item.findViewById(R.id.key);
        key.setText(R.string.crm_client_contact_info_mobile_num);
        mobileView = (TextView) item.findViewById(R.id.value);

        item = view.findViewById(R.id.email);
        key = (TextView) item.findViewById(R.id.key);
        key.setText(R.string.crm_client_contact_info_email);
        emailView = (TextView) item.findViewById(R.id.value);
        ViewUtil.setBackgroundWithPadding(item, R.drawable.bg_pref_item_divider_none);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);

        if (editMode) {
            ViewUtil.setTitle(this, R.string.crm_client_contact_info_title);
        } else {
            ViewUtil.setTitle(this, R.string.crm_client_contact_info_add_title);
            // Create mode starts with the default avatar; edit mode loads the contact's avatar in
            // onActivityCreated.
            avatarView.setImageResource(R.drawable.ic_avatar_def_2);
        }

        // The mobile row gets both listeners in every mode; onClick and onLongClick decide by mode
        // what a press does.
        mobileItemView = view.findViewById(R.id.mobile_num);
        mobileItemView.setOnClickListener(this);
        mobileItemView.setOnLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bound check runs only in edit mode and compares the queried type with "1"; any other
        // value, including null, leaves isBound false.
        if (editMode) {
            isBound = "1".equals(DataHelper.GroupStudent.
                    queryLatestType(getActivity(), groupNumber, UserInfo.getInstance().getUserId(),
                            UserInfo.getInstance().getUserId()));
        }
        View view = getView();
        if (view != null) {
            if (editMode) {
                // Read-only layout: arrows are hidden and value margins widened to take the
                // arrow's place; no row click listeners are bound, so only the mobile row wired in
                // onViewCreated reacts.
                if (!isBound) {
                    View item = view.findViewById(R.id.avatar_item);
                    item.findViewById(R.id.arrow).setVisibility(View.GONE);
                    View value = view.findViewById(R.id.avatar);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) value.getLayoutParams();
                    lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_value_margin_right);
                    item = view.findViewById(R.id.name);
                    styleValueItem(item);
                    item = view.findViewById(R.id.job);
                    styleValueItem(item);
                    item = view.findViewById(R.id.mobile_num);
                    styleValueItem(item);
                    item = view.findViewById(R.id.email);
                    styleValueItem(item);
                } else {
                    // A bound user gets the more button, which opens titleMenu in onClick, and
                    // rows that open field editors.
                    ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);
                    bindItemClicks(view);
                }
            } else {
                // Create mode binds the rows and shows the ok button, which submits the new
                // contact in onClick.
                bindItemClicks(view);
                ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
            }
        }
        // contactInfo is only set in edit mode, so a new contact starts with empty fields.
        if (contactInfo != null) {
            nameView.setText(StringUtils.nullToEmpty(contactInfo.getName()));
            mobileView.setText(StringUtils.nullToEmpty(contactInfo.getMobile()));
            if (editMode) {
                // In read-only mode the mobile row only responds when a number is present,
                // matching the check in onLongClick.
                if (!isBound)
                    mobileItemView.setClickable(mobileView.length() > 0);
            }
            ImageDisplay.showAvatar(avatarView, contactInfo.getAvatar());
            List<MetaData> metaDatas = contactInfo.getMetaDatas();
            if (metaDatas != null && !metaDatas.isEmpty()) {
                // Only job and mail entries are read; for a repeated type the last entry sets both
                // the id and the text. The mobile number comes from getMobile, not from metadata.
                for (MetaData metaData : metaDatas) {
                    String type = metaData.getMetaType();
                    if ("m_job".equals(type)) {
                        jobId = metaData.getId();
                        jobView.setText(StringUtils.nullToEmpty(metaData.getObj()));
                    } else if ("m_mail".equals(type)) {
                        mailId = metaData.getId();
                        emailView.setText(StringUtils.nullToEmpty(metaData.getObj()));
                    }
                }
            }
        }
    }

    /**
     * The mobile row is not bound here because onViewCreated already gives it both listeners.
     */
    private void bindItemClicks(View view) {
        view.findViewById(R.id.avatar_item).setOnClickListener(this);
        view.findViewById(R.id.name).setOnClickListener(this);
        view.findViewById(R.id.job).setOnClickListener(this);
        view.findViewById(R.id.email).setOnClickListener(this);
    }

    /**
     * Hides the row's arrow and widens the value's right margin to the same dimension used for the
     * avatar in onActivityCreated.
     */
    private void styleValueItem(View view) {
        view.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView value = (TextView) view.findViewById(R.id.value);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) value.getLayoutParams();
        lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_value_margin_right);
    }

    /**
     * Dispatches on the clicked view's id; each editor result comes back to onActivityResult under
     * the request code given here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.name) {
            String hint = getString(R.string.hint_input_what, getString(R.string.crm_client_contact_info_name));

            Intent intent;
            // Create mode uses the plain text editor, which only returns text; edit mode uses
            // CRMEditClientContactInfoField with group, relation, metadata id and a field index (0
            // name, 1 job, 2 mobile, 3 email).
            if (!editMode) {
                intent = EditSingleText.createIntent(getActivity());
            } else {
                intent = CRMEditClientContactInfoField.newIntent(getActivity(), groupNumber,
                        relationId, null, 0);
            }
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_contact_info_name), nameView.getText().toString(),
                    hint, 0, hint, 1, false, 16);
            // Request code 1 routes the returned text to the name case of onActivityResult.
            startActivityForResult(intent, 1);

        } else if (id == R.id.job) {
            Intent intent;
            if (!editMode) {
                intent = EditSingleText.createIntent(getActivity());
            } else {
                intent = CRMEditClientContactInfoField.newIntent(getActivity(), groupNumber, relationId,
                        jobId != null ? String.valueOf(jobId) : null,
                        1);
            }
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_contact_info_job), jobView.getText().toString(),
                    getString(R.string.hint_input_what, getString(R.string.crm_client_contact_info_job)),
                    0, null, 1, false, 16);
            // Request code 2 brings the job result back, where updateExtras may replace jobId.
            startActivityForResult(intent, 2);
        } else if (id == R.id.mobile_num) {
            // Editing read only, a tap offers phone actions; otherwise the mobile editor opens
            // with request code 3.
            if (editMode) {
                if (!isBound) {
                    showPhoneOptions();
                } else {
                    Intent intent;
                    if (!editMode) {
                        intent = EditSingleText.createIntent(getActivity());
                    } else {
                        intent = CRMEditClientContactInfoField.newIntent(getActivity(), groupNumber, relationId,
                                mobileId != null ? String.valueOf(mobileId) : null,
                                2);
                    }
                    EditSingleText.putTextExtras(intent, getString(R.string.crm_client_contact_info_mobile_num),
                            mobileView.getText().toString(),
                            getString(R.string.hint_input_what, getString(R.string.crm_client_contact_info_mobile_num)),
                            0, null, 1, false, 32);
                    startActivityForResult(intent, 3);
                }
            } else {
                Intent intent;
                if (!editMode) {
                    intent = EditSingleText.createIntent(getActivity());
                } else {
                    intent = CRMEditClientContactInfoField.newIntent(getActivity(), groupNumber, relationId,
                            mobileId != null ? String.valueOf(mobileId) : null,
                            2);
                }
                EditSingleText.putTextExtras(intent, getString(R.string.crm_client_contact_info_mobile_num),
                        mobileView.getText().toString(),
                        getString(R.string.hint_input_what, getString(R.string.crm_client_contact_info_mobile_num)),
                        0, null, 1, false, 32);
                startActivityForResult(intent, 3);
            }
        } else if (id == R.id.email) {
            Intent intent;
            if (!editMode) {
                intent = EditSingleText.createIntent(getActivity());
            } else {
                intent = CRMEditClientContactInfoField.newIntent(getActivity(),
                        groupNumber, relationId, mailId != null ? String.valueOf(mailId) : null,
                        3);
            }
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_contact_info_email), emailView.getText().toString(),
                    getString(R.string.hint_input_what, getString(R.string.crm_client_contact_info_email)),
                    0, null, 1, false, 32);
            // Request code 4 brings the email result back, where updateExtras may replace mailId.
            startActivityForResult(intent, 4);
        } else if (id == R.id.title_right_img_btn) {
            // The early return stops a second tap from stacking another menu while one is already
            // showing.
            if (editMode) {
                if (titleMenu != null && titleMenu.isShowing()) {
                    return;
                }

                if (titleMenu == null) {
                    titleMenu = new OptionsDialog(getActivity());
                    titleMenu.setListener(this);
                } else {
                    titleMenu.recycleItems();
                }

                titleMenu.addItem(0, getString(R.string.remove_title));
                titleMenu.addItem(1, getString(R.string.cancel));
                titleMenu.show();
            } else {
                // Create-mode submit: a name is required, and the other fields are sent only when
                // non-blank.
                String name = nameView.getText().toString();
                if (name.length() > 0) {
                    GroupMember member = new GroupMember();
                    member.setName(name);
                    member.setAvatar(avatarUrl);
                    member.setGroupId(groupNumber);
                    member.setUserType("5");

                    // metaDatas stays null when mobile, email and job are all blank. Example: only
                    // job "Sales" filled gives a single m_job entry; with all three filled the
                    // order is mobile, mail, job.
                    List<MetaData> metaDatas = null;
                    String mobile = mobileView.getText().toString();
                    if (!StringUtils.isBlank(mobile)) {
                        metaDatas = new ArrayList<>();
                        MetaData metaData = new MetaData();
                        metaData.setMetaType("m_mobile");
                        metaData.setObj(mobile);
                        metaDatas.add(metaData);
                    }

                    String mail = emailView.getText().toString();
                    if (!StringUtils.isBlank(mail)) {
                        if (metaDatas == null) {
                            metaDatas = new ArrayList<>();
                        }
                        MetaData metaData = new MetaData();
                        metaData.setMetaType("m_mail");
                        metaData.setObj(mail);
                        metaDatas.add(metaData);
                    }

                    String job = jobView.getText().toString();
                    if (!StringUtils.isBlank(job)) {
                        if (metaDatas == null) {
                            metaDatas = new ArrayList<>();
                        }
                        MetaData metaData = new MetaData();
                        metaData.setMetaType("m_job");
                        metaData.setObj(job);
                        metaDatas.add(metaData);
                    }
                    member.setMetaDatas(metaDatas);

                    List<GroupMember> list = new ArrayList<>();
                    list.add(member);

                    // initHandler is called before each request made with ResponseCallback(this),
                    // here and in the delete and upload paths.
                    initHandler();
                    showProgressDialog(getString(R.string.submitting_data), false);
                    CrmManager manager = new CrmManager(getActivity().getApplicationContext());
                    // The reply arrives in the 4100 case of onMessageReceived, where create mode
                    // finishes with a result.
                    manager.addClientMembers(list, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                } else {
                    showShortToast(R.string.crm_client_contact_info_err_empty_name);
                }
            }
        } else if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.avatar_item) {
            Context ctx = getActivity();
            // Nothing opens when checkSdCard fails; the same check is repeated before each menu
            // action.
            if (Utility.checkSdCard(getActivity())) {
                if (avatarMenu == null) {
                    avatarMenu = new OptionsDialog(ctx);
                    avatarMenu.setListener(this);
                    avatarMenu.setTitle(ctx.getString(R.string.card_message_list_change_cover));
                    avatarMenu.addItem(2, ctx.getString(R.string.capture_image));
                    avatarMenu.addItem(1, ctx.getString(R.string.choose_image));
                }

                if (!avatarMenu.isShowing()) {
                    avatarMenu.show();
                }
            }
        }
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        // Selections are told apart by dialog identity, since two menus use codes 1 and 2.
        if (dialog == avatarMenu) {
            switch (item.getCode()) {
                // choose an image from the gallery
                case 1:
                    if (Utility.checkSdCard(getActivity())) {
                        pendingIntent = ImageIntents.createPickImageIntent();
                        try {
                            // Request code 6 is the pick result, handled with capture in
                            // onActivityResult before cropping.
                            startActivityForResult(pendingIntent, 6);
                        } catch (Exception e) {
                            Logger.error("CRMClientContactInfoFragment", "chooseImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                // take a photo with the camera
                case 2:
                    if (Utility.checkSdCard(getActivity())) {
                        // The capture target comes from ImageIntents; pendingIntent is kept so the
                        // result path can be resolved later.
                        File imagePath = ImageIntents.getCaptureFile();
                        pendingIntent = ImageIntents.createCaptureIntent(imagePath.getPath());
                        try {
                            startActivityForResult(pendingIntent, 5);
                        } catch (Exception e) {
                            Logger.error("CRMClientContactInfoFragment", "captureImage error", e);
                            showShortToast(R.string.action_failed);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (dialog == titleMenu) {
            switch (item.getCode()) {
                // Deletion sends a member with only the id and status "d" through the same
                // addClientMembers call; onMessageReceived checks that status to broadcast a
                // change and close.
                case 0: {
                    List<GroupMember> list = new ArrayList<>(1);
                    GroupMember member = new GroupMember();
                    member.setId(contactInfo.getId());
                    member.setStatus("d");
                    list.add(member);

                    initHandler();
                    showProgressDialog(getString(R.string.submitting_data), false);
                    CrmManager manager = new CrmManager(getActivity().getApplicationContext());
                    manager.addClientMembers(list, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                    break;
                }
                default:
                    break;
            }
        } else if (dialog == phoneMenu) {
            // Each action uses the mobile row's current text, which onLongClick and the read-only
            // clickability keep non-empty.
            switch (item.getCode()) {
                case 1:
                    SystemIntents.dialNumber(getActivity(), mobileView.getText().toString());
                    break;
                case 2:
                    SystemIntents.sendSms(getActivity(), mobileView.getText().toString(), null);
                    break;
                case 3:
                    Utility.copyToClipboard(getActivity(), mobileView.getText().toString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results of any request go to the superclass only, leaving the fields
        // untouched.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 2: {
                // data is only read after RESULT_OK; a missing "text" extra sets an empty job
                // view.
                String result = data.getStringExtra("text");
                jobView.setText(result);

                // The email result below goes the same way; see updateExtras.
                jobId = updateExtras(data, result, "m_job", jobId);
                break;
            }
            // The name row gets an empty string for a null result, while contactInfo receives the
            // raw result.
            case 1: {
                String result = data.getStringExtra("text");
                nameView.setText(StringUtils.nullToEmpty(result));

                if (contactInfo != null) {
                    contactInfo.setName(result);
                }
                break;
            }
            case 3: {
                String result = data.getStringExtra("text");
                mobileView.setText(result);

                // Recomputes the mobile row's clickability in read-only mode so an emptied number
                // stops offering phone actions.
                if (editMode) {
                    if (!isBound)
                        mobileItemView.setClickable(mobileView.length() > 0);
                }

                if (contactInfo != null) {
                    contactInfo.setMobile(result);
                }
                break;
            }
            case 4: {
                String result = data.getStringExtra("text");
                emailView.setText(result);

                mailId = updateExtras(data, result, "m_mail", mailId);
                break;
            }
            // Capture (5) and pick (6) both go to a 1:1 crop of 640 by 640; a captured image is
            // cropped into its own file, and a picked image into the capture file instead of
            // itself.
            case 5:
            case 6: {
                String path = FileUtils.getPathFromResult(getActivity(), pendingIntent, data);
                if (!StringUtils.isBlank(path) && new File(path).exists()) {
                    File f = new File(path);
                    pendingIntent = ImageIntents.createCropIntent(getActivity(), Uri.fromFile(f), 1, 1, 640, 640, requestCode == 5 ? f : ImageIntents.getCaptureFile());
                    try {
                        // Request code 7 returns the cropped file to the next case.
                        startActivityForResult(pendingIntent, 7);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("CRMClientContactInfoFragment", "onActivityResult error", e);
                        showShortToast(R.string.action_failed);
                    }
                } else {
                    // A blank or nonexistent path ends the flow here with a toast; no crop is
                    // started.
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            case 7: {
                // The cropped file is uploaded; the progress dialog shown here is dismissed in
                // onMessageReceived once the 768 reply has been handled.
                String path = FileUtils.getPathFromResult(getActivity(), pendingIntent, data);
                if (!StringUtils.isBlank(path) && new File(path).exists()) {
                    initHandler();
                    TransferManager.getInstance(getActivity());
                    TransferManager.upload(path, null, null, null, new ResponseCallback(this));
                    showProgressDialog(getString(R.string.uploading_avatar), false);
                } else {
                    showShortToast(R.string.action_failed);
                }
                break;
            }
            // Request codes not started here go to the superclass.
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * With a "json_string" extra, the returned MetaData is appended to the contact's metadata and
     * its id is returned as the field's id, so the next edit refers to it. Without that extra but
     * with a known id, every entry of the kind takes the new value in place. Nothing changes while
     * contactInfo is null, as in create mode.
     */
    private Long updateExtras(Intent data, String newValue, String kind, Long jobId) {
        // The jobId parameter holds whichever id the caller passes (jobId or mailId), and the
        // caller stores the returned value back into that field.
        if (data.hasExtra("json_string") && contactInfo != null) {
            MetaData jobData = MetaData.parse(data.getStringExtra("json_string"));
            if (jobData != null) {
                jobId = jobData.getId();
                List<MetaData> metaDatas = contactInfo.getMetaDatas();
                // The existing entries are copied into a new list, then the returned entry is
                // appended and the list set on contactInfo.
                List<MetaData> newMetaDatas = new ArrayList<>();
                if (metaDatas != null && !metaDatas.isEmpty()) {
                    newMetaDatas.addAll(metaDatas);
                }
                newMetaDatas.add(jobData);
                contactInfo.setMetaDatas(newMetaDatas);
            }
        } else if (jobId != null && contactInfo != null) {
            List<MetaData> metaDatas = contactInfo.getMetaDatas();
            if (metaDatas != null && !metaDatas.isEmpty()) {
                for (MetaData md : metaDatas) {
                    if (kind.equals(md.getMetaType())) {
                        md.setObj(newValue);
                    }
                }
            }
        }
        return jobId;
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies can arrive after the fragment is detached; the checks below use getActivity and
        // views, so handling stops there.
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();

        switch (header.getType()) {
            // avatar upload
            case 768: {
                FileResponse fileResponse = (FileResponse) response.getData();
                // Any failure dismisses the progress dialog and shows the error; the dialog
                // otherwise stays open until a later step closes it.
                if (fileResponse == null || fileResponse.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                FileResponse.FileInfo fi = fileResponse.getFile();
                if (fi == null || StringUtils.isBlank(fi.getId())) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                // In edit mode the avatar is saved through a second request that carries only the
                // member id and the new avatar, so the progress dialog stays open until the 4100
                // reply.
                avatarUrl = fi.getId();
                if (editMode) {
                    List<GroupMember> list = new ArrayList<>(1);
                    GroupMember member = new GroupMember();
                    member.setId(contactInfo.getId());
                    member.setAvatar(avatarUrl);
                    list.add(member);

                    CrmManager manager = new CrmManager(getActivity().getApplicationContext());
                    manager.addClientMembers(list, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                } else {
                    // Create mode only shows the uploaded avatar; it is sent with the member on
                    // submit.
                    ImageDisplay.showAvatar(avatarView, avatarUrl);
                    dismissProgressDialog();
                }
                break;
            }
            // add, update or delete a client member
            case 4100: {
                ClientListResponse response1 = (ClientListResponse) response.getData();
                if (response1 == null || response1.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }

                // In create mode a successful add closes the screen with a null result.
                if (!editMode) {
                    finishWithResult(null);
                } else {
                    // Every edit-mode request here sends exactly one member, so the first member
                    // of the request kept in the header shows which action this reply belongs to.
                    CrmManager.ClientRequest request = (CrmManager.ClientRequest) header.getExtra();
                    List<GroupMember> list = request.getMembers();
                    GroupMember member = list.get(0);
                    // Status "d" marks the delete request from onItemSelected: listeners are told
                    // the data changed and the screen closes.
                    if ("d".equals(member.getStatus())) {
                        CrmManager.sendLocalBroadcast(getActivity(), new Intent("cn.jalrovo.gz.yuyan.action.CRM_CONTACT_DATA_CHANGED"));
                        popOrFinish();
                    } else {
                        String avatar = member.getAvatar();
                        // Only the avatar update sets an avatar on its member, so a non-null
                        // avatar means that update succeeded and is shown and broadcast.
                        if (avatar != null) {
                            ImageDisplay.showAvatar(avatarView, avatar);
                            CrmManager.sendLocalBroadcast(getActivity(), new Intent("cn.jalrovo.gz.yuyan.action.CRM_CONTACT_DATA_CHANGED"));
                        }
                        dismissProgressDialog();
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
