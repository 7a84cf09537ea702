/*
 * Edits and publishes a group message made of text, @-mentions, #topics# and up to MAX_IMAGES
 * local image paths. Three picker activities return through onActivityResult: chosen images
 * replace the image list, and chosen members or a topic are inserted as text at the caret. Pairs
 * of member id and markup are kept in mentions and, with the image list, are saved and restored
 * across re-creation. send() builds the message, fills in type, group and sender, saves it to the
 * local store, then hands it to MessageSyncManager when it has images or requests the add directly
 * when it has none, and closes the screen. Subclasses change the layout, title, hint, empty-input
 * message and whether mentions and topics are used.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageSyncManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.SelectTopic;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 发布消息：正文、@成员、#话题#和图片。消息先存入本地库，有图片时交给 MessageSyncManager
 * 上传后发送，没有时直接发到 /rest/message/add.json。各类消息的编辑界面继承它。
 */
public class PublishMessageFragment extends BaseFragment implements View.OnClickListener,
        PanelStateListener, BackHandleFragment, AdapterView.OnItemClickListener {

    /** 图片最多 9 张 */
    private static final int MAX_IMAGES = 9;

    /**
     * These request codes tell apart the three picker results in onActivityResult. Any other code
     * goes to super.
     */
    private static final int REQUEST_IMAGES = 4096;
    private static final int REQUEST_AT = 4097;
    private static final int REQUEST_TOPIC = 4098;

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String messageType;
    private String title;

    private EditText contentInput;
    private ImageGridAdapter imageAdapter;
    /**
     * Local file paths in the order they will be sent. Picking never grows this list past
     * MAX_IMAGES.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * While true, tapping an image in the grid removes it. It is cleared when the last image goes,
     * when the picker opens and when the keyboard appears.
     */
    private boolean deleteMode;
    /** 正文里插入过的 @ 成员 id 与标记 */
    private final ArrayList<String[]> mentions = new ArrayList<String[]>();

    public static PublishMessageFragment newInstance(Bundle args) {
        PublishMessageFragment f = new PublishMessageFragment();
        f.setArguments(args);
        return f;
    }

    protected int getLayoutId() {
        return R.layout.publish_message;
    }

    /** 标题：传入的 title，否则为“发布” */
    protected String getTitleText() {
        // A null title argument falls back to the default string. An empty string is still used as
        // given.
        return title != null ? title : getString(R.string.publish_message_title);
    }

    protected int getHintRes() {
        return R.string.publish_message_hint;
    }

    protected int getEmptyContentErr() {
        return R.string.publish_message_empty_toast;
    }

    /** true 时正文按原样发送：没有 @ 和话题 */
    protected boolean isPlainFragment() {
        // Subclasses that return true hide the at and tag buttons, and buildMessage then adds no
        // notify or tagging lists.
        return false;
    }

    protected final String getGroupId() {
        return groupId;
    }

    protected final String getGroupNumber() {
        return groupNumber;
    }

    protected final String getGroupName() {
        return groupName;
    }

    protected final String getMessageType() {
        return messageType;
    }

    protected final void showToast(int resId) {
        showShortToast(resId);
    }

    protected final void hideKeyboard() {
        if (contentInput != null) {
            KeyboardUtils.hideSoftInput(getActivity(), contentInput);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            messageType = args.getString("message_type");
            title = args.getString("title");
            String[] urls = args.getStringArray("images");
            // Argument images are taken only on first creation. After re-creation the saved list
            // below is used instead, so the paths are not added twice.
            if (urls != null && savedInstanceState == null) {
                images.addAll(Arrays.asList(urls));
            }
        }
        if (savedInstanceState != null) {
            ArrayList<String> savedImages = savedInstanceState.getStringArrayList("saved_images");
            if (savedImages != null) {
                images.addAll(savedImages);
            }
            ArrayList<String> ids = savedInstanceState.getStringArrayList("saved_mention_ids");
            ArrayList<String> markups = savedInstanceState.getStringArrayList("saved_mention_markups");
            if (ids != null && markups != null) {
                // Ids and markups are paired by index, and any extra entries in the longer list
                // are dropped.
                for (int i = 0; i < ids.size() && i < markups.size(); i++) {
                    mentions.add(new String[] {ids.get(i), markups.get(i)});
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Bundle cannot hold the String[] pairs directly, so they are split into two parallel
        // lists that onCreate zips back together.
        outState.putStringArrayList("saved_images", new ArrayList<String>(images));
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> markups = new ArrayList<String>();
        for (String[] mention : mentions) {
            ids.add(mention[0]);
            markups.add(mention[1]);
        }
        outState.putStringArrayList("saved_mention_ids", ids);
        outState.putStringArrayList("saved_mention_markups", markups);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightTextButton(view, R.string.publish_message_send, this);
        ViewUtil.setTitle(this, getTitleText());

        contentInput = (EditText) view.findViewById(R.id.text);
        contentInput.setHint(getHintRes());
        Bundle args = getArguments();
        // Starting text is applied only on first creation, so after re-creation the EditText keeps
        // the user's restored text. The caret goes to the end.
        if (savedInstanceState == null && args != null && args.getString("text") != null) {
            contentInput.setText(args.getString("text"));
            contentInput.setSelection(contentInput.length());
        }

        // A button missing from a subclass layout is skipped and not wired.
        int[] buttons = {R.id.face, R.id.at, R.id.tag, R.id.pick_image};
        for (int id : buttons) {
            View button = view.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        if (isPlainFragment()) {
            hideView(view, R.id.at);
            hideView(view, R.id.tag);
        }

        View window = view.findViewById(R.id.window);
        // Only this layout type reports the keyboard, through onKeyboardHeight.
        if (window instanceof DetectKeyboardRelativeLayout) {
            ((DetectKeyboardRelativeLayout) window).setKeyboardListener(this);
        }

        setupImageGrid(view);
    }

    private static void hideView(View root, int id) {
        View v = root.findViewById(id);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /** 图片表格放在正文下面 */
    private void setupImageGrid(View root) {
        // If the layout has no grid, a 4-column one is made and inserted right after the text
        // input in the same parent. It gets the R.id.grid id so updateImages can find it later.
        GridView grid = (GridView) root.findViewById(R.id.grid);
        if (grid == null) {
            ViewGroup parent = (ViewGroup) contentInput.getParent();
            grid = new GridView(getActivity());
            grid.setId(R.id.grid);
            grid.setNumColumns(4);
            parent.addView(grid, parent.indexOfChild(contentInput) + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        imageAdapter = new ImageGridAdapter(this);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(this);
        imageAdapter.setImages(images);
        // The grid stays hidden while there are no images.
        grid.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateImages() {
        if (imageAdapter != null) {
            imageAdapter.setImages(images);
            // getView() is null before the view exists or after it is destroyed, and then only the
            // adapter is updated.
            View grid = getView() == null ? null : getView().findViewById(R.id.grid);
            if (grid != null) {
                grid.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /** 图片格：点图片在删除状态下删除它，加号选图片，减号切换删除状态 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cells map by position: first the images, then the add cell, then the toggle cell. With 3
        // images, positions 0 to 2 are images, 3 opens the picker and 4 toggles delete mode.
        int count = images.size();
        if (position < count) {
            if (deleteMode) {
                images.remove(position);
                // Removing the last image also ends delete mode.
                if (images.isEmpty()) {
                    deleteMode = false;
                }
                updateImages();
            }
        } else if (position == count) {
            deleteMode = false;
            pickImages();
        } else {
            deleteMode = !deleteMode;
        }
    }

    private void pickImages() {
        // At 9 images the picker is not opened at all.
        if (images.size() >= MAX_IMAGES) {
            return;
        }
        hideKeyboard();
        // The current paths are passed so the picker can start with them selected.
        Intent intent = SelectImages.newIntent(getActivity(), images.toArray(new String[images.size()]));
        SelectImages.putCaptureEnabled(intent);
        startActivityForResult(intent, REQUEST_IMAGES);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn || id == R.id.title_left_btn) {
            // handleBackPressed returns true when it has shown the discard dialog. In that case
            // the screen stays until the user confirms.
            if (!handleBackPressed()) {
                hideKeyboard();
                popOrFinish();
            }
        } else if (id == R.id.title_right_btn) {
            hideKeyboard();
            send();
        } else if (id == R.id.pick_image) {
            pickImages();
        } else if (id == R.id.at) {
            // Member selection needs a group number, and without one the button does nothing.
            if (groupNumber != null) {
                startActivityForResult(GroupMembers.createMultiSelectIntent(getActivity(), groupId, groupNumber,
                        groupName, true, null, null), REQUEST_AT);
            }
        } else if (id == R.id.tag) {
            startActivityForResult(SelectTopic.createIntent(getActivity(), groupId, groupNumber), REQUEST_TOPIC);
        } else if (id == R.id.face) {
            // The face button only raises the soft keyboard here.
            KeyboardUtils.showSoftInput(getActivity(), contentInput);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one without data, is passed on to super without being handled.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case REQUEST_IMAGES: {
                String[] paths = data.getStringArrayExtra("selected_paths");
                if (paths != null) {
                    // The picker's list replaces the current one. Duplicates are dropped and the
                    // limit is applied: 10 distinct paths keep the first 9, and a capture is then
                    // ignored.
                    images.clear();
                    for (String path : paths) {
                        if (images.size() < MAX_IMAGES && !images.contains(path)) {
                            images.add(path);
                        }
                    }
                }
                // 拍的照片单独返回，加在已选图片后面
                String capture = data.getStringExtra("capture_path");
                // A captured photo is added only if there is still room. It is not checked against
                // the list for duplicates.
                if (capture != null && images.size() < MAX_IMAGES) {
                    images.add(capture);
                }
                updateImages();
                break;
            }
            case REQUEST_AT: {
                // The extra holds a JSON array of GroupMember.
                String text = data.getStringExtra("text");
                if (!StringUtils.isBlank(text)) {
                    insertMentions(text);
                }
                break;
            }
            case REQUEST_TOPIC: {
                String topic = data.getStringExtra("text");
                if (!StringUtils.isBlank(topic)) {
                    // The topic is inserted in the form formatTopic gives it, at the caret.
                    insertText(TopicUtils.formatTopic(topic, true));
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void insertMentions(String json) {
        ArrayList<GroupMember> members = null;
        try {
            // A parse error is logged and leaves members null, so nothing is inserted.
            members = GsonProvider.getGson().fromJson(json, new TypeToken<ArrayList<GroupMember>>() {
            }.getType());
        } catch (Exception e) {
            Logger.error("PublishMessageFragment", "at fromJson error", e);
        }
        if (members == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (GroupMember member : members) {
            // Members without an id or a name are skipped, so they get no markup and no notify
            // entry.
            if (member != null && !StringUtils.isBlank(member.getUserId()) && !StringUtils.isBlank(member.getName())) {
                String markup = MentionUtils.buildMarkup(member.getName(), member.getUserId(), true);
                // The trimmed markup is what buildMessage later searches for in the content.
                mentions.add(new String[] {member.getUserId(), markup.trim()});
                sb.append(markup);
            }
        }
        // All accepted markups are inserted together at the caret. If none are accepted, an empty
        // string is inserted.
        insertText(sb.toString());
    }

    private void insertText(String text) {
        Editable editable = contentInput.getText();
        // getSelectionStart is -1 when there is no selection, so the text is then inserted at the
        // start.
        int start = Math.max(contentInput.getSelectionStart(), 0);
        editable.insert(start, text);
    }

    /**
     * 正文、@成员、话题和图片组成的消息。inputRequired 时正文和图片都没有则提示并返回 null。
     */
    protected MessageInfo buildMessage(boolean inputRequired) {
        // Before the view exists there is nothing to read, so the message is null.
        if (contentInput == null) {
            return null;
        }
        String content = contentInput.getText().toString().trim();
        // With inputRequired, whitespace-only text and no images count as empty: a toast is shown
        // and the method returns null.
        if (inputRequired && content.length() == 0 && images.isEmpty()) {
            showShortToast(getEmptyContentErr());
            return null;
        }
        MessageInfo info = new MessageInfo();
        // Empty text is sent as a null content.
        info.setContent(content.length() == 0 ? null : content);
        info.setType(messageType);
        info.setGroupId(groupNumber);
        // A mention counts only if its markup is still in the final text, and each user id is
        // listed once. For example, if @A and @B were inserted and @B's markup was then deleted,
        // notify is [A].
        if (!isPlainFragment() && content.length() > 0) {
            ArrayList<String> notify = new ArrayList<String>();
            for (String[] mention : mentions) {
                if (content.contains(mention[1]) && !notify.contains(mention[0])) {
                    notify.add(mention[0]);
                }
            }
            if (!notify.isEmpty()) {
                info.setNotify(notify);
            }
            // Topics are taken from the text itself, not from what was picked.
            ArrayList<String> topics = TopicUtils.extractTopics(content);
            if (topics != null && !topics.isEmpty()) {
                info.setTagging(topics);
            }
        }
        if (!images.isEmpty()) {
            List<MessageMedia> medias = new ArrayList<MessageMedia>();
            for (String path : images) {
                MessageMedia media = new MessageMedia();
                media.setType("photo");
                // 上传前文件号是本地路径，上传后换成服务器返回的文件号
                media.setFileId(path);
                File file = new File(path);
                media.setFileName(file.getName());
                // A file that no longer exists is still sent as a media entry, but without a size.
                if (file.exists()) {
                    media.setSize(String.valueOf(file.length()));
                }
                medias.add(media);
            }
            info.setMedias(medias);
        }
        return info;
    }

    protected boolean hasContent() {
        // Trimmed text or at least one image counts as input, so whitespace alone does not trigger
        // the discard dialog.
        return (contentInput != null && contentInput.getText().toString().trim().length() > 0)
                || !images.isEmpty();
    }

    /** 发送者：当前用户 */
    protected void fillSenderInfo(MessageInfo info) {
        String userId = UserInfo.getInstance().getUserId();
        if (userId != null) {
            // The id is stored as a number, so a user id that is not numeric makes parseLong
            // throw.
            info.setFromUserId(Long.parseLong(userId));
        }
        info.setFromUserName(UserInfo.getInstance().getName());
    }

    /** 消息类型、群和发送者 */
    protected final void fillMessage(MessageInfo info) {
        info.setType(messageType);
        // A group id set by buildMessage is kept. Only a missing one falls back to the group
        // number.
        if (info.getGroupId() == null) {
            info.setGroupId(groupNumber);
        }
        fillSenderInfo(info);
    }

    /** 存入本地库后发送；有图片时由 MessageSyncManager 上传后发送 */
    protected void send() {
        MessageInfo info = buildMessage(true);
        if (info == null) {
            return;
        }
        // Utility fills sender data first. fillMessage runs after it, so the values set by the
        // overridable fillSenderInfo are the ones that stay.
        Utility.fillSenderInfo(info);
        fillMessage(info);
        MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
        String userId = UserInfo.getInstance().getUserId();
        // A null result means the local save did not happen. A toast is shown and the screen stays
        // open with the input kept.
        DataHelper.ChatMessage msg = mm.saveLocalMessage(info, userId);
        if (msg == null) {
            showShortToast(R.string.send_failed);
            return;
        }
        // With media, the message is sent by its saved id and group number, so MessageSyncManager
        // can upload the images first.
        if (info.getMedias() != null && !info.getMedias().isEmpty()) {
            MessageSyncManager.getInstance(getActivity()).sendAsync(msg.getMsgId(), msg.getGroupNumber(), userId);
        } else {
            sendPublish(mm, info, userId);
        }
        // The screen closes right after the send is started. It does not wait for the network
        // result.
        onPublished();
    }

    /** 直接发到 /rest/message/add.json；应答由 MessageManager 存入本地库 */
    protected final void sendPublish(MessageManager manager, MessageInfo info, String userId) {
        manager.requestAddMessage(info, userId, new ResponseCallback(this));
    }

    /** 已发出：关闭界面 */
    protected final void onPublished() {
        hideKeyboard();
        finishWithResult(null);
    }

    /** 清空正文和图片 */
    protected final void resetInput() {
        if (contentInput != null) {
            contentInput.setText("");
        }
        mentions.clear();
        images.clear();
        deleteMode = false;
        updateImages();
    }

    /** 有输入时返回键先确认放弃 */
    @Override
    public boolean handleBackPressed() {
        // When there is input, the back press is consumed and a confirm dialog is shown. Only its
        // positive button leaves the screen.
        if (isAdded() && hasContent()) {
            hideKeyboard();
            ViewUtil.createConfirmCancelDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popOrFinish();
                }
            }).show();
            return true;
        }
        return false;
    }

    @Override
    public void onLayoutChanged(boolean paddingEnable, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
    }

    @Override
    public boolean onKeyEvent(int keyCode) {
        return false;
    }

    /** 键盘弹出；子类据此收起自己的选择器 */
    @Override
    public void onKeyboardHeight(int height) {
        // Showing the keyboard ends image delete mode.
        deleteMode = false;
    }

    @Override
    public boolean canSwipe() {
        return true;
    }
}
