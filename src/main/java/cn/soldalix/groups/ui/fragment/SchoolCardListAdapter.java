/*
 * Adapts the card message list for school groups by overriding the hooks of
 * CardMessageListAdapter. Every position is enabled, and every type string counts as special,
 * widget and card but never expandable. Rows inflate the school card layout, and a row's view type
 * depends only on whether its message carries attachments.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.View;

import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class SchoolCardListAdapter extends CardMessageListAdapter {
    /**
     * Passes every argument unchanged to CardMessageListAdapter; this class adds no state of its
     * own.
     */
    public SchoolCardListAdapter(Context context,
                                 View.OnClickListener listener,
                                 ImagesView.ImagesViewListener imagesListener,
                                 ArrayList<String> imageUrls,
                                 ArrayList<View> attachmentViews,
                                 ArrayList<View> replyViews,
                                 ArrayList<View> footerViews,
                                 String url,
                                 int margin) {
        super(context, listener, imagesListener, imageUrls, attachmentViews, replyViews, footerViews,
                url, margin);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    protected boolean isSpecialType(String type) {
        return true;
    }

    @Override
    protected boolean isWidgetType(String type) {
        return true;
    }

    @Override
    protected boolean isExpandable(String type) {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.school_card_message_list_item;
    }

    @Override
    protected int resolveViewType(String type, MessageDetail item) {
        // The type string is ignored. A message whose attachment list is null or empty gets view
        // type 7 and any other gets view type 2, so a single attachment is enough for type 2.
        ArrayList<Attachment> attachments = item.getAttachments();
        return (attachments == null || attachments.isEmpty()) ?
                7 :
                2;

    }

    @Override
    protected boolean isCardType(String type) {
        return true;
    }
}
