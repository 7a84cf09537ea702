/*
 * Chat input footer that switches between text entry and a hold-to-record button and hosts face
 * and media panels inside a DetectKeyboardFooterPanel. initViews has to run before the other
 * methods, because it inflates the inner layout and looks up every child; keyboard height, layout,
 * key and swipe queries are forwarded to the panels container. Clicks on the face, audio and more
 * buttons hide or show the soft keyboard and schedule panel child 0 or 1, and the container's
 * inflate and show callbacks wire the face panel to the input text and report the media panel to
 * the MediaPanelListener. The send and more buttons are swapped so that send shows only while the
 * input holds text.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.jalrovo.gz.yuyan.R;

/**
 * Footer panel of the IM input box
 */
public class ImFooterPanel extends LinearLayout implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, DetectKeyboardFooterPanel.ChildInflateListener,
        DetectKeyboardFooterPanel.ChildShowListener, PanelStateListener {
    /** The media panel listener */
    private MediaPanelListener mediaPanelListener;

    /** The send button */
    private Button sendButton;
    /** The input text */
    private FaceEditText inputText;
    /** The audio button */
    private ImageButton audioButton;
    /** The record button */
    private LongPressRecordButton recordButton;
    /** The more button */
    private ImageButton moreButton;
    /** The input method manager */
    private InputMethodManager inputMethodManager;
    /** The divider */
    private View topDivider;
    /** The panels */
    private DetectKeyboardFooterPanel panels;

    /** The panel */
    private FacePanel facePanel;
    /**
     * Set when the media panel stub inflates and null until then; the more button checks it to
     * decide between keyboard and panel.
     */
    private MediaPanel mediaPanel;
    private ImageButton faceButton;

    /** Whether the text watcher has been added */
    private boolean textWatcherAdded;

    /**
     * The constructors build no children; initViews must be called before use.
     */
    public ImFooterPanel(Context context) {
        super(context);
    }

    public ImFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Update the input footer panel state
     * @param audio true, display the audio input footer panel view;false, otherwise
     */
    private void updateInputState(boolean audio) {
        // Audio mode hides all text entry and the send button; text mode picks send or more from
        // the current input length, matching afterTextChanged.
        if (audio) {
            inputText.setVisibility(View.GONE);
            faceButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            recordButton.setVisibility(View.GONE);
            inputText.setVisibility(View.VISIBLE);
            faceButton.setVisibility(View.VISIBLE);
            Editable s = inputText.getText();
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
        if (panels != null) {
            panels.removeBackground();
        }
    }

    /** This method is used to hide the keyboard */
    private void hideKeyboard() {
        if (inputMethodManager != null && inputText != null) {
            // HIDE_NOT_ALWAYS asks the input method to hide unless it was shown explicitly.
            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /** This method is used to display the keyboard */
    private void showKeyboard() {
        if (inputText != null) {
            // Focus is requested first because showSoftInput targets the focused input view.
            inputText.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** Returns the send button */
    public final Button getSendButton() {
        return sendButton;
    }

    @Override
    public final void onKeyboardHeight(int h) {
        // Forwarded as is; panels is null before initViews, so these delegating methods need it to
        // have run.
        panels.onKeyboardHeight(h);
    }

    /**
     * 设置键盘视图
     */
    public final void setKeyboardLayout(DetectKeyboardRelativeLayout keyboard) {
        panels.setKeyboardLayout(keyboard);
    }

    /** 设置媒体面板事件监听器 */
    public final void setMediaPanelListener(MediaPanelListener l) {
        mediaPanelListener = l;
    }

    @Override
    public final void onLayoutChanged(boolean sizeChanges, int l, int t, int r, int b) {
        panels.onLayoutChanged(sizeChanges, l, t, r, b);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The visibility checks make the swap happen only on the change between empty and
        // non-empty, e.g. typing "a" swaps, then typing "b" changes nothing.
        if (s.length() > 0) {
            if (sendButton.getVisibility() != View.VISIBLE) {
                moreButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (moreButton.getVisibility() != View.VISIBLE) {
                sendButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Initializes the footer views */
    public final void initViews() {
        // Being clickable makes the panel consume taps on its own background.
        this.setClickable(true);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The inner layout is attached to this view, so the findViewById calls below find its
        // children.
        inflate(getContext(), R.layout.im_footer_panel_inner, this);

        faceButton = (ImageButton)findViewById(R.id.btn_face);
        faceButton.setOnClickListener(this);

        inputText = (FaceEditText)findViewById(R.id.text);
        inputText.setOnFocusChangeListener(this);

        sendButton = (Button)findViewById(R.id.btn_ok);

        audioButton = (ImageButton)findViewById(R.id.btn_audio);
        audioButton.setOnClickListener(this);

        moreButton = (ImageButton)findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);

        recordButton = (LongPressRecordButton)findViewById(R.id.btn_record);

        topDivider = findViewById(R.id.top_divider);
        // Making the divider focusable in touch mode lets clearInputFocus park focus on it.
        topDivider.setFocusableInTouchMode(true);

        panels = (DetectKeyboardFooterPanel)findViewById(R.id.panels);
        // These two registrations drive onChildInflated and onChildShown.
        panels.setInflateListener(this);
        panels.setShowListener(this);
    }

    @Override
    public final void onChildInflated(View view, int id) {
        // Panels are inflated lazily from stubs; the face panel gets the input text as both face
        // and delete listener, so picked faces and deletions edit the input directly.
        if (id == R.id.face_panel_stub) {
            facePanel = (FacePanel)view;
            facePanel.populateFaces();

            facePanel.setFaceListener(inputText);
            facePanel.setDeleteListener(inputText);
        } else if (id == R.id.media_panel_stub) {
            mediaPanel = (MediaPanel)view;
        }
    }

    @Override
    public final boolean onKeyEvent(int e) {
        return panels.onKeyEvent(e);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onChildShown(View child, int id) {
        // Only the media panel is reported, matched by the shown view's own id rather than the
        // stub id; showing the face panel notifies nobody.
        if (child != null) {
           if (child.getId() == R.id.media_panel) {
               if (mediaPanelListener != null) {
                   mediaPanelListener.onMediaPanelSelected((MediaPanel) child);
               }
           }
        }
    }

    @Override
    public final boolean canSwipe() {
        return panels.canSwipe();
    }

    /** 获取录音按钮 */
    public final LongPressRecordButton getRecordButton() {
        return recordButton;
    }

    /** Hides the keyboard and all panels */
    public final boolean hidePanels() {
        hideKeyboard();
        // Returns true only when panels exists and hideAllChildren reports true; the keyboard is
        // hidden either way.
        return panels != null && panels.hideAllChildren();
    }

    /** 清除输入焦点 */
    public final void clearInputFocus() {
        // Focus moves to the divider before the input drops it.
        topDivider.requestFocusFromTouch();
        inputText.clearFocus();
    }

    /** 增加文本监听器 */
    public final void addTextWatcher() {
        // The flag keeps the watcher from being added twice, which would run afterTextChanged
        // twice per edit.
        if (!textWatcherAdded) {
            textWatcherAdded = true;
            inputText.addTextChangedListener(this);
        }
    }

    /** 重置发送按钮状态 */
    public final void resetSendButton() {
        // Restores the empty-input layout, e.g. after a message has been sent.
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
    }

    @Override
    public synchronized void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_face) {
            // Acts only while the face panel is hidden or not yet inflated; the input gets focus
            // so chosen faces go into it.
            if (facePanel == null || facePanel.getVisibility() != View.VISIBLE) {
                hideKeyboard();
                panels.hideOtherChildren(0);
                panels.scheduleChild(0);
                if (!inputText.hasFocus()) {
                    inputText.requestFocus();
                }
            }
        } else if (id == R.id.text) {
            panels.hideAllChildren();
        } else if (id == R.id.btn_audio) {
            // The record button's visibility decides the mode; the audio icon shows the mode a
            // click would switch to, a keyboard icon while recording.
            if (recordButton.getVisibility() == View.VISIBLE) {
                updateInputState(false);
                inputText.requestFocus();
                showKeyboard();
                audioButton.setImageResource(R.drawable.ic_im_footer_panel_audio);
            } else {
                // Panels and focus are cleared before switching to the record button.
                hidePanels();
                clearInputFocus();
                updateInputState(true);
                audioButton.setImageResource(R.drawable.ic_im_footer_panel_keyboard);
            }
        } else if (id == R.id.btn_more) {
            // With the media panel showing, a second tap returns to the keyboard; otherwise child
            // 1 is scheduled and record mode is left through rst.
            if (mediaPanel != null && mediaPanel.getVisibility() == View.VISIBLE) {
                inputText.requestFocus();
                showKeyboard();
            } else {
                hideKeyboard();
                panels.hideOtherChildren(1);
                panels.scheduleChild(1);
                rst();
                audioButton.setImageResource(R.drawable.ic_im_footer_panel_audio);
            }
        }
    }

    /** Shows the text input instead of the record button and clears the input focus */
    private void rst() {
        // Unlike updateInputState(false), the send and more buttons are left as they are.
        recordButton.setVisibility(View.GONE);
        inputText.setVisibility(View.VISIBLE);
        faceButton.setVisibility(View.VISIBLE);
        clearInputFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus the send/more choice is recomputed from the text, as it may have
        // changed without the watcher.
        if (v == inputText && hasFocus) {
            Editable s = inputText.getText();
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // Reacts only to the change from not visible to visible; panels is null before initViews.
        if (oldVisibility != View.VISIBLE && visibility == View.VISIBLE) {
            if (panels != null) {
                panels.removeBackground();
            }
        }
    }

    public interface MediaPanelListener {
        void onMediaPanelSelected(MediaPanel mediaPanel);
    }
}
