/*
 * Builds the single header row of bold, centred TextView cells from an array of column titles. The
 * constructor takes default colours from app resources; TableViewInfo then overrides them through
 * the setters and assigns columnWidths directly before calling buildRow. One header position can
 * get a highlight text colour, while every cell keeps the same background.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

/**
 * 表头构造器
 */
public final class HeaderRowBuilder extends TableRowBuilder {
	//名称集
	private String[] headers;
	//字体颜色
	private int textColor;
	//背景色
	private int background;
	//行背景色
	private int rowBackground;
	//最大显示事字体
	private int maxEms = 100;
	//字体大小
	private int textSize = 13;
	//内容分割
	private boolean showDividers = true;
	//表头高亮索引
	private int highlightIndex = -1;
	//表头高亮颜色
	private int highlightTextColor;

	/**
	 * Colours are looked up once here, and columnWidths stays null until the caller assigns it.
	 */
	public HeaderRowBuilder(Context context, String[] headers) {
        super(context);
        this.context = context;
        Resources res = context.getResources();
        this.textColor = res.getColor(R.color.first_text_color);
        this.background = res.getColor(R.color.white);
        this.headers = headers;
        this.rowBackground = res.getColor(R.color.bg_divider);

		this.highlightTextColor = res.getColor(R.color.encourage_text_color);
    }

	/**
	 * 创建表头
	 * @return 表头布局
	 */
	public final TableRow buildRow() {
		TableRow rowLayout = new TableRow(this.context);

		rowLayout.setBackgroundColor(this.rowBackground);

		for (int i = 0; i < this.headers.length; i++) {
			TextView heaterTextView = new TextView(this.context);
			// Uses the header height field set through setHeight, not rowHeight, and that field is
			// 0 if setHeight was never called. columnWidths must have at least headers.length
			// entries.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(columnWidths[i], this.height, 1f);
			// showDividers is never changed in this class, so each cell gets a 1-pixel bottom
			// margin where rowBackground shows as a line under the header.
			if(this.showDividers)
				lp.setMargins(0, 0, 0, 1);
			heaterTextView.setLayoutParams(lp);
			heaterTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			heaterTextView.setGravity(Gravity.CENTER);
			// A highlightIndex of -1, the default, matches no column, so all titles use textColor.
			if(this.highlightIndex == i)
				heaterTextView.setTextColor(this.highlightTextColor);
			else
				heaterTextView.setTextColor(this.textColor);
			heaterTextView.setSingleLine(false);
			heaterTextView.setMaxEms(this.maxEms);
			heaterTextView.setBackgroundColor(this.background);
			// Size is in raw pixels; TableViewInfo passes a value already converted from a
			// dimension resource.
			heaterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
			heaterTextView.setText(this.headers[i]);
			rowLayout.addView(heaterTextView);
		}
		
		return rowLayout;
	}
	
	/**
	 * 设置表头文本颜色
	 * @param color 颜色
	 */
	public final void setTextColor(int color) {
		textColor = color;
	}
	
	/**
	 * 设置字体大小
	 * @param size 尺寸
	 */
	public final void setTextSize(int size) {
		textSize = size;
	}
	
	/**
	 * 设置最大显示文本字符数
	 * @param maxems 数值
	 */
	public final void setMaxEms(int maxems) {
		maxEms = maxems;
	}
	
	/**
	 * 设置表头背景色
	 * @param background 颜色
	 */
	public final void setBackground(int background) {
		this.background = background;
	}

	/**
	 * 设置高亮索引
	 * @param index 索引
	 */
	public final void setHighlightIndex(int index) {
		this.highlightIndex = index;
	}
}
