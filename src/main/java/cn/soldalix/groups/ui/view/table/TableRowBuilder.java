package cn.soldalix.groups.ui.view.table;

import android.content.Context;

/**
 * 课程表行构造器基类
 */
public abstract class TableRowBuilder {
	//上下文
	protected Context context;
	//列宽
	public int[] columnWidths;
	//行高
	protected int rowHeight = 30;
	//表头行高
	protected int height;

	public TableRowBuilder(Context context) {
		this.context = context;
	}

	/**
	 * 设置行高
	 * @param rowHeight 行高
	 */
	public final void setRowHeight(int rowHeight) {
		// rowHeight sizes body cells, and height is read only by the header builder. Defaults are
		// 30 px and 0.
		this.rowHeight = rowHeight;
	}

	/**
	 * 设置表头行高
	 * @param height 表头行高
	 */
	public final void setHeight(int height) {
		this.height = height;
	}
}
