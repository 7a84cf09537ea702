/*
 * Listener that rounds any fractional rating up to the next whole star.
 */
package cn.soldalix.groups.ui.fragment;

import android.widget.RatingBar;

final class RatingBarListener implements RatingBar.OnRatingBarChangeListener {
    final OfficialAccountMessageFragment host;

    RatingBarListener(OfficialAccountMessageFragment fragment) {
        host = fragment;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // rating * 10 % 10 is zero only for whole values: 2.5 gives 25 % 10 = 5, so the bar is set
        // to (int)(2.5 + 1) = 3; the resulting 3.0 gives 0 and is left alone.
        if (rating * 10 % 10 != 0) {
            ratingBar.setRating((int) (((rating * 10) / 10) + 1));
        }
    }
}
