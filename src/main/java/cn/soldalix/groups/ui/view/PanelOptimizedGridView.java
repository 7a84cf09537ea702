/*
 * Stretches a fixed number of grid rows to fill the measured height by splitting the leftover
 * vertical space evenly into extra top padding, extra bottom padding and the gaps between rows.
 * Callers set the row count and the base row spacing, and call captureBasePadding once the layout
 * padding is in place. Until captureBasePadding has run, onMeasure does only the normal GridView
 * measurement. The item height is taken once from the adapter's first view and then cached in
 * itemHeight.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * 经过最优化的布局. 根据行数、item高度和行间距,
 * 把剩余的高度平均分配到上下留白和行间距中.
 *
 */
public class PanelOptimizedGridView extends GridView {

    /** 行数 */
    private int rowCount;

    /** item高度 */
    private int itemHeight;

    /** 行间距 */
    private int rowSpacing;

    /** 基础 PaddingTop */
    private int basePaddingTop;

    /** 基础 PaddingBottom */
    private int basePaddingBottom; 

    /** 最后一次的间距 */
    private int lastSpacing; 

    /** 基础 Padding 是否就绪 */
    private boolean ready;

    public PanelOptimizedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PanelOptimizedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelOptimizedGridView(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
	public PanelOptimizedGridView(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
     * 抓取 Padding
     */
    public final void captureBasePadding() {
        // Every adjusted pass computes its padding as these values plus the spacing, so this must
        // run before the first adjustment; called afterwards, it would capture padding that
        // already includes added space.
        this.basePaddingTop = getPaddingTop();
        this.basePaddingBottom = getPaddingBottom();
        ready = true;
    }

    /**
     * 设置行数
     * @param rowCount 行数
     */
    public final void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 设置行间距
     * @param rowSpacing 间距
     */
    public final void setRowSpacing(int rowSpacing) {
        this.rowSpacing = rowSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getMeasuredHeight();
        if (h > 0 && ready) {
            int height = h;
            // The item height is resolved only once, trying three sources in turn: the item's
            // layout params height, then its measured height, then its height after measure(0, 0),
            // which is an UNSPECIFIED spec with size 0.
            if (itemHeight <= 0) {
                if (getCount() > 0) {
                    View itemView = getAdapter().getView(0, null, this);
                    AbsListView.LayoutParams lp = (AbsListView.LayoutParams) itemView.getLayoutParams();
                    if (lp.height > 0) {
                        itemHeight = lp.height;
                    }
                    if (itemHeight <= 0) {
                        itemHeight = itemView.getMeasuredHeight();
                        if (itemHeight <= 0) {
                            itemView.measure(0, 0);
                            itemHeight = itemView.getMeasuredHeight();
                        }
                    }
                }
                // With an empty adapter or an item whose height is still zero, the standard
                // measurement from the first super call is kept as it is.
                if (itemHeight <= 0) {
                    return;
                }
            }
            // Worked example: h=500, itemHeight=100, rowCount=3, rowSpacing=10 and base paddings
            // of 10 each give total=320 and spacing=(500-320-20)/4=40. That yields padding 50 at
            // top and bottom and a vertical spacing of 50, so 50+100+50+100+50+100+50=500. Integer
            // division drops any remainder pixels.
            int totalItemHeight = itemHeight * rowCount + rowSpacing * (rowCount - 1);
            int spacing = (height - totalItemHeight - basePaddingTop - basePaddingBottom)
                    / (rowCount + 1);
            // Padding and spacing are re-applied only when the result changes, so repeated passes
            // at the same height do not call setPadding again. lastSpacing starts at 0, so a first
            // result of 0 leaves the base padding untouched.
            if (spacing != lastSpacing) {
                lastSpacing = spacing;
                setPadding(getPaddingLeft(), basePaddingTop + spacing,
                        getPaddingRight(), basePaddingBottom + spacing);
                setVerticalSpacing(spacing + rowSpacing);

                // Measures again so the reported size reflects the new padding and vertical
                // spacing.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
