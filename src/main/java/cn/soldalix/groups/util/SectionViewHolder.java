/*
 * A mutable holder with a single public field and no behaviour of its own.
 */
package cn.soldalix.groups.util;

import android.widget.TextView;

/**
 * 列表分组标题行（list_section_item）的 ViewHolder。
 */
public final class SectionViewHolder {

    /**
     * Stays null until a caller assigns it, since nothing in this class sets it.
     */
    public TextView title;
}
