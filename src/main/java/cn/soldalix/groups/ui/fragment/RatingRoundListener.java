/*
 * Rounds a fractional rating up to the next whole star: 2.5 gives 25 % 10 = 5, so it becomes
 * (int)3.5 = 3; whole values such as 3.0 pass through unchanged.
 */
package cn.soldalix.groups.ui.fragment;

import android.widget.RatingBar;

final class RatingRoundListener implements RatingBar.OnRatingBarChangeListener {
    final CourseInfoFragment fragment;

    RatingRoundListener(CourseInfoFragment courseInfoFragment) {
        fragment = courseInfoFragment;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingbar, float rating, boolean fromUser) {
        if (rating * 10 % 10 != 0)//判断是否整数
            ratingbar.setRating((int) ((rating * 10) / 10 + 1));//向上取整
    }
}
