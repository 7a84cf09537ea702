/*
 * Shows a vertical list of system notices for one owner and message type, loaded through a support
 * LoaderManager. loadMessages stores the group, owner, type and action listener, restarts loader
 * 4097 and clears the current rows. onCreateLoader builds the notice loader from the stored type
 * and owner, and onLoadFinished turns each notice into a row, reusing removed row views before
 * inflating new ones. A tap on a row or its text reports a click, a tap on its delete icon reports
 * a delete, and a tap on an at-mention opens that user's person page.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.logic.loader.MessageListLoader;
import cn.soldalix.groups.logic.provider.DataHelper.Notice;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息控件
 */
public class SysMessageView extends LinearLayout implements LoaderManager.LoaderCallbacks,
		View.OnClickListener, MentionUtils.AtMentionSpan.OnAtClickListener {
	
	private LayoutInflater inflater;
	/**
	 * Row views taken off the layout and kept for reuse by onLoadFinished. The list is created on
	 * first use, and views are taken from its front.
	 */
	private ArrayList<View> recycledViews;
	private String groupId;
	private String ownerId;
	private String messageType;
	private OnMessageActionListener listener;
	
	public SysMessageView(Context context) {
		super(context);
		init();
	}

	public SysMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SysMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
    public SysMessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
	
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		inflater = LayoutInflater.from(getContext());
	}
	
	/**
	 * Moves every child into recycledViews, always removing index 0, so the loop ends when the
	 * layout is empty.
	 */
	private void recycleChildren() {
		while (getChildCount() > 0) {
			View child = getChildAt(0);
			removeViewAt(0);
			if (recycledViews == null) {
				recycledViews = new ArrayList<View>();
			}
			recycledViews.add(child);
		}
	}

	public final void loadMessages(Fragment fragment, String groupId, String ownerId,
			String messageType, OnMessageActionListener listener) {
		setOrientation(LinearLayout.VERTICAL);
		this.groupId = groupId;
		this.ownerId = ownerId;
		this.messageType = messageType;
		this.listener = listener;
		// Destroying first makes initLoader build a new loader from the fields just set, instead
		// of handing back an existing 4097 loader made with an earlier type and owner.
		fragment.getLoaderManager().destroyLoader(4097);
		fragment.getLoaderManager().initLoader(4097, null, this);
		recycleChildren();
	}
	

	@Override
	public final void onReplyClick(String type, String id) {
		// Nothing to do
	}

	@Override
	public final void onAtClick(String userId, String nickName) {
		Context context = getContext();
		// Opens the tapped user's person page, passing the owner id stored by loadMessages.
		context.startActivity(PersonInfo.newIntent(context, userId, ownerId, nickName, false));
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until loadMessages has set a listener.
		if (listener == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.item:
		case R.id.content:
			Notice message = (Notice) v.getTag();
			if (message != null) {
				listener.onMessageClick(message);
			}
			break;
		case R.id.delete:
			message = (Notice) v.getTag();
			if (message != null) {
				listener.onMessageDelete(message);
			}
			break;
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Only id 4097 is known, and any other id yields null.
		Loader loader = null;
		switch (id) {
		case 4097:
			loader = new MessageListLoader(getContext(), messageType, ownerId);
			break;
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		int id = loader.getId();
		switch (id) {
		case 4097: {
			List<Notice> messages = (List<Notice>) data;
			// A loader can report more than once, so the old rows are cleared each time before the
			// new list is built.
			recycleChildren();
			if (messages == null || messages.isEmpty()) {
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
				for (Notice message : messages) {
					View view;
					if (recycledViews != null && !recycledViews.isEmpty()) {
						view = recycledViews.remove(0);
					} else {
						view = inflater.inflate(R.layout.sys_msg_item, SysMessageView.this, false);
					}
					TextView content = (TextView) view.findViewById(R.id.content);
					// This keyed tag holds the at-click listener for the text. The plain tag set
					// further down is separate and holds the notice.
					content.setTag(R.id.tag_on_at_click_listener, SysMessageView.this);
					
					View itemView = view.findViewById(R.id.item);
					itemView.setTag(message);
					itemView.setOnClickListener(this);
					
					ImageView delete = (ImageView) view.findViewById(R.id.delete);
					delete.setTag(message);
					delete.setOnClickListener(this);
					
					
					CharSequence sequence = Utility.ellipsizeText(getContext(),
							message.getContent(), EmojiHelper.FaceProvider.getFaceSize(getContext()));
					content.setText(sequence);
					content.setMovementMethod(LinkMovementHelper.getInstance());
					content.setTag(message);
					content.setOnClickListener(this);
					addView(view);
				}
			}
			break;
		}
		}
	}
	/**
	 * 系统消息操作监听器
	 */
	public interface OnMessageActionListener {
		void onMessageDelete(Notice message);
		void onMessageClick(Notice message);
	}
}
