/*
 * Dialog button listener that opens the dialer with the helper's phone number.
 */
package cn.soldalix.groups.ui.view;

import android.content.DialogInterface;

import cn.rallatra.android.framework.util.SystemIntents;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final PhoneCallHelper helper;

    ConfirmClickListener(PhoneCallHelper paramValue) {
        this.helper = paramValue;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // Only the positive button dials; any other button value does nothing.
        if (paramInt == DialogInterface.BUTTON_POSITIVE)
            SystemIntents.dialNumber(this.helper.context, this.helper.phoneNumber);
    }
}
