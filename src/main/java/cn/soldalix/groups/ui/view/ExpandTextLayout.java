/*
 * Shows a text view that can be collapsed to a set number of lines or fully expanded, with a
 * toggle button whose visibility and label follow the text's measured line count. After each
 * measure the child text view reports its line count to onLineCountChanged, which shows or hides
 * the button. Button clicks switch currentMaxLines between collapsedLines and 10000 and notify the
 * listener before and after the change. Expanded state is kept per text key in a list the caller
 * supplies, so bindText can restore it when the layout is reused for other texts.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 可以“展开 / 收起”的文本布局.<br/>
 * 依赖 {@link ExpandTextView}.
 */
public class ExpandTextLayout extends LinearLayout implements View.OnClickListener, ExpandTextView.LineCountListener,
        View.OnLongClickListener {

    // 默认折叠行数
    private int collapsedLines;
    /**
     * 当前的最大行数, 10000 表示已完全展开
     */
    private int currentMaxLines;
    /**
     * 文本标识
     */
    private String textKey;
    /**
     * 长按时回调的文本
     */
    private String longPressText;
    /**
     * 当前已展开的文本标识
     */
    private ArrayList<String> expandedKeys;
    /**
     * 是否使用固定行数, 即不自动适应按钮显示状态
     */
    private boolean linesFixed;
    // 监听器
    private ExpandTextLayoutListener listener;

    private ExpandTextView expandTextView;
    private TextView expandButton;

    public final ExpandTextView getExpandTextView() {
        return expandTextView;
    }

    /**
     * Also resets the current limit, so an expanded text collapses again; expandTextView must
     * already exist, so call this after inflation.
     */
    public final void setCollapsedLines(int collapsedLines) {
        this.collapsedLines = collapsedLines;
        this.currentMaxLines = collapsedLines;
        expandTextView.setMaxLines(collapsedLines);
    }

    public final void setListener(ExpandTextLayoutListener l) {
        listener = l;
    }

    public final void setLongPressText(String longPressText) {
        this.longPressText = longPressText;
    }

    /**
     * Picks 10000 when the key is in expandedKeys and collapsedLines otherwise; e.g. with
     * collapsedLines 3 and the key absent, a layout left expanded by an earlier text drops back to
     * 3 lines.
     */
    public final void bindText(String key, CharSequence text) {
        textKey = key;
        expandTextView.setText(text);
        if (!linesFixed) {
            int lines;
            if (expandedKeys != null && expandedKeys.contains(key)) {
                lines = 10000;
            } else {
                lines = collapsedLines;
            }

            if (currentMaxLines != lines) {
                currentMaxLines = lines;
                expandTextView.setMaxLines(lines);
            }
        }
    }

    /**
     * The list is kept by reference and edited by onClick, so layouts sharing it see one another's
     * expanded keys.
     */
    public final void setExpandedKeys(ArrayList<String> keys) {
        expandedKeys = keys;
    }

    /**
     * After this call bindText no longer changes the limit and onLineCountChanged always hides the
     * button; nothing shown clears linesFixed.
     */
    public final void fixMaxLines(int maxLines) {
        linesFixed = true;
        expandTextView.setMaxLines(maxLines);
    }

    @Override
    public final void onLineCountChanged(int lineCount) {
        if (expandButton == null) {
            return;
        }
        // Trace with collapsedLines 3 and 5 lines: collapsed (currentMaxLines 3) shows the expand
        // label, expanded (10000) shows the collapse label; with 3 lines or fewer the button is
        // hidden.
        if (!linesFixed && lineCount > collapsedLines) {
            expandButton.setVisibility(VISIBLE);
            if (lineCount <= currentMaxLines) {
                expandButton.setText(R.string.collapse_text);
            } else {
                expandButton.setText(R.string.expand_text);
            }
        } else {
            expandButton.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.expand) {
            return;
        }
        final ExpandTextLayoutListener l = listener;
        // The listener hears onExpandToggled before the limit changes and onExpandStateChanged
        // after it, with the key added or removed in between.
        if (currentMaxLines == 10000) {
            if (l != null) {
                l.onExpandToggled(this, expandTextView, false);
            }
            currentMaxLines = collapsedLines;
            expandTextView.setMaxLines(currentMaxLines);
            if (expandedKeys != null) {
                expandedKeys.remove(textKey);
            }
            if (l != null) {
                l.onExpandStateChanged(false);
            }
        } else {
            if (l != null) {
                l.onExpandToggled(this, expandTextView, true);
            }
            currentMaxLines = 10000;
            expandTextView.setMaxLines(currentMaxLines);
            // A null key is never stored, so a text bound without a key comes back collapsed on
            // the next bindText.
            if (expandedKeys != null && textKey != null) {
                expandedKeys.add(textKey);
            }
            if (l != null) {
                l.onExpandStateChanged(true);
            }
        }
    }

    /**
     * Both children are looked up by id; without the button the line count callback returns at
     * once, while setCollapsedLines, bindText and fixMaxLines need the expand_text child.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        expandTextView = (ExpandTextView) findViewById(R.id.expand_text);
        if (expandTextView != null) {
            expandTextView.setLineCountListener(this);
            expandTextView.setOnLongClickListener(this);
        }
        expandButton = (TextView) findViewById(R.id.expand);
        if (expandButton != null) {
            expandButton.setOnClickListener(this);
        }
    }

    // 展开文本的监听器.
    public interface ExpandTextLayoutListener {

        /**
         * 展开或者折叠文本时的调用.
         *
         * @param layout     {@link ExpandTextLayout}.
         * @param expandText 文本视图.
         * @param expanded   展开状态, true 表示即将展开文本, false 表示即将折叠文本
         */
        void onExpandToggled(ExpandTextLayout layout, ExpandTextView expandText, boolean expanded);

        /**
         * 展开或者折叠文本之后的调用.
         *
         * @param expanded 当前展开状态, true 表示已经展开文本, false 表示已经折叠了文本.
         */
        void onExpandStateChanged(boolean expanded);

        /**
         * 文本的长按事件
         *
         * @param layout {@link ExpandTextLayout}.
         * @param text   文本.
         */
        void onLongClickText(ExpandTextLayout layout, String text);
    }

    @Override
    public boolean onLongClick(View v) {
        // Consumes the long press only when a listener exists and longPressText is not blank;
        // otherwise returns false so other handlers still get the event.
        ExpandTextLayoutListener l = this.listener;
        boolean ret = false;
        if (v.getId() == R.id.expand_text && l != null && !StringUtils.isBlank(longPressText)) {
            l.onLongClickText(this, longPressText);
            ret = true;
        }
        return ret;
    }

    public ExpandTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandTextLayout(Context context) {
        super(context);
    }
}
