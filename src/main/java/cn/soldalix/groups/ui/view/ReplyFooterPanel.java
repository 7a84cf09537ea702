/*
 * Footer bar for typing a reply that switches between the soft keyboard and a face panel held in a
 * DetectKeyboardFooterPanel. init() inflates the inner layout and wires up the face button, the
 * edit text and the footer panel. It must run before any other method, because several methods use
 * footerPanel without a null check. Taps on the face button switch modes only after enableInput()
 * has been called; each switch swaps the button icon and either shows the keyboard or asks the
 * footer panel for child 0. When the footer panel inflates the face panel it calls
 * onChildInflated, which links the faces and the delete key to the edit text, while keyboard
 * height, layout, key and swipe events go straight to the footer panel.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.jalrovo.gz.yuyan.R;

public class ReplyFooterPanel extends LinearLayout implements
		View.OnClickListener, DetectKeyboardFooterPanel.ChildInflateListener, PanelStateListener {

	public ReplyFooterPanel(Context context) {
		super(context);
	}

	public ReplyFooterPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private ImageButton faceButton;

    public final ImageButton getFaceButton() {
        return faceButton;
    }

    private Button okButton;
    private FacePanel facePanel;
    /**
     * True while the face panel is the chosen input. onClick reads this flag together with the
     * face panel's visibility to decide which way to toggle.
     */
    private boolean faceShown;
    private FaceEditText editText;

    /**
     * Stays false until enableInput() is called. While it is false, taps on the face button and on
     * the text field change nothing.
     */
    private boolean inputReady;

    public final Button getSendButton() {
        return okButton;
    }

    private DetectKeyboardFooterPanel footerPanel;
    private InputMethodManager inputMethodManager;

    public final void init() {
		// Making the bar clickable lets it consume touches that miss its children.
		setClickable(true);
		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inflate(getContext(), R.layout.reply_footer_panel_inner, this);

		faceButton = (ImageButton) findViewById(R.id.btn_primary);
		faceButton.setOnClickListener(this);

		editText = (FaceEditText) findViewById(R.id.text);
		editText.setOnClickListener(this);

		okButton = (Button) findViewById(R.id.btn_ok);

        footerPanel = (DetectKeyboardFooterPanel) findViewById(R.id.panels);
        // Registering as the inflate listener is the only route by which the face panel later
        // reaches onChildInflated.
        footerPanel.setInflateListener(this);
	}

	public final DetectKeyboardFooterPanel getFooterPanel() {
		return footerPanel;
	}

	public final void enableInput() {
		this.inputReady = true;
	}

	/**
	 * Hides the keyboard first, then reports whether the footer panel still shows a child.
	 */
	public final boolean hideKeyboardAndCheckPanel() {
		hideKeyboard();
		return isPanelShown();
	}

	public final void hideKeyboard() {
		if (inputMethodManager != null && editText != null) {
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

    /**
     * Resets the icon to the face image and clears faceShown before focusing the text, so the
     * button offers the face panel again while typing.
     */
    public final void showKeyboard() {
        if (faceButton != null) {
            faceButton.setImageResource(R.drawable.ic_im_footer_panel_face);
        }
        faceShown = false;
        if (editText != null) {
            editText.requestFocusFromTouch();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public final boolean isPanelShown() {
        return footerPanel != null && footerPanel.isPanelShown();
    }

    /**
     * Closes the face panel and puts the face icon back on the button.
     */
    public final void hidePanels() {
        faceShown = false;
        if (faceButton != null) {
            faceButton.setImageResource(R.drawable.ic_im_footer_panel_face);
        }
        if (footerPanel != null) {
            footerPanel.hideAllChildren();
        }
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_primary) {
            if (inputReady) {
                // Either condition counts as the face panel being up, because a tap on the text
                // field clears faceShown while the panel itself can stay visible.
                if ((facePanel != null && facePanel.getVisibility() == View.VISIBLE) || faceShown) {
                    faceShown = false;
                    faceButton.setImageResource(R.drawable.ic_im_footer_panel_face);
                    showKeyboard();
                    return;
                } else {
                    faceShown = true;
                    faceButton.setImageResource(R.drawable.ic_im_footer_panel_keyboard);
                    hideKeyboard();
                    // Hides the keyboard before asking the footer panel to schedule child 0. The
                    // icon flips to the keyboard image so the next tap goes back to typing.
                    footerPanel.scheduleChild(0);
                }
            }
		} else if (id == R.id.text) {
		    // A tap on the text field only resets the icon and the flag; opening the keyboard is
		    // left to the system.
		    if (inputReady) {
                faceShown = false;
                faceButton.setImageResource(R.drawable.ic_im_footer_panel_face);
            }
		}
	}

    @Override
    public final void onChildInflated(View child, int id) {
        // Only the face panel stub is handled here, and the edit text receives both picked faces
        // and delete presses.
        if (id == R.id.face_panel_stub) {
            facePanel = (FacePanel) child;
            facePanel.populateFaces();
            facePanel.setFaceListener(editText);
            facePanel.setDeleteListener(editText);
        }
    }

    @Override
    public final boolean onKeyEvent(int keyCode) {
        return footerPanel.onKeyEvent(keyCode);
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // Coming back into view from INVISIBLE or GONE closes any open child panel, so the bar
        // reappears with no panel showing.
        if (oldVisibility != VISIBLE && visibility == VISIBLE) {
            if (footerPanel != null) {
                footerPanel.hideAllChildren();
            }
        }
    }

    @Override
    public final void onKeyboardHeight(int keyboardHeight) {
        footerPanel.onKeyboardHeight(keyboardHeight);
    }

    @Override
    public final void onLayoutChanged(boolean insetsChanged, int l, int t, int r, int b) {
        footerPanel.onLayoutChanged(insetsChanged, l, t, r, b);
    }

    @Override
    public final boolean canSwipe() {
        return footerPanel.canSwipe();
    }

    public final void setKeyboardLayout(DetectKeyboardRelativeLayout keyboardLayout) {
        footerPanel.setKeyboardLayout(keyboardLayout);
    }

    public final FacePanel getFacePanel() {
        return facePanel;
    }

    public final FaceEditText getEditText() {
        return editText;
    }
}
