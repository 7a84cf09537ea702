/*
 * Pre-draw hook that stores the image's first positive measured height in its measuredHeight field
 * and then unregisters itself.
 */
package cn.soldalix.groups.ui.view;

import android.view.ViewTreeObserver;

final class MeasureHeightListener implements ViewTreeObserver.OnPreDrawListener {
    final LoadImage image;

    MeasureHeightListener(LoadImage paramValue) {
        this.image = paramValue;
    }

    public final boolean onPreDraw() {
        if (this.image.getMeasuredHeight() > 0) {
            this.image.measuredHeight = this.image.getMeasuredHeight();
            ViewTreeObserver localViewTreeObserver = this.image.getViewTreeObserver();
            localViewTreeObserver.removeOnPreDrawListener(this);
        }
        // Returning true lets every frame draw, including frames drawn before a height is known.
        return true;
    }
}
