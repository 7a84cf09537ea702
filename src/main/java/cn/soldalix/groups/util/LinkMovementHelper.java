/*
 * A LinkMovementMethod that handles only touches on ClickableSpans in a TextView, shared as a
 * lazily created singleton. A down on a link selects the span to show it pressed. An up on a link
 * clears the selection and calls onClick. Both return true. Every other touch returns false, so
 * the enclosing view still gets its clicks and long presses.
 */
package cn.soldalix.groups.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 链接点击：只处理落在 ClickableSpan 上的触摸，其余触摸不消费，列表项的点击和长按照常进行。
 */
public final class LinkMovementHelper extends LinkMovementMethod {

    private static LinkMovementHelper instance;

    private LinkMovementHelper() {
    }

    public static MovementMethod getInstance() {
        // Created on first use. The check is not synchronized.
        if (instance == null) {
            instance = new LinkMovementHelper();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            // A move or cancel clears the pressed link.
            if (action == MotionEvent.ACTION_CANCEL) {
                Selection.removeSelection(buffer);
            }
            return false;
        }
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        // Turns view coordinates into layout coordinates by removing the padding and adding the
        // scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch right of the line's end is not on the last character.
        if (x > layout.getLineRight(line)) {
            Selection.removeSelection(buffer);
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        // Only spans that cover the touched offset count. When several do, the first returned is
        // used.
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            Selection.removeSelection(buffer);
            links[0].onClick(widget);
        } else {
            // Selecting the span's whole range highlights the link while it is held down.
            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
        }
        return true;
    }
}
