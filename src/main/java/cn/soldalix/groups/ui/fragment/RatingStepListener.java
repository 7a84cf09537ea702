/*
 * Rounds any fractional rating up to the next whole star. For 2.5, 25 % 10 is 5, so the bar is set
 * to (int)(2.5 + 1) = 3. A whole value such as 3.0 leaves 0 and passes through, which also ends
 * the callback that setRating triggers.
 */
package cn.soldalix.groups.ui.fragment;

import android.widget.RatingBar;

final class RatingStepListener implements RatingBar.OnRatingBarChangeListener{

    RatingStepListener(ViewMessageFragment fragment) {
        this.fragment = fragment;
    }

    private final ViewMessageFragment fragment;

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        float temp = rating * 10 % 10;
        if (temp != 0) {
            ratingBar.setRating((int) (rating * 10 / 10 + 1));
        }
    }
}
