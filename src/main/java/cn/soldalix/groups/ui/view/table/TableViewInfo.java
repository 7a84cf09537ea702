/*
 * Scrollable table view whose header row stays in place while body rows scroll vertically, with
 * both scrolling horizontally together. setHeaders must run first: it builds the header row and
 * stores the column widths that every later addRows call hands to its row builder. addRows creates
 * a builder through createRowBuilder, applies this view's cell defaults, lets onRowBuilt adjust
 * them, then appends the built row to the body table. Subclasses change row building by overriding
 * createRowBuilder and the two hook methods.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 课程表
 */
public class TableViewInfo<T> extends HorizontalScrollView {

    //表头字体颜色
    private int textColor = Color.BLACK;
    //表头背景色
    private int headerBackground;
    //表头单元格最大显示字符数
    private int headerMaxEms = 10;
    //普通行背景色
    protected int rowBackground = Color.WHITE;
    //单元格最大显示字符数
    private int cellMaxEms = 10;
    //单元格字体颜色
    private int cellTextColor = Color.BLACK;
    //课程表内字体
    private int cellTextSize = 13;
    //单元格高度
    public int rowHeight;
    //表头高度
    public int headerHeight;
    //表头字体大小
    public int headerTextSize;
    //表格表头
    private TableLayout headerTable;
    //表格主体
    private TableLayout bodyTable;
    //列宽
    private int[] columnWidths;

    public TableViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        headerBackground = res.getColor(R.color.white);
        // getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize, used for
        // the text sizes, rounds and keeps a non-zero size at least 1 pixel.
        headerHeight = res.getDimensionPixelOffset(R.dimen.table_head_height);
        headerTextSize = res.getDimensionPixelSize(R.dimen.ts_30);
        textColor = res.getColor(R.color.first_text_color);

        cellTextColor = res.getColor(R.color.first_text_color);
        cellTextSize = res.getDimensionPixelSize(R.dimen.ts_32);

        rowHeight = res.getDimensionPixelOffset(R.dimen.time_table_column_height);

        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 表头所在的Layout
        LinearLayout rootTable = new LinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        rootTable.setLayoutParams(layoutParams);

        // 固定表头
        headerTable = new TableLayout(getContext());
        headerTable.setStretchAllColumns(true);
        rootTable.addView(headerTable);

        // 有滚动的主体部分
        LinearLayout bodyLayout = new LinearLayout(getContext());
        bodyLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // fillViewport stretches the body table to the full height even when there are few rows.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        // 主要内容表格
        bodyTable = new TableLayout(getContext());
        bodyTable.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        bodyTable.setStretchAllColumns(true);


        // The header table sits above the ScrollView in the same vertical layout, so it is outside
        // the vertical scroll but inside this horizontal one. This keeps header columns lined up
        // with body columns when scrolling sideways.
        bodyLayout.addView(rootTable);

        // 将主要内容的表格放到ScrollView中
        scrollView.addView(bodyTable);
        // 将主要内容的ScrollView放到左右滑动的滚动中
        bodyLayout.addView(scrollView);
        this.addView(bodyLayout);
    }

    protected GenericRowBuilder createRowBuilder(Context context, ArrayList<T> iteminfo, int[] widths) {
        // The row builder gets the view's own context and the columnWidths field saved by
        // setHeaders; the context and widths parameters are not used.
        return new GenericRowBuilder<T>(this.getContext(), iteminfo, columnWidths);
    }

    /**
     * Called after addRows has applied its defaults and before buildRow, so values set here take
     * precedence; the base version does nothing.
     */
    protected void onRowBuilt(GenericRowBuilder builder) {
    }

    protected void onHeaderBuilt(HeaderRowBuilder builder) {

    }

    /**
     * 添加课程表行
     *
     * @param iteminfo 行数据
     */
    public final void addRows(ArrayList<T> iteminfo) {
        // Needs setHeaders to have run, since columnWidths is null before then and buildRow
        // indexes it.
        GenericRowBuilder builder = createRowBuilder(getContext(), iteminfo, columnWidths);
        builder.setRowBackground(this.rowBackground);
        builder.setTextColor(this.cellTextColor);
        builder.setMaxEms(this.cellMaxEms);
        builder.setTextSize(this.cellTextSize);
        builder.setRowHeight(rowHeight);

        onRowBuilt(builder);

        bodyTable.addView(builder.buildRow());
    }

    /**
     * 设置表头
     *
     * @param colNames 列名称
     * @param widths   列宽
     */
    public final void setHeaders(String[] colNames, int[] widths) {
        // The same array object is kept for body rows and handed to the header builder, so both
        // share one set of widths.
        columnWidths = widths;
        HeaderRowBuilder builder = new HeaderRowBuilder(getContext(), colNames);
        builder.setBackground(this.headerBackground);
        // Assigned directly because HeaderRowBuilder's constructor does not take widths.
        builder.columnWidths = widths;
        builder.setMaxEms(this.headerMaxEms);
        builder.setTextColor(this.textColor);
        builder.setHeight(this.headerHeight);
        builder.setTextSize(headerTextSize);
        // Runs before buildRow so a subclass can change the highlight or colours.
        onHeaderBuilt(builder);

        headerTable.addView(builder.buildRow());
    }

    public final int[] getColumnWidths() {
        return this.columnWidths;
    }

    /**
     * 获取主体部分
     *
     * @return 表格
     */
    public final TableLayout getBodyTable() {
        return this.bodyTable;
    }

    /**
     * 清空表头和数据行
     */
    public final void clear() {
        // columnWidths is not reset, so addRows still works after clear with the previous widths,
        // even before setHeaders is called again.
        this.headerTable.removeAllViews();
        this.bodyTable.removeAllViews();
    }
}
