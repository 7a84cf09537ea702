package cn.rallatra.android.framework.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;

/**
 * A list adapter over a list of items. A new row gets a holder from createHolder and its view from
 * createItemView, and is kept with the holder in its tag; every row is then bound by bindView.
 */
public abstract class BaseListAdapter extends BaseAdapter
{
	protected final Context context;
	private final LayoutInflater inflater;
	private List items;

	public BaseListAdapter(Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	protected final LayoutInflater getInflater()
	{
		return inflater;
	}

	public List getItems()
	{
		return items;
	}

	/**
	 * Keeps the list itself, not a copy; call notifyDataSetChanged after.
	 */
	public void setItems(List items)
	{
		this.items = items;
	}

	public void setData(List items)
	{
		setItems(items);
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = createHolder();
			convertView = createItemView(holder, parent);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, getItem(position), position);
		return convertView;
	}

	public abstract ViewHolder createHolder();

	public abstract View createItemView(ViewHolder holder, ViewGroup parent);

	public abstract void bindView(ViewHolder holder, Object item, int position);
}
