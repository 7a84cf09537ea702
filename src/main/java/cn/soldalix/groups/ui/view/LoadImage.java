/*
 * Shows a group's cover image and, for users allowed to change it, runs the replacement flow: pick
 * or capture, crop, upload, then a group request. onClick opens either OptionsDialog or a
 * full-screen viewer, and onItemSelected and onActivityResult chain the activities through request
 * codes 4097 or 4096 and then 4098. Each launched intent is kept in pendingIntent so that the next
 * result's file path can be resolved. Network replies reach onResponse and are replayed on
 * resultHandler, where ResultHandler keeps the uploaded id in fileId until the type 263 reply
 * redraws the icon. A local broadcast receiver also redraws the icon, and AvatarSlideAnimator
 * slides progressView's top margin to zero through messageHandler; setup must run before any
 * click, result or reply.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TransferManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;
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
 * 加载封面图片视图
 */
public class LoadImage extends RelativeLayout implements Handler.Callback,
            View.OnClickListener, TransportResponse.ResponseListener, OptionsDialog.OnItemSelectedListener {

    private Context context;
    private BaseFragment fragment;
    private Toast toast;
    /**
     * Bound to the looper of the thread that constructs the view, so the SET_MARGIN_TOP messages
     * that AvatarSlideAnimator sends from its worker thread are applied by handleMessage on that
     * thread.
     */
    private Handler messageHandler = new Handler(this);
    private LoadCallback callback;
    private ProgressDialog progressDialog;
    /**
     * Created lazily by ensureResultHandler; until then onResponse drops every reply.
     */
    private Handler resultHandler;
    private DataHelper.Group group;
    private OptionsDialog optionsDialog;
    /**
     * The intent most recently launched for a result; FileUtils.getPathFromResult reads it
     * together with the returned data, so it must be replaced before each new launch.
     */
    private Intent pendingIntent;
    /**
     * Copied from the group in setup and left null when no group is given; showIcon tests it for
     * "13" and "14", and the receiver and ResultHandler pass it as the group type.
     */
    private String coverType;
    private String userId;

    public interface LoadCallback {
    }

    public LoadImage(Context context) {
        super(context);
        this.context = context;
    }

    public LoadImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LoadImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private void showToast(CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Must run before any request whose reply is wanted, because onResponse forwards only to an
     * existing handler; the handler binds to the calling thread's looper.
     */
    private void ensureResultHandler() {
        if (resultHandler == null) {
            resultHandler = new Handler(new ResultHandler());
        }
    }

    /**
     * Shows nothing while the fragment is detached; fragment must already be set by setup, or this
     * throws. The dialog is built once and reused with a new message.
     */
    private synchronized void showProgress(CharSequence message) {
        if (fragment.isAdded()) {
            if (progressDialog == null) {
                progressDialog = ViewUtil.createProgressDialog(getContext());
            }
            progressDialog.setMessage(message);
            KeyboardUtils.hideKeyboard(progressDialog);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 释放资源
     */
    public final void release() {
        // Dropping the dialog means the next permitted click builds a fresh one; the receiver
        // unregistered here is the one registered in onFinishInflate.
        if (optionsDialog != null) {
            optionsDialog.clear();
            optionsDialog = null;
        }
        if (avatarReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(avatarReceiver);
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed activities leave the flow silently, and pendingIntent keeps its last
        // value.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 4096: captured image, 4097: picked image; both go on to cropping
            case 4096:
            case 4097: {
                // The path comes from the pick or capture intent stored in pendingIntent; a blank
                // path or a missing file ends the flow with a failure toast.
                String imagePath = FileUtils.getPathFromResult(getContext(), pendingIntent, data);
                if (StringUtils.isBlank(imagePath) || !new File(imagePath).exists()) {
                    showToast(getContext().getString(R.string.action_failed));
                    break;
                }
                File file = new File(imagePath);
                // For a capture (4096) the crop writes back over the captured file, while for a
                // picked image it writes to the capture file. Replacing pendingIntent with the
                // crop intent lets the 4098 branch resolve the cropped file's path.
                pendingIntent = ImageIntents.createCropIntent(getContext(), Uri.fromFile(file),
                        requestCode != 4096 ? ImageIntents.getCaptureFile() : file);
                try {
                    // Launched from the fragment, so the host fragment must forward its
                    // onActivityResult here for the 4098 step to run.
                    fragment.startActivityForResult(pendingIntent, 4098);
                } catch (ActivityNotFoundException e) {
                    Logger.error("LoadImage", "onActivityResult error", e);
                    showToast(getContext().getString(R.string.action_failed));
                }
                break;
            }
            // cropped image: upload it
            case 4098: {
                String imagePath = FileUtils.getPathFromResult(context, pendingIntent, data);
                if (StringUtils.isBlank(imagePath) || !new File(imagePath).exists()) {
                    showToast(getContext().getString(R.string.action_failed));
                    break;
                }
                // Needed before the upload so that its reply, delivered through onResponse, is not
                // dropped.
                ensureResultHandler();
                TransferManager.getInstance(getContext());
                // The reply arrives as header type 768 in ResultHandler, which dismisses the
                // progress dialog shown on the next line.
                TransferManager.upload(imagePath, null, null, null, new ResponseCallback(this));
                showProgress(getContext().getString(R.string.uploading_avatar));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Must be called before clicks, activity results or replies arrive, since those paths
     * dereference fragment, group and userId.
     */
    public final void setup(DataHelper.Group group, String userId, BaseFragment fragment) {
        this.group = group;
        this.userId = userId;
        this.fragment = fragment;
        if (group != null) {
            coverType = group.getType();
        }
    }

    @Override
    public final void onResponse(TransportResponse response) {
        // Replies are handled on the handler's looper thread rather than the caller's; the message
        // what (0) is not read by ResultHandler, which switches on the response header type.
        if (resultHandler != null) {
            resultHandler.obtainMessage(0, response).sendToTarget();
        }
    }

    public final void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item selectedItem) {
        // Ignores selections from any dialog other than the one built in onClick.
        if (dialog != optionsDialog) {
            return;
        }
        // Codes match the items added in onClick: 1 picks from the gallery, 2 captures with the
        // camera. Without an SD card, checkSdCard fails and nothing is launched.
        switch (selectedItem.getCode()) {
            // choose image
            case 1:
                if (!Utility.checkSdCard(context)) {
                    return;
                } else {
                    // Stored so that the 4097 result can be resolved against this intent.
                    pendingIntent = ImageIntents.createPickImageIntent();
                    try {
                        fragment.startActivityForResult(pendingIntent, 4097);
                        break;
                    } catch (Exception ex) {
                        Logger.error("LoadImage", "chooseImage error", ex);
                        showToast(context.getString(R.string.action_failed));
                    }
                }
                break;
            // capture image
            case 2:
                if (!Utility.checkSdCard(context)) {
                    return;
                } else {
                    // The camera writes to the shared capture file; the 4096 branch of
                    // onActivityResult then crops from there.
                    pendingIntent = ImageIntents.createCaptureIntent(ImageIntents.getCaptureFile().getPath());
                    try {
                        fragment.startActivityForResult(pendingIntent, 4096);
                        break;
                    } catch (Exception ex) {
                        Logger.error("LoadImage", "captureImage error", ex);
                        showToast(context.getString(R.string.action_failed));
                    }
                }
                break;
        }
    }

    /**
     * The first matching branch wins, and it mixes the groupType argument with the coverType
     * field. For example, groupType "2" with coverType "13" gives the subscriber cover, not the
     * class cover.
     */
    public final void showIcon(String identifier, String groupType) {
        // Reapplied on every call, so the icon keeps the same scale as set in onFinishInflate.
        iconView.setScale(LOGO_SCALE);

        if ("8".equals(groupType) || "9".equals(groupType)
                || "12".equals(groupType)
                || "13".equals(coverType)
                || "14".equals(coverType)
            ) {
            ImageDisplay.showSubscriberCover(iconView, identifier);
        } else if ("5".equals(groupType)) {
            // 学校
            ImageDisplay.showSchoolCover(iconView, identifier);
        } else if ("2".equals(groupType)) {
            // 班班
            ImageDisplay.showClassCover(iconView, identifier);
        } else {
            ImageDisplay.showGroupCover(iconView, identifier);
        }
        iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case CHANGE_UI:
                // After this call getPaddingTop() returns paddingTop, so the margin keeps
                // progressView at circleMarginTop from the view's top edge. For example, with
                // circleMarginTop 80 and paddingTop 30, the margin becomes 50.
                setPadding(0, paddingTop, 0, 0);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
                lp.topMargin = circleMarginTop - getPaddingTop();
                progressView.setLayoutParams(lp);
                return true;

            case RUN_AMIN:
                // The animator is created only once and started again on each run. run() executes
                // on a worker thread, so its ten 10 ms sleeps do not block this handler's thread.
                // The SET_MARGIN_TOP messages it sends are handled here as they arrive.
                if (animator == null) {
                    animator = new AvatarSlideAnimator();
                }
                animator.start();
                new Thread(animator).start();
                // Resets the step counter each time an animation is started.
                animationStep = 0;
                return true;

            case SET_MARGIN_TOP:
                // A y of 0 marks the last message of a run; only then is progressView hidden and
                // the animator stopped.
                int y = msg.arg1;
                lp = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
                lp.topMargin = y;
                progressView.setLayoutParams(lp);
                if (y == 0) {
                    if (progressView != null) {
                        if (progressView.getAnimation() != null) {
                            progressView.getAnimation().cancel();
                            progressView.clearAnimation();
                        }
                        progressView.setVisibility(View.GONE);
                    }
                    if (animator != null) {
                        // Clears running, so a later run needs start() again, which the RUN_AMIN
                        // case calls before each new thread.
                        animator.stop();
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only icon taps do anything, and only once setup has supplied a group.
        if (view.getId() == R.id.group_icon && group != null) {
            String identity = group.getNumber();
            // When the latest type stored for this user in the group is "1", the change-cover
            // dialog is offered; any other value opens the cover in a viewer.
            boolean h = "1".equals(DataHelper.GroupStudent.queryLatestType(context, identity, userId, userId));
            if (h) {
                if (!Utility.checkSdCard(context)) {
                    return;
                } else {
                    // Built once and reused; item codes 2 and 1 are the ones onItemSelected
                    // switches on.
                    if (optionsDialog == null) {
                        optionsDialog = new OptionsDialog(context);
                        optionsDialog.setListener(this);
                        optionsDialog.setTitle(context.getString(R.string.card_message_list_change_cover));
                        optionsDialog.addItem(2, context.getString(R.string.capture_image));
                        optionsDialog.addItem(1, context.getString(R.string.choose_image));
                    }
                    // Avoids showing the same dialog twice on repeated taps.
                    if (!optionsDialog.isShowing()) {
                        optionsDialog.show();
                    }
                }
            } else {
                ViewImagesFragment.Image image = new ViewImagesFragment.Image();
                if (group == null) {
                    image.setResId(R.drawable.bg_default_group_cover_image);
                } else if (StringUtils.isBlank(group.getLogo())) {
                    String type = group.getType();
                    if ("8".equals(type) || "9".equals(type)) {
                        image.setResId(R.drawable.bg_default_subscriber_cover_image);
                    } else if ("5".equals(type)) {
                        // 学校
                        image.setResId(R.drawable.bg_default_school_cover_image);
                    } else {
                        if ("2".equals(type)) {
                            // 班班
                            image.setResId(R.drawable.bg_default_class_cover_image);
                        } else {
                            image.setResId(R.drawable.bg_default_group_cover_image);
                        }
                    }
                } else {
                    image.setRemotePath(group.getLogo());
                }
                ArrayList<ViewImagesFragment.Image> files = new ArrayList<ViewImagesFragment.Image>();
                files.add(image);
                // A one-image list opened at index 0, with saving allowed.
                Intent intent = ViewImages.createImagesIntent(getContext(), files, 0);
                ViewImages.withSaveEnabled(intent, true);
                fragment.startActivity(intent);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressView = (ImageView) findViewById(R.id.progress);
        iconView = (ScaleFixedImageView) findViewById(R.id.group_icon);
        iconView.setScale(LOGO_SCALE);
        iconView.setOnClickListener(this);
        // The pre-draw listener receives this view; measuredHeight's comment names it as the
        // source of the measured height.
        getViewTreeObserver().addOnPreDrawListener(new MeasureHeightListener(this));
        currentOffset = 0;
        animationStep = 0;
        spinnerIndex = 0;
        Resources res = context.getResources();
        // Must be read before AvatarSlideAnimator is constructed, because the animator divides
        // this value into its step height at construction.
        circleMarginTop = res.getDimensionPixelOffset(R.dimen.circle_margin_top);

        // Registered at most once per instance; release unregisters it.
        if (avatarReceiver == null) {
            avatarReceiver = new EditAvatarReceiver();
            IntentFilter filter = new IntentFilter("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_AVATAR");
            LocalBroadcastManager.getInstance(context).registerReceiver(avatarReceiver, filter);
        }
    }

    private ScaleFixedImageView iconView;
    int state;
    /**
     * The view's height once it has been measured (MeasureHeightListener).
     */
    int measuredHeight;
    private ImageView progressView;
    private EditAvatarReceiver avatarReceiver;

    /**
     * Applied to iconView both at inflation and on every showIcon call.
     */
    private static final float LOGO_SCALE = 0.703125f;

    /**
     * What codes for messages to messageHandler, handled in handleMessage.
     */
    private static final int CHANGE_UI = 100;
    private static final int RUN_AMIN = 101;
    private static final int SET_MARGIN_TOP = 102;
    private int paddingTop;
    private int circleMarginTop;
    private int currentOffset;
    private int spinnerIndex;
    private int animationStep;

    private AvatarSlideAnimator animator;

    public class EditAvatarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no fragment set, the broadcast is still handled; it is skipped only while a
            // known fragment is detached.
            if (fragment != null && !fragment.isAdded()) {
                return;
            }
            String groupNumber = intent.getStringExtra("group_number");
            // Only broadcasts for this view's group redraw the icon, using the broadcast's file id
            // and the stored coverType.
            if (group != null && StringUtils.equalsNullSafe(groupNumber, group.getNumber())) {
                String fileId = intent.getStringExtra("file_id");
                showIcon(fileId, coverType);
            }
        }
    }

    private final class ResultHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            TransportResponse response = (TransportResponse) msg.obj;
            // Replies that arrive after the fragment is detached are consumed without any UI work,
            // and the progress dialog is left as is.
            if (!fragment.isAdded()) {
                return true;
            }
            int requestCode = response.getHeader().getType();
            switch (requestCode) {
                // avatar file uploaded
                case 768:
                    FileResponse fileResponse = (FileResponse) response.getData();
                    // A missing response or a non-1 code shows the server error; a success without
                    // a usable file id shows the generic failure toast.
                    if (fileResponse == null || fileResponse.getCode() != 1
                            || fileResponse.getFile() == null || StringUtils.isBlank(fileResponse.getFile().getId())) {
                        dismissProgress();
                        if (fileResponse == null || fileResponse.getCode() != 1) {
                            ViewUtil.showErrorMessage(fragment, getContext(), response, 0);
                        } else {
                            showToast(getContext().getString(R.string.action_failed));
                        }
                        return true;
                    }
                    // Kept in the field because the later type 263 reply redraws the icon with
                    // this id.
                    fileId = fileResponse.getFile().getId();

                    UserBatchRequest request = new UserBatchRequest();
                    UserBatchRequest.UserInfo2 userInfo = new UserBatchRequest.UserInfo2();
                    // userId must be a numeric string; Long.parseLong throws NumberFormatException
                    // otherwise.
                    userInfo.setId(Long.valueOf(Long.parseLong(userId)));
                    userInfo.setAvatar(fileId);
                    userInfo.setStatus("1");

                    // The progress dialog is closed before the group request, so no progress is
                    // shown while that second request is pending.
                    dismissProgress();
                    List<UserBatchRequest.UserInfo2> s = new ArrayList<>();
                    s.add(userInfo);

                    request.setUsers(s);

                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setUserId(userId);
                    contactInfo.setAvatar(fileId);

                    ensureResultHandler();
                    GroupManager mgr = new GroupManager(getContext());
                    // group must be non-null and its GId numeric. The reply comes back through
                    // onResponse as header type 263, handled below.
                    mgr.addGroupMember(Long.parseLong(group.getGId()), fileId, userId, new ResponseCallback(LoadImage.this));

                    break;
                // group cover updated
                case 263:
                    dismissProgress();
                    BaseResponse r = (BaseResponse) response.getData();
                    // Failure leaves the old icon in place and fileId holding the new id.
                    if (r == null || r.getCode() != 1) {
                        ViewUtil.showErrorMessage(fragment, getContext(), response, 0);
                        return true;
                    }
                    showIcon(fileId, coverType);
                    showToast(getContext().getString(R.string.action_successful));
                    break;
            }
            // Every message is consumed, including header types other than 768 and 263.
            return true;
        }
    }

    /**
     * Written by a successful type 768 reply and read by the type 263 reply, so the two replies
     * must arrive in that order.
     */
    private String fileId;

    private final class AvatarSlideAnimator implements Runnable {

        private final int steps;
        private final int stepHeight;
        private volatile boolean running;

        public AvatarSlideAnimator() {
            steps = 10;
            // Integer division, so circleMarginTop 85 gives stepHeight 8 and margins 85, 77, 69 …
            // 13; the forced final 0 removes the remainder.
            stepHeight = circleMarginTop / steps;
        }

        public final void start() {
            running = true;
        }

        public final synchronized void stop() {
            running = false;
        }

        @Override
        public final void run() {
            // running is checked only once, before the loop, so a stop() during a run does not
            // shorten it.
            if (running) {
                for (int i = 0; i <= steps; i++) {
                    final int y;
                    if (i == steps) {
                        y = 0;
                    } else {
                        y = circleMarginTop - stepHeight * i;
                        try {
                            // Each intermediate step waits 10 ms before it is sent, while the
                            // final 0 follows the tenth step without a wait; an interrupt only
                            // cuts one wait short.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Messages come from the shared pool and go to messageHandler, which applies
                    // each margin on its own thread.
                    Message msg = Message.obtain();
                    msg.what = SET_MARGIN_TOP;
                    msg.arg1 = y;
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }
}
