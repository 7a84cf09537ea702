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

/**
 * List dialog of coded items. Items are pooled: recycleItems moves them to a spare list, and later
 * items reuse them.
 */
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
  private ArrayList<Item> recycled;

  public OptionsDialog(Context paramContext)
  {
    this.context = paramContext;
  }

  public static Item createItem(OptionsDialog paramOptionsDialog, int paramInt, String paramString)
  {
    return createItem(paramOptionsDialog, paramInt, paramString, null);
  }

  public static Item createItem(OptionsDialog paramOptionsDialog, int paramInt, String paramString, Object paramObject)
  {
    // Without a dialog there is no pool, so a new Item is made.
    Item localItem = paramOptionsDialog != null ? paramOptionsDialog.obtainItem() : new Item();
    localItem.setCode(paramInt);
    localItem.setLabel(paramString);
    localItem.setTag(paramObject);
    return localItem;
  }

  // Reuses a recycled item when one is available.
  private Item obtainItem()
  {
    Item localObject = null;
    if ((this.recycled != null) && (!this.recycled.isEmpty()))
      localObject = this.recycled.remove(0);
    return localObject == null ? new Item() : localObject;
  }

  /**
   * After this, items is empty and show() returns at once until new items are added.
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

  public final void addItem(int paramInt, String paramString)
  {
    Item localItem = obtainItem();
    localItem.setCode(paramInt);
    localItem.setLabel(paramString);
    // A reused item may still hold an old tag, so the tag is reset.
    localItem.setTag(null);
    if (this.items == null)
      this.items = new ArrayList<Item>();
    this.items.add(localItem);
  }

  public final void setListener(OnItemSelectedListener paramValue)
  {
    this.listener = paramValue;
  }

  public final void setTitle(CharSequence paramValue)
  {
    this.title = paramValue;
  }

  public final void setItems(ArrayList<Item> pa)
  {
    // The list is stored by reference, not copied. recycleItems and clear will empty the caller's
    // list too.
    items = pa;
  }

  public final void show() {
    // Nothing is shown for a null or empty list.
    if ((items == null) || (items.isEmpty())) {
      return;
    }

    // The dialog and its views are built once; later calls only refresh the list.
    if (dialog == null) {
      dialog = new Dialog(context, R.style.dialog);

      View localObject = LayoutInflater.from(context).inflate(R.layout.options_dialog, null);
      titleView = ((TextView) localObject.findViewById(R.id.title));
      titleDivider = ((ImageView) localObject.findViewById(R.id.title_divider));
      listView = ((ListView) localObject.findViewById(R.id.list));

      listView.setOnItemClickListener(this);
      dialog.setContentView(localObject, new ViewGroup.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.options_dialog_width), ViewGroup.LayoutParams.MATCH_PARENT));
      dialog.setOnDismissListener(this);
    }

    titleView.setText(title);
    int titleVisibility = ((title == null) || (title.length() == 0)) ? View.GONE : View.VISIBLE;
    titleView.setVisibility(titleVisibility);
    titleDivider.setVisibility(titleVisibility);
    if (adapter == null) {
      adapter = new ItemAdapter(context);
      adapter.setItems(this.items);
      listView.setAdapter(this.adapter);
    } else {
      // The adapter shares this list, so a refresh only needs notifyDataSetChanged.
      adapter.setItems(this.items);
      adapter.notifyDataSetChanged();
    }

    // Scrolling back to the top happens only when the dialog opens. A refresh while it is open
    // keeps the scroll position.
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
    // Also drops the pooled items, so later items are newly allocated.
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

  public final void onDismiss(DialogInterface paramDialogInterface)
  {
    DismissCallback localDismissCallback = this.dismissCallback;
  }

  public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    OnItemSelectedListener localOnItemSelectedListener = this.listener;
    // The position indexes items directly, so the adapter must still hold that same list. The
    // listener runs before the dialog closes.
    if (localOnItemSelectedListener != null)
      localOnItemSelectedListener.onItemSelected(this, this.items.get(paramInt));
    dismiss();
  }

  public final class ItemAdapter extends BaseListAdapter
  {
    private List<Item> items;
    private LayoutInflater inflater;

    public ItemAdapter(Context context)
    {
      this.inflater = LayoutInflater.from(context);
    }

    private OptionsDialog.Item getItemAt(int paramInt)
    {
      return this.items.get(paramInt);
    }

    public final View getItemView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      ViewHolder localObject = null;
      // New rows get a holder stored in their tag; recycled rows reuse it.
      if (paramView == null)
      {
        paramView = this.inflater.inflate(R.layout.options_dialog_list_item, paramViewGroup, false);
        localObject = new ViewHolder();
        paramView.setTag(localObject);
        localObject.text = ((TextView)paramView.findViewById(R.id.text));
      }
      else
      {
        localObject = (ViewHolder)paramView.getTag();
      }
      OptionsDialog.Item localItem = getItemAt(paramInt);
      localObject.text.setText(localItem.getLabel());
      return paramView;
    }

    public final void setItems(List<OptionsDialog.Item> list)
    {
      items = list;
    }

    public final int getCount()
    {
      if (items != null) {
        return items.size();
      }

      return 0;
    }

    public final Object getItem(int paramInt)
    {
      return getItemAt(paramInt);
    }

    public final long getItemId(int paramInt)
    {
      // Every row reports id 0.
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
    public abstract void onItemSelected(OptionsDialog paramOptionsDialog, OptionsDialog.Item paramItem);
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

    public final void setCode(int paramInt)
    {
      this.code = paramInt;
    }

    public final void setLabel(CharSequence paramValue)
    {
      this.label = paramValue;
    }

    public final void setTag(Object paramValue)
    {
      this.tag = paramValue;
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
