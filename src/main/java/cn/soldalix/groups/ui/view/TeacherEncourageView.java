/*
 * Shows one numbered questionnaire item with a five-star rating bar and reports the chosen score
 * as a whole number. Child views are looked up in onFinishInflate, so the view must be inflated
 * from a layout holding key and rating_bar before bind or getScore is called. bind hides the view
 * for a null item; otherwise it sets the numbered title and clears the rating.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.jalrovo.gz.yuyan.R;

/**
 * 老师鼓励
 */
public class TeacherEncourageView extends LinearLayout implements RatingBar.OnRatingBarChangeListener {
	
	private TextView keyView;
	private RatingBar ratingBar;
	
	public TeacherEncourageView(Context context) {
		super(context);
	}

	public TeacherEncourageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TeacherEncourageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    public TeacherEncourageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Truncates the rating; for example, 3.0 gives 3.
     */
    public final int getScore() {
    	return (int) ratingBar.getRating();
    }

    public final void bind(int i, QuestionnaireResult.QuestionItem questionItem) {
        if (questionItem == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        keyView.setText(i + "." + StringUtils.nullToEmpty(questionItem.getTitle()));
        ratingBar.setNumStars(5);
        ratingBar.setRating(0);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        keyView = (TextView) findViewById(R.id.key);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
    }

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean isTouch) {
		// A rating with a fraction is moved up to the next whole star: 2.5 gives 2.5 + 1 = 3.5,
		// which is set as 3. Whole ratings pass through unchanged, so the repeated call with 3
		// changes nothing.
		if (rating * 10 % 10 != 0) {
			rating = rating * 10 / 10 + 1;
			ratingBar.setRating((int) rating);
		}
	}

}
