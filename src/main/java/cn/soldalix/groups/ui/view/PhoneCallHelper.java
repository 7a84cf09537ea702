package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.jalrovo.gz.yuyan.R;

/**
 * A phone number in a text: tapping it asks whether to call, and the call button opens the dialer
 * with the number (ConfirmClickListener).
 */
final class PhoneCallHelper extends ClickableSpan {

    final String phoneNumber;
    Context context;
    private final int color;

    PhoneCallHelper(String phoneNumber, int color) {
        this.phoneNumber = phoneNumber;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        context = widget.getContext();
        MgAlertDialog dialog = new MgAlertDialog(context);
        dialog.setMessage(phoneNumber);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.number_option_call),
                new ConfirmClickListener(this));
        dialog.show();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
    }
}
