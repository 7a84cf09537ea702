/*
 * Turns a list of items into one TableRow of styled TextView cells, one cell per item in list
 * order. The owner sets colours, text size, max ems and a selected column through the setters,
 * then calls buildRow. buildRow reads those fields at that moment, so setter calls after buildRow
 * affect only later rows. Subclasses change a cell's alignment through getGravity, its height
 * through getCellHeight and its content through bindCell; the base binding shows each item as a
 * String.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 课程表行构造器
 */
public class GenericRowBuilder<T> extends TableRowBuilder {
	//背景色
	private int background = Color.WHITE;
	//单元格最大显示文本
	private int maxEms = 10;
	//单元格字体颜色
	private int textColor = Color.BLACK;
	//单元格字体大小
	private int textSize = 12;
	//当前索引
	private int selectedIndex = -1;
	//选中项的文本颜色
	private int selectedTextColor;
	//选中项的背景色
	private int selectedBackground;
	//行背景色
	private int rowBackground = Color.WHITE;
	//内容集
	private ArrayList<T> itemInfo;

    /**
     * widths is kept by reference in the inherited columnWidths and must have at least as many
     * entries as iteminfo, since buildRow indexes it by cell position.
     */
    public GenericRowBuilder(Context context, ArrayList<T> iteminfo, int[] widths) {
        super(context);
		this.columnWidths = widths;
        this.itemInfo = iteminfo;
	}

	/**
	 * 获取gravity
	 * @return 数值
	 */
	protected int getGravity() {
		return Gravity.CENTER;
	}

	/**
	 * 绑定表格
	 * @param iteminfo 基数据
	 * @param cell 表格
	 */
	protected void bindCell(T iteminfo, TextView cell) {
        // The cast throws ClassCastException for any item that is not a String, so builders over
        // other item types must override this method.
        cell.setText((String)iteminfo);
    }
	
	/**
	 * buildRow passes the column width here, not a position; the base version ignores it and gives
	 * every cell the same rowHeight, which is 30 unless setRowHeight was called.
	 */
	protected int getCellHeight(int index) {
		return rowHeight;
	}
	
	public final TableRow buildRow() {
		TableRow rowLayout = new TableRow(context);

		rowLayout.setBackgroundColor(rowBackground);

		// An empty item list yields a row with no cells, painted only with rowBackground.
		for (int i = 0; i < this.itemInfo.size(); i++) {
			TextView heaterTextView = new TextView(context);
            heaterTextView.setClickable(true);
			heaterTextView.setGravity(getGravity());
			TableRow.LayoutParams lp = new TableRow.LayoutParams(this.columnWidths[i],
                                                        this.getCellHeight(this.columnWidths[i]),
                                                        1f);
			// The 1-pixel right and bottom margins leave gaps where rowBackground shows through,
			// drawing grid lines between cells.
			lp.setMargins(0, 0, 1, 1);
			heaterTextView.setLayoutParams(lp);
			heaterTextView.setSingleLine(false);
			heaterTextView.setMaxEms(this.maxEms);
			// selectedIndex starts at -1, which matches no position, so no cell is highlighted
			// until setSelectedIndex gets a value from 0 to size-1.
			if(selectedIndex == i) {
				heaterTextView.setBackgroundColor(selectedBackground);
				heaterTextView.setTextColor(selectedTextColor);
			}else {
				heaterTextView.setBackgroundColor(this.background);
				heaterTextView.setTextColor(this.textColor);
			}
			// COMPLEX_UNIT_PX means textSize is in raw pixels, so the default 12 is 12 px
			// regardless of screen density.
			heaterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
			heaterTextView.setPadding(3, 3, 3, 3);

            // bindCell runs after all styling, so an override can still change the colours set
            // above or attach listeners.
            bindCell(this.itemInfo.get(i), heaterTextView);
			rowLayout.addView(heaterTextView);
		}
		
		return rowLayout;
	}
	
	/**
	 * 设置背景
	 * @param bg 背景
	 */
	public final void setBackground(int bg) {
		this.background = bg;
	}
	
	/**
	 * 设置最大显示字体数
	 * @param maxEms 字数
	 */
	public final void setMaxEms(int maxEms) { 
		this.maxEms = maxEms;
	}
	
	/**
	 * 设置字体大小
	 * @param textSize 字体大小
	 */
	public final void setTextSize(int textSize) {
		this.textSize  = textSize;
	}
	
	/**
	 * 设置文本颜色
	 * @param color 颜色
	 */
	public final void setTextColor(int color) {
		this.textColor = color;
	}
	
	/**
	 * 设置行背景
	 * @param background 颜色
	 */
	public final void setRowBackground(int background) {
		this.rowBackground = background;
	}
	
	/**
	 * 设置选中列索引
	 * @param selectedIndex 选中列的索引
	 */
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public final void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
	}
	
	public final void setSelectedBackground(int background) {
		this.selectedBackground = background;
	}
}
