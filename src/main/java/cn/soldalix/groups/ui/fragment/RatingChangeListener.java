/*
 * Rating bar listener that rounds any fractional rating up to the next whole star.
 */
package cn.soldalix.groups.ui.fragment;

import android.widget.RatingBar;

final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    final CardMessageListFragment fragment;

    RatingChangeListener(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRatingChanged(RatingBar paramRatingBar, float paramFloat,
                                      boolean paramBoolean) {
        // rating*10 % 10 is non-zero for a fraction: 2.5 gives 5, so the rating becomes (int)(2.5
        // + 1) = 3, while 2.0 gives 0 and stays.
        float f = paramFloat * 10.0F % 10.0F;
        if (f != 0.0F) {
            paramFloat = (int) (10.0F * paramFloat / 10.0F + 1.0F);
            paramRatingBar.setRating(paramFloat);
        }
    }
}
