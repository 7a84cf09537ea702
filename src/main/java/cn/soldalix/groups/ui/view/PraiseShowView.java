/*
 * Shows praise givers as one line of space-separated names in a single TextView. Each name that
 * has a target id is made clickable through a PraiseSpan. The caller supplies a PraiseItemProvider
 * that pulls the name and id out of arbitrary items. The click listener is stored on the
 * TextView's tag, and each span reads it back from there when clicked. The view hides itself when
 * no usable name remains.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 赞赏内容显示
 * 
 *
 */
public class PraiseShowView extends LinearLayout {
    private TextView textView;

    public PraiseShowView(Context context) {
        super(context);
    }

    public PraiseShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraiseShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
	public PraiseShowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Items whose name is blank are skipped entirely. A name with a blank target id is still
	 * shown, just without a span.
	 */
	public final void bindPraises(ArrayList data, PraiseItemProvider provider, PraiseSpan.OnPraiseClickListener listener) {
        if (data == null || data.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (Object temp : data) {
            String name = provider.getName(temp);
            if (!StringUtils.isBlank(name)) {
                ssb.append(name);
                ssb.append(' ');

                String userId = provider.getTargetId(temp);
                if (!StringUtils.isBlank(userId)) {
                    // After "name " is appended, the name runs from length - name.length() - 1 to
                    // length - 1, which excludes the space. For example, appending "Amy " to an
                    // empty builder spans characters 0 to 3.
                    ssb.setSpan(new PraiseSpan(userId, name), ssb.length() - name.length() - 1, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // An empty builder here means every item had a blank name.
        if (ssb.length() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        // Removes the trailing space after the last name. A non-zero length guarantees at least
        // one name and space were appended.
        ssb.delete(ssb.length() - 1, ssb.length());
        setVisibility(View.VISIBLE);
        textView.setText(ssb);
        textView.setTag(R.id.tag_on_like_listener, listener);
        // The movement method is set only once, and on later binds the existing one is kept.
        if (textView.getMovementMethod() == null)
            textView.setMovementMethod(LinkMovementHelper.getInstance());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.textView = (TextView) findViewById(R.id.text);
    }

    public static final class PraiseSpan extends ClickableSpan {
        private String targetId;
        private String name;
        public PraiseSpan(String targetId, String name) {
            this.targetId = targetId;
            this.name = name;
        }

        @Override
        public final void onClick(View widget) {
            // The listener is fetched from the clicked widget's tag, so a click when no listener
            // was bound does nothing.
            Object listener = widget.getTag(R.id.tag_on_like_listener);
            if (listener != null) {
                ((OnPraiseClickListener) listener).onPraiseClick(targetId, name);
            }
        }

        /**
         * Leaving this empty skips ClickableSpan's default link color and underline, so the names
         * draw in the TextView's normal style.
         */
        @Override
        public final void updateDrawState(TextPaint ds) {
        }

        public static interface OnPraiseClickListener {
            void onPraiseClick(String userId, String userName);
        }
    }

    public static interface PraiseItemProvider<T> {
        String getName(T data);
        String getTargetId(T data);
    }
}
