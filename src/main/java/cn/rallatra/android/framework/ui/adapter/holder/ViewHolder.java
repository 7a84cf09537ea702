package cn.rallatra.android.framework.ui.adapter.holder;

/**
 * The views of one list row, kept in the row's tag by BaseListAdapter.
 */
public interface ViewHolder
{
}
