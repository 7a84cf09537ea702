/*
 * Vertical index strip of 29 characters that scrolls a ListView as it is touched. Touch down and
 * move map the y position to a character, tell the section listener, and jump the list to the
 * matching section of its SectionIndexer; touch up and cancel tell the listener that the touch has
 * ended. attachTo supplies the list and the indexer whose sections are matched against the
 * characters. SectionTipController is such a listener: it shows the touched character in a tip
 * TextView and hides the tip 500 ms after the touch ends.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.jalrovo.gz.yuyan.R;

public class SectionIndexerView extends ImageView {
	
	public SectionIndexerView(Context context) {
		super(context);
	}

	public SectionIndexerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionIndexerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private SectionIndexer indexer;
	private ListView listView;
	private IndexBar.OnSectionTouchListener sectionListener;
	private IndexBar.OnVisibilityChangedListener visibilityListener;
	private Object[] sections;
	private int lastBottom;

	private void selectSection(MotionEvent event) {
		if (sectionListener == null) {
			return;
		}
		// Each character gets an equal band of the height. For example, height 580 gives bands of
		// 20 px, so y = 45 maps to index 2, 'A'; touches above or below the strip are ignored.
		int sectionIndex = (int) (event.getY() / (getHeight() / INDEX_CHARS.length));
		if (sectionIndex >= INDEX_CHARS.length || sectionIndex < 0) {
			return;
		}
		char sectionChar = INDEX_CHARS[sectionIndex];
		sectionListener.onSectionTouched(sectionChar);

		ListView listView;
		switch (sectionChar) {
		// '@' jumps to the top of the list, but only when the list has header views.
		case '@':
			listView = this.listView;
			if (listView != null) {
				if (listView.getCount() > 0 && listView.getHeaderViewsCount() > 0) {
					listView.setSelection(0);
				}
			}
			break;
		default:
			listView = this.listView;
			String sectionString = String.valueOf(sectionChar);
			if (sections != null && sections.length > 0) {
				int i = 0;
				for (Object value : sections) {
					// Matches the first section whose text is contained in the touched character's
					// string. Its position is then offset by the header count, because
					// setSelection counts header views.
					if (sectionString.contains(String.valueOf(value))) {
						int position = indexer.getPositionForSection(i);
						if (position >= 0) {
							listView.setSelection(position + listView.getHeaderViewsCount());
						}
						break;
					}
					i++;
				}
			}
			break;
		}
	}

	/**
	 * The sections are read only here, so this must be called again if the indexer's sections
	 * change.
	 */
	public final void setIndexer(SectionIndexer indexer) {
		this.indexer = indexer;
		this.sections = indexer.getSections();
	}

	public final void attachTo(SectionIndexer indexer, ListView listView) {
		this.listView = listView;
		setIndexer(indexer);
	}

	public final void setSectionListener(IndexBar.OnSectionTouchListener sectionListener) {
		this.sectionListener = sectionListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			selectSection(event);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (sectionListener != null) {
				sectionListener.onTouchUp();
			}
			setPressed(false);
			break;

		case MotionEvent.ACTION_MOVE:
			selectSection(event);
			break;

		default:
			handled = super.onTouchEvent(event);
			break;
		}

		return handled;
	}

	private static final char[] INDEX_CHARS = { '@', '*', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#' };

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean result = false;
		// A frame whose bottom is above the largest bottom seen so far is refused and the old
		// frame is kept, so the bottom edge never moves up.
		if (b < lastBottom) {
			return false;
		} else {
			lastBottom = b;
			result = super.setFrame(l, t, r, b);
		}
		return result;
	}
	
	@Override
	public void setVisibility(int visibility) {
		boolean change = (visibility != getVisibility());
		super.setVisibility(visibility);
		if (change && visibilityListener != null) {
			IndexBar.OnVisibilityChangedListener listener = this.visibilityListener;
		}
	}
	
	public static final class SectionTipController implements IndexBar.OnSectionTouchListener {

		private TextView tipView;
		private int hideDelay;
		private Runnable hideTask;
		
		public SectionTipController(TextView tipView) {
			this.tipView = tipView;
			// The tip hides 500 ms after the touch ends, and a new touch within that time removes
			// the pending hide.
			hideDelay = 500;
			hideTask = new IndexerRunnable(this);
		}
		
		final void hideTip() {
			tipView.setVisibility(View.GONE);
		}
		
		@Override
		public final void onTouchUp() {
			TextView tipView = this.tipView;
			if (tipView != null) {
				if (hideDelay > 0) {
					tipView.postDelayed(hideTask, hideDelay);
				} else {
					hideTip();
				}
			}
		}

		@Override
		public final void onSectionTouched(char sectionChar) {
			TextView tipView = this.tipView;
			if (tipView != null) {
				if (hideDelay > 0) {
					tipView.removeCallbacks(hideTask);
				}
				if (tipView.getVisibility() != View.VISIBLE) {
					tipView.setVisibility(View.VISIBLE);
				}
				// '@' and '*' show string resources in place of the character itself.
				if (sectionChar == '@') {
					tipView.setText(R.string.list_section_search);
				} else if (sectionChar == '*') {
					tipView.setText(R.string.list_section_teacher_tip);
				} else {
					tipView.setText(String.valueOf(sectionChar));
				}
			}
		}
	}
}
