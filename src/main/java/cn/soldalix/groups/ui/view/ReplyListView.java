/*
 * Vertical list of reply lines, each a TextView built from a sender name, an optional replied-to
 * name, a full-width colon and the content. bind() first empties the list into a pool of recycled
 * views, then fills it from the items, reusing pooled views before inflating new ones, up to
 * maxCount lines. The content part goes through face-image, link and mention formatting. When an
 * item click listener is set, the names become ReplySpans that report clicks back to that
 * listener. Whole-line clicks and long clicks reach the item listeners through the item stored in
 * each view's tag, and an optional expand view from the layout reports to the expand listener.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.util.LinkMovementHelper;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ReplyListView<T> extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public ReplyListView(Context context) {
		super(context);
		init();
	}

	public ReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReplyListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ReplyListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private LayoutInflater inflater;
	/**
	 * Pool of removed line views: bind adds to it and takes views from its front. Pooled views
	 * keep the movement method they were given when first inflated.
	 */
	private ArrayList<View> recycledViews;
	private TextProvider<T> textProvider;
	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;
	/**
	 * Found in the layout by onFinishInflate. bind detaches it along with the other children but
	 * never puts it in the pool.
	 */
	private TextView expandView;
	private ExpandListener expandListener;

	/**
	 * Maximum lines per bind; the default leaves the count unbounded. A value of 1 or less still
	 * yields one line, because the check runs after the first addView.
	 */
	private int maxCount = Integer.MAX_VALUE;
	private LinearLayout.LayoutParams itemLayoutParams;

	private Object extra;
	/**
	 * Pixel size for face images, read from resources the first time bind runs and kept after
	 * that.
	 */
	private int faceSize;
	private MentionUtils.AtMentionSpan.OnAtClickListener replyListener;
	private boolean replyEnabled;

	private void init() {
		inflater = LayoutInflater.from(getContext());
		setOrientation(LinearLayout.VERTICAL);
	}

	public final void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public final void setTextProvider(TextProvider<T> textProvider) {
		this.textProvider = textProvider;
	}

	public final void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public final void setExpandListener(ExpandListener listener) {
		this.expandListener = listener;
	}

	public final void setItemLongClickListener(ItemLongClickListener listener) {
		this.itemLongClickListener = listener;
	}

	public final void setReplyListener(MentionUtils.AtMentionSpan.OnAtClickListener listener)
	{
		this.replyListener = listener;
	}

	public final void bind(Object extra, List<T> items) {
		this.extra = extra;
		if (faceSize <= 0) {
			faceSize = getContext().getResources()
					.getDimensionPixelSize(R.dimen.face_size_for_message_card_reply);
		}
		// Removes index 0 count times, so every child is detached, and all of them except
		// expandView go into the pool.
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View view = getChildAt(0);
			removeViewAt(0);
			if (view != expandView) {
				if (recycledViews == null) {
					recycledViews = new ArrayList<View>();
				}
				recycledViews.add(view);
			}
		}
		// Null or empty items leave the list empty once the old views have been pooled.
		if (items == null || items.isEmpty()) {
			return;
		}
		int count = 0;
		Context context = getContext();
		ItemClickListener clickListener = this.itemClickListener;
		int start, end;
		TextView item;
		for (T data : items) {
			if (recycledViews != null && !recycledViews.isEmpty()) {
				item = (TextView) recycledViews.remove(0);
			} else {
				item = (TextView) inflater.inflate(R.layout.reply_list_text_item, this, false);
				// The link movement method is only set on freshly inflated views, so a pooled view
				// keeps whatever it was given at its first bind.
				if (clickListener != null) {
					item.setMovementMethod(LinkMovementHelper.getInstance());
				}
			}
			// Bind data to the view.
			item.setTag(R.id.tag_obj, data);
			if (clickListener != null) {
				item.setOnClickListener(this);
			} else {
				// With no item listener the line is made not clickable; a listener attached to a
				// pooled view by an earlier bind stays attached.
				item.setClickable(false);
			}
			if (itemLongClickListener != null) {
				item.setOnLongClickListener(this);
			} else {
				item.setOnLongClickListener(null);
			}
			if (replyListener != null)
			{
				// This tag is only ever set here and never cleared, so a pooled view keeps it from
				// an earlier bind.
				item.setTag(R.id.tag_on_reply_list_view, this);
			}
			final TextProvider<T> provider = textProvider;
			final boolean replyEnabled = this.replyEnabled;
			// Actual text. Dynamically build the TextView as:
			// 		senderName: content
			// 		senderName reply repliedName: content
			// 	and linkify them accordingly.
			SpannableStringBuilder builder = new SpannableStringBuilder();
			// start is always 0 because the builder is new, so the sender span covers the range
			// from 0 to the length of senderName.
			start = builder.length();
			String senderName = provider.getSenderName(data);
			end = senderName != null ? senderName.length() : 0;
			String repliedColon = provider.getRepliedName(data);
			String content = provider.getContent(data);

			if (senderName != null) {
				builder.append(senderName);
			}
			int rs = 0;
			int rl = 0;
			if (repliedColon != null) {
				rl = repliedColon.length();
				if (rl > 0) {
					// The reply connector string and the replied name are added only when the
					// replied name is non-empty; rs marks where the name begins, for its span.
					builder.append(context.getString(R.string.reply_list_reply_who));
					rs = builder.length();
					builder.append(repliedColon);
				}
			}
			builder.append("："); // XXX: Always use Chinese full-width punctuations.
			if (content != null) {
				builder.append(content);
			}
			// Linkify various patterns in content section, starting at the colon.
			int contentStart = builder.length() - (content != null ? content.length() : 0) - 1;
			// Each formatter returns the builder the next one works on, and these casts rely on
			// each of them returning a SpannableStringBuilder.
			SpannableStringBuilder content2 = (SpannableStringBuilder) EmojiHelper.getInstance(context)
					.parse(builder, contentStart, faceSize);
			content2 = TextFormatter.linkify(context, content2, contentStart);
			content2 = (SpannableStringBuilder) MentionUtils.linkifyMentions(context, content2);
			int color = context.getResources().getColor(R.color.link_text);
			if (clickListener != null) {
				// Sender span: clicking the name calls onReplyClick with the item and false.
				ReplySpan span = new ReplySpan(color);
				span.setClickListener(clickListener);
				span.setData(extra);
				span.setItem(data);
				content2.setSpan(span, start, start + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Replied name.
			if (rl > 0 && clickListener != null) {
				// The replied-name span is in reply mode, so a click on it passes true.
				ReplySpan span = new ReplySpan(color);
				span.setClickListener(clickListener);
				span.setData(extra);
				span.setItem(data);
				span.enableReplyMode();
				content2.setSpan(span, rs, rs + rl, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			item.setText(builder);
			if (itemLayoutParams == null) {
				itemLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			addView(item, itemLayoutParams);
			// The count is checked after the line is added, so at most maxCount lines are shown.
			if (++count >= maxCount) {
				break;
			}
		}
	}

	/**
	 * Replaces the pool with the given list, which bind then both fills and draws from; a list
	 * handed to several views is therefore shared among them.
	 */
	public final void setRecycledViews(ArrayList<View> recycledViews) {
		this.recycledViews = recycledViews;
	}

	/**
	 * bind detaches expandView, so showing it re-adds it at the end when it has no parent. Hiding
	 * it only sets GONE and leaves it attached.
	 */
	public final void setExpandVisible(boolean visible) {
		if (expandView != null) {
			if (visible) {
				if (expandView.getParent() == null) {
					addView(expandView);
				}
				expandView.setVisibility(View.VISIBLE);
			} else {
				expandView.setVisibility(View.GONE);
			}
		}
	}

	public final void setExpandText(int stringId) {
		if (expandView != null) {
			expandView.setText(stringId);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on expandView carries the bound extra; any other tapped view is a line whose tag
		// holds its item.
		if (v.getId() == R.id.expand_replies) {
			ExpandListener listener = this.expandListener;
			if (listener != null) {
				listener.onExpand(this, extra);
			}
		} else {
			ItemClickListener listener = this.itemClickListener;
			if (listener != null) {
				listener.onReplyItemClick(this, v, v.getTag(R.id.tag_obj));
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		expandView = (TextView) findViewById(R.id.expand_replies);
		if (expandView != null) {
			expandView.setOnClickListener(this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		ItemLongClickListener listener = this.itemLongClickListener;
		if (listener != null) {
			// Returns the listener's answer, so the listener decides whether the long press is
			// consumed; without a listener it is not consumed.
			return listener.onItemLongClick(this, v.getTag(R.id.tag_obj));
		}
		return false;
	}

	public interface ExpandListener<T> {
		void onExpand(ReplyListView replyListView, Object data);
	}

	public interface TextProvider<T> {
		String getRepliedName(T item);
		String getContent(T item);
		String getSenderName(T item);
	}

	public interface ItemClickListener<T> {
		void onReplyClick(T data, boolean isSenderClick);
		void onReplyItemClick(ReplyListView replyListView, View view, T data);
	}

	public interface ItemLongClickListener<T> {
		boolean onItemLongClick(ReplyListView replyListView, T data);
	}

	/**
	 * Clickable name span that colours its text and forwards clicks to the item listener with the
	 * item and its reply-mode flag.
	 */
	private static final class ReplySpan extends ClickableSpan {
		private int color;
		private ItemClickListener clickListener;
		private boolean replyMode;
		private Object data;
		private Object item;

		public ReplySpan(int color) {
			this.color = color;
		}

		public final void enableReplyMode() {
			this.replyMode = true;
		}

		public final void setClickListener(ItemClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public final void setItem(Object item) {
			this.item = item;
		}

		public final void setData(Object data) {
			this.data = data;
		}

		@Override
		public final void onClick(View widget) {
			ItemClickListener listener = this.clickListener;
			if (listener != null) {
				listener.onReplyClick(item, replyMode);
			}
		}

		@Override
		public final void updateDrawState(TextPaint ds) {
			if (color != 0) {
				ds.setColor(color);
			}
		}
	}
}
