/*
 * Shows a vertical list of attachment rows, one per item, built from a caller-supplied provider.
 * Each call to setItems detaches every current row into a recycle list and then draws rows from it
 * before inflating new ones. The recycle list can be supplied from outside so several views share
 * one pool. Each row carries its item as a tag, and a tap hands that item to the click listener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsView<T> extends LinearLayout implements View.OnClickListener {

    private LayoutInflater inflater;

    /**
     * Pool of detached rows; every entry must carry an AttachmentViewHolder tag, as rows made by
     * this class do.
     */
    private ArrayList<View> recycledViews;

    private AttachmentInfoProvider<T> provider;

    private AttachmentClickListener clickListener;

    private Object tagObject;

    private int itemMargin;

    public interface AttachmentInfoProvider<T> {
        String getExtension(T obj);

        String getTitle(T obj);

        String getType(T obj);

        long getSize(T obj);
    }

    public interface AttachmentClickListener<T> {
        void onAttachmentClick(T obj);
    }

    public AttachmentsView(Context context) {
        super(context);
        initView();
    }

    public AttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttachmentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public AttachmentsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        inflater = LayoutInflater.from(getContext());
        setOrientation(LinearLayout.VERTICAL);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.card_attachments_item_margin_v);
    }

    public final void setProvider(AttachmentInfoProvider<T> provider) {
        this.provider = provider;
    }

    public final void setClickListener(AttachmentClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The provider must be set before this is called with a non-empty list. A null or empty list
     * just empties the view.
     */
    public final void setItems(Object tagObject, List<T> items) {
        this.tagObject = tagObject;

        /*
         * Recycle items views if possible
         */
        while (getChildCount() > 0) {
            // Rows are always taken from index 0 so the loop ends when the child count reaches
            // zero.
            View itemView = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(itemView);
        }
        if (items != null && !items.isEmpty()) {
            AttachmentViewHolder holder;
            View itemView;
            AttachmentInfoProvider<T> provider = this.provider;
            int i = 0;
            for (T obj : items) {
                // Pooled rows are reused oldest first; for example, three old rows and five new
                // items reuse all three and inflate two.
                if (recycledViews != null && !recycledViews.isEmpty()) {
                    itemView = recycledViews.remove(0);
                    holder = (AttachmentViewHolder) itemView.getTag();
                } else {
                    itemView = inflater.inflate(R.layout.card_attachment_item, this, false);
                    holder = new AttachmentViewHolder();
                    holder.icon = (ImageView) itemView.findViewById(R.id.icon);
                    holder.title = (TextView) itemView.findViewById(R.id.title);
                    holder.sizeText = (TextView) itemView.findViewById(R.id.size);
                    holder.checkMark = (ImageView) itemView.findViewById(R.id.ok);
                    itemView.setTag(holder);
                }

                String type = provider.getType(obj);
                // Link items get a fixed link icon and no size; all others get an icon from the
                // file extension and a formatted size. The check mark is hidden in both cases.
                if ("url".equals(type)) {
                    holder.icon.setImageResource(R.drawable.ic_link_square);
                    holder.checkMark.setVisibility(View.GONE);
                    holder.sizeText.setVisibility(View.GONE);
                } else {
                    holder.icon.setImageResource(Utility.getFileIconResByExt(provider.getExtension(obj)));
                    holder.checkMark.setVisibility(View.GONE);
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(Utility.formatFileSize(provider.getSize(obj)));
                }

                holder.title.setText(StringUtils.nullToEmpty(provider.getTitle(obj)));

                // The item is stored under its own key, so the holder stored as the plain tag is
                // left in place.
                itemView.setTag(R.id.tag_obj, obj);
                itemView.setOnClickListener(this);

                LayoutParams params = (LayoutParams) itemView.getLayoutParams();
                // The first row gets no top margin and later rows get itemMargin. Params are
                // passed again only when the margin changes; otherwise a plain addView keeps the
                // row's existing params.
                if (i == 0 && params.topMargin != 0) {
                    params.topMargin = 0;
                    addView(itemView, params);
                } else if (i > 0 && params.topMargin != itemMargin) {
                    params.topMargin = itemMargin;
                    addView(itemView, params);
                } else {
                    addView(itemView);
                }
                ++i;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag read here is the item set during setItems; with no listener set, taps do
        // nothing.
        if (clickListener != null) {
            clickListener.onAttachmentClick(v.getTag(R.id.tag_obj));
        }
    }

    /**
     * Lets several views share one pool; any rows already in the old pool stay out of it.
     */
    public final void setRecycledViews(ArrayList<View> recycledViews) {
        this.recycledViews = recycledViews;
    }

    /**
     * View holder of item view
     */
    public final class AttachmentViewHolder {

        public ImageView icon;

        public TextView title;

        public TextView sizeText;

        public ImageView checkMark;
    }
}
