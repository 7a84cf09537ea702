/*
 * Gesture listener for the settings title that counts double taps on the fragment's shared counter
 * and, past a threshold, silently exports the database.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class TitleDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final SettingsFragment owner;

    TitleDoubleTapListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        final boolean handle;
        // Starting from 0, the first three double taps raise the count to 3, and later double taps
        // export.
        if (owner.doubleTapCount > 2) {
            owner.exportDatabase(true);
            handle = true;
        } else {
            owner.doubleTapCount++;
            handle = super.onDoubleTap(e);
        }
        return handle;
    }
}
