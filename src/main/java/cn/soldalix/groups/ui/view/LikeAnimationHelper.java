/*
 * Shows a large like icon in a popup centred over an anchor view and hides it automatically after
 * 400 ms. The popup is built on first use and then reused. A Handler on the caller's thread
 * carries the hide timer as message 0. The dismissed flag lets dismiss() block timer messages
 * until the next show.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.jalrovo.gz.yuyan.R;

public final class LikeAnimationHelper implements Handler.Callback {

    private Context context;
    private PopupWindow popupWindow;
    private Handler handler = new Handler(this);
    private boolean dismissed;

    public LikeAnimationHelper(Context context) {
        this.context = context;
    }

    public final void dismiss() {
        dismissed = true;
        // Drops the pending auto-hide so it cannot fire after an explicit dismiss.
        handler.removeMessages(0);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public final void showLikeAt(View rootView, View anchor) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_card_message_list_item_like_big);
            popupWindow.setContentView(imageView);
            popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.like_anim);
        } else {
            // Showing again while visible cancels the old timer and restarts the popup, so a
            // second one is never stacked.
            if (popupWindow.isShowing()) {
                handler.removeMessages(0);
                popupWindow.dismiss();
            }
        }
        int tw = anchor.getMeasuredWidth();
        int th = anchor.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // The popup content wraps this image, so the drawable's intrinsic size gives the popup
        // size before it is laid out.
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_card_message_list_item_like_big);
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        // Centres the icon on the anchor, for example anchor x=100, width 60 and icon width 40
        // give x = 100 + 30 - 20 = 110; y is worked out the same way in window coordinates.
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0] + tw / 2 - iw / 2, location[1] + th / 2 - ih / 2);
        // Cleared after showing so that handleMessage acts on the new timer message.
        dismissed = false;
        handler.sendEmptyMessageDelayed(0, 400);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once dismiss() has run, timer messages are ignored until showLikeAt() shows the popup again.
        if (dismissed) {
            return false;
        }
        switch (msg.what) {
            case 0:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return true;
        }
        return false;
    }
}
