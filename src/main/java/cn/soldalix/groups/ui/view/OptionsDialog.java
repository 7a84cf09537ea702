/*
 * Shows a list of labelled choices in a lazily built dialog, reports the tapped Item to a listener
 * and then dismisses. Each Item holds an int code, a label and an optional tag. addItem and
 * createItem take Items from a pool that recycleItems refills from the current list, so Item
 * objects are reused across shows. The dialog, views and adapter are created on the first show and
 * kept; later shows push the current list into the same adapter.
 */
package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class OptionsDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener
{
  private Context context;
  private ImageView titleDivider;
  private TextView titleView;
  private Dialog dialog;
  private DismissCallback dismissCallback;
  private CharSequence title;
  private ListView listView;
  private ItemAdapter adapter;
  private OnItemSelectedListener listener;
  private ArrayList<Item> items;
  /**
   * Pool of Items filled by recycleItems and handed out again by obtainItem.
   */
  private ArrayList<Item> recycled;

  public OptionsDialog(Context context)
  {
    this.context = context;
  }

  public static Item createItem(OptionsDialog dialog, int code, String label)
  {
    return createItem(dialog, code, label, null);
  }

  public static Item createItem(OptionsDialog dialog, int code, String label, Object tag)
  {
    // A null dialog gives a fresh Item; otherwise one comes from that dialog's pool. The caller
    // must add the Item to a list itself.
    Item item = dialog != null ? dialog.obtainItem() : new Item();
    item.setCode(code);
    item.setLabel(label);
    item.setTag(tag);
    return item;
  }

  // Reuses a recycled item when one is available.
  private Item obtainItem()
  {
    Item item = null;
    if ((this.recycled != null) && (!this.recycled.isEmpty()))
      item = this.recycled.remove(0);
    return item == null ? new Item() : item;
  }

  /**
   * Moves every current item into the pool and empties the list, so call it before building a new
   * set; pooled Items keep their old values until reassigned.
   */
  public final void recycleItems()
  {
    if ((this.items != null) && (!this.items.isEmpty()))
    {
      if (this.recycled == null)
        this.recycled = new ArrayList<Item>();
      this.recycled.addAll(this.items);
      this.items.clear();
    }
  }

  public final void addItem(int code, String label)
  {
    Item item = obtainItem();
    item.setCode(code);
    item.setLabel(label);
    // Clears any tag left over from a recycled Item's earlier use.
    item.setTag(null);
    if (this.items == null)
      this.items = new ArrayList<Item>();
    this.items.add(item);
  }

  public final void setListener(OnItemSelectedListener listener)
  {
    this.listener = listener;
  }

  public final void setTitle(CharSequence title)
  {
    this.title = title;
  }

  public final void setItems(ArrayList<Item> list)
  {
    // Keeps the caller's list itself, so later addItem, recycleItems and clear calls change that
    // same list.
    items = list;
  }

  public final void show() {
    // Nothing is shown for a null or empty list.
    if ((items == null) || (items.isEmpty())) {
      return;
    }

    if (dialog == null) {
      dialog = new Dialog(context, R.style.dialog);

      View contentView = LayoutInflater.from(context).inflate(R.layout.options_dialog, null);
      titleView = ((TextView) contentView.findViewById(R.id.title));
      titleDivider = ((ImageView) contentView.findViewById(R.id.title_divider));
      listView = ((ListView) contentView.findViewById(R.id.list));

      listView.setOnItemClickListener(this);
      dialog.setContentView(contentView, new ViewGroup.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.options_dialog_width), ViewGroup.LayoutParams.MATCH_PARENT));
      dialog.setOnDismissListener(this);
    }

    titleView.setText(title);
    // A null or empty title hides both the title and its divider.
    int titleVisibility = ((title == null) || (title.length() == 0)) ? View.GONE : View.VISIBLE;
    titleView.setVisibility(titleVisibility);
    titleDivider.setVisibility(titleVisibility);
    if (adapter == null) {
      adapter = new ItemAdapter(context);
      adapter.setItems(this.items);
      listView.setAdapter(this.adapter);
    } else {
      // The same adapter is reused; it gets the current list reference and is told to refresh.
      adapter.setItems(this.items);
      adapter.notifyDataSetChanged();
    }

    // Calling show while the dialog is open only refreshes the title and rows; the scroll resets
    // to the top only when the dialog opens.
    if (!dialog.isShowing()) {
      listView.setSelection(0);
      dialog.show();
    }
  }

  public final void dismiss()
  {
    if ((this.dialog != null) && (this.dialog.isShowing()))
      this.dialog.dismiss();
  }

  public final void clear()
  {
    // Dismisses, then empties both the item list and the pool, so those Items are dropped instead
    // of reused.
    dismiss();
    if (this.items != null)
      this.items.clear();
    if (this.recycled != null)
      this.recycled.clear();
  }

  public final boolean isShowing()
  {
    return (this.dialog != null) && (this.dialog.isShowing());
  }

  public final void onDismiss(DialogInterface dialog)
  {
    DismissCallback callback = this.dismissCallback;
  }

  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    OnItemSelectedListener listener = this.listener;
    if (listener != null)
      listener.onItemSelected(this, this.items.get(position));
    // Runs after the listener, and also when no listener is set.
    dismiss();
  }

  /**
   * Adapter over the list given by setItems; each row shows only the item's label and reuses its
   * view through a ViewHolder tag.
   */
  public final class ItemAdapter extends BaseListAdapter
  {
    private List<Item> items;
    private LayoutInflater inflater;

    public ItemAdapter(Context context)
    {
      this.inflater = LayoutInflater.from(context);
    }

    private OptionsDialog.Item getItemAt(int position)
    {
      return this.items.get(position);
    }

    public final View getItemView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder = null;
      // New rows are inflated and tagged with a holder; recycled rows get their holder back from
      // the tag.
      if (convertView == null)
      {
        convertView = this.inflater.inflate(R.layout.options_dialog_list_item, parent, false);
        holder = new ViewHolder();
        convertView.setTag(holder);
        holder.text = ((TextView)convertView.findViewById(R.id.text));
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      OptionsDialog.Item item = getItemAt(position);
      holder.text.setText(item.getLabel());
      return convertView;
    }

    public final void setItems(List<OptionsDialog.Item> list)
    {
      items = list;
    }

    /**
     * Zero rows until a list is set.
     */
    public final int getCount()
    {
      if (items != null) {
        return items.size();
      }

      return 0;
    }

    public final Object getItem(int position)
    {
      return getItemAt(position);
    }

    public final long getItemId(int position)
    {
      // Every row reports id 0; clicks find the item by position, not by id.
      return 0L;
    }

    final class ViewHolder
    {
      public TextView text;

      ViewHolder()
      {
      }
    }
  }

  public static abstract interface DismissCallback
  {
  }

  public static abstract interface OnItemSelectedListener
  {
    public abstract void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item);
  }

  public static final class Item
  {
    private int code;
    private CharSequence label;
    private Object tag;

    public final int getCode()
    {
      return this.code;
    }

    public final void setCode(int code)
    {
      this.code = code;
    }

    public final void setLabel(CharSequence label)
    {
      this.label = label;
    }

    public final void setTag(Object tag)
    {
      this.tag = tag;
    }

    public final CharSequence getLabel()
    {
      return this.label;
    }

    public final Object getTag()
    {
      return this.tag;
    }
  }
}
