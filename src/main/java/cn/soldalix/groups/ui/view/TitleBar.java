/*
 * A title bar layout that keeps its centered title clear of the side buttons. After inflation it
 * finds the buttons and the title and registers for global layout. On each layout it measures how
 * far the buttons reach in from either edge, takes the larger distance, and narrows the title to
 * the width left between two such margins when the title is wider. findProgressBars must run
 * before showProgress has any effect.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.jalrovo.gz.yuyan.R;

public class TitleBar extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

	private View leftButton;
	private View rightButton;
	private View titleText;
	private View leftImgButton;
	private View rightImgButton;
	private ProgressBar leftProgress;
	private ProgressBar rightProgress;

	public TitleBar(Context context) {
		super(context);
		setClickable(true);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	public final void findProgressBars() {
		leftProgress = (ProgressBar) findViewById(R.id.title_left_progress);
		rightProgress = (ProgressBar) findViewById(R.id.title_right_progress);
	}

	/**
	 * true shows the left spinner and makes the right one invisible; false removes both.
	 */
	public final void showProgress(boolean showLeft) {
		if (leftProgress == null) {
			return;
		}
		if (showLeft) {
			leftProgress.setVisibility(View.VISIBLE);
			rightProgress.setVisibility(View.INVISIBLE);
		} else {
			leftProgress.setVisibility(View.GONE);
			rightProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (leftButton == null) {
			leftButton = findViewById(R.id.title_left_btn);
			rightButton = findViewById(R.id.title_right_btn);
			titleText = findViewById(R.id.title_text);
			leftImgButton = findViewById(R.id.title_left_img_btn);
			rightImgButton = findViewById(R.id.title_right_img_btn);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		int occupySpace = leftImgButton == null ? leftButton.getRight()
				: Math.max(leftButton.getRight(), leftImgButton.getRight());
		int rightBorder = rightImgButton == null ? rightButton.getLeft()
				: Math.min(rightButton.getLeft(), rightImgButton.getLeft());
		// For example, with width 720, left buttons ending at 100 and right buttons starting at
		// 600, the margins are 100 and 120. occupySpace becomes 120, and 720 - 240 = 480 is left
		// for the title. A rightBorder of 0 counts as no right margin.
		occupySpace = Math.max(occupySpace, rightBorder > 0 ? getMeasuredWidth() - rightBorder : 0);
		int availableSpace = getMeasuredWidth() - occupySpace * 2;
		int textWidth = titleText.getMeasuredWidth();
		if (availableSpace >= 0 && textWidth > availableSpace) {
			ViewGroup.LayoutParams lp = titleText.getLayoutParams();
			if (availableSpace != lp.width) {
				lp.width = availableSpace;
				titleText.setLayoutParams(lp);
			}
		}
	}
}
