/*
 * Custom alert dialog with an optional title, a scrolling message and up to two buttons, inflated
 * once in the constructor at a fixed width. Button clicks are not handled inline: onClick posts
 * the button's message and then message 0 to a Handler, so the listener runs first and dismissal
 * follows on a later pass. onStart styles the buttons once, based on which ones setButton made
 * visible before the first show, and highlights the default button's text.
 */
package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.util.ConfirmDialog;
import cn.jalrovo.gz.yuyan.R;

public final class MgAlertDialog extends Dialog implements Handler.Callback, View.OnClickListener, ConfirmDialog {
    private LinearLayout container;
    private Handler handler;
    private TextView titleView;
    private ImageView titleDivider;
    private TextView contentView;
    private ImageView buttonDivider;
    private Button positiveButton;
    private Button negativeButton;
    private ViewStub progressStub;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Decides which button gets the recommended text colour when both are shown; it stays negative
     * unless setPositiveDefault is called before the first show.
     */
    private int defaultButton = DialogInterface.BUTTON_NEGATIVE;
    /**
     * Makes sure backgrounds and colours are applied only on the first onStart; buttons set up
     * after that are not restyled.
     */
    private boolean buttonsStyled;

    public MgAlertDialog(Context context) {
        super(context, R.style.dialog);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.mg_alert_dialog, null);

        this.titleView = (TextView) rootView.findViewById(R.id.title);
        this.titleDivider = (ImageView) rootView.findViewById(R.id.title_divider);

        this.contentView = ((TextView) rootView.findViewById(R.id.content));
        // Lets a long message scroll inside the text view instead of growing the dialog.
        this.contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.buttonDivider = (ImageView) rootView.findViewById(R.id.btn_divider);

        this.positiveButton = (Button) rootView.findViewById(R.id.positive);
        this.positiveButton.setOnClickListener(this);

        this.negativeButton = (Button) rootView.findViewById(R.id.negative);
        this.negativeButton.setOnClickListener(this);

        this.progressStub = ((ViewStub) rootView.findViewById(R.id.progress_layout_stub));

        this.container = ((LinearLayout) rootView.findViewById(R.id.view));

        // Width comes from a dimension resource, and height wraps the content.
        super.setContentView(rootView, new ViewGroup.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Handler bound to the constructing thread's looper; message 0 means dismiss, and the
        // DialogInterface button constants mean run that button's listener.
        this.handler = new Handler(this);
    }

    public final void setPositiveDefault() {
        this.defaultButton = DialogInterface.BUTTON_POSITIVE;
    }

    public final void setMessage(CharSequence message) {
        // Null or empty text hides the message view entirely instead of leaving blank space.
        if ((message != null) && (message.length() > 0)) {
            this.contentView.setVisibility(View.VISIBLE);
            this.contentView.setText(message);
        } else {
            this.contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the chosen button visible even with a null listener, in which case a click only
     * dismisses; any value other than positive or negative is ignored.
     */
    public final void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                this.positiveButton.setText(text);
                this.positiveButton.setVisibility(View.VISIBLE);
                this.positiveListener = listener;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                this.negativeButton.setText(text);
                this.negativeButton.setVisibility(View.VISIBLE);
                this.negativeListener = listener;
                break;
            default:
                return;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for unknown what values, which lets the Handler's own handling run; 0 and
        // the two button constants are consumed.
        switch (msg.what) {
            default:
                return false;
            // Message 0 is always queued after the button message, so dismissal comes after the
            // listener callback.
            case 0:
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (this.positiveListener != null) {
                    this.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (this.negativeListener != null) {
                    this.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.positive:
                if (this.positiveListener != null) {
                    // Posted instead of called directly; the button message is queued before
                    // message 0, so the listener runs while the dialog is still open.
                    this.handler.sendEmptyMessage(DialogInterface.BUTTON_POSITIVE);
                }
                this.handler.sendEmptyMessage(0);
                return;

            case R.id.negative:
                if (this.negativeListener != null) {
                    this.handler.sendEmptyMessage(DialogInterface.BUTTON_NEGATIVE);
                }
                this.handler.sendEmptyMessage(0);
                return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!this.buttonsStyled) {
            this.buttonsStyled = true;
            boolean pos = this.positiveButton.getVisibility() == View.VISIBLE;
            boolean neg = this.negativeButton.getVisibility() == View.VISIBLE;
            // Two buttons get left and right backgrounds with the divider between them; a single
            // button gets the full-width background.
            if ((pos) && (neg)) {
                this.buttonDivider.setVisibility(View.VISIBLE);
                this.positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
                this.negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
            } else if (pos) {
                this.positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
            } else if (neg) {
                this.negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
            }
            // With both buttons shown, defaultButton gets the recommended colour and the other
            // gets the normal colour; a lone button gets the recommended colour.
            if ((pos) && (neg)) {
                if (this.defaultButton == DialogInterface.BUTTON_POSITIVE) {
                    this.positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
                    this.negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
                } else {
                    this.positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
                    this.negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
                }

            } else if (pos) {
                this.positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
            } else {
                this.negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle to fill the custom title view; null or empty hides both the
        // title and its divider.
        if (title != null && title.length() > 0) {
            this.titleView.setText(title);
            this.titleView.setVisibility(View.VISIBLE);
            this.titleDivider.setVisibility(View.VISIBLE);
        } else {
            this.titleView.setVisibility(View.GONE);
            this.titleDivider.setVisibility(View.GONE);
        }
    }
}
