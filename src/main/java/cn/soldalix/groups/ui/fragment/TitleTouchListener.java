/*
 * Forwards every touch on the settings title to the double-tap detector, whose return value
 * decides whether the view keeps receiving the rest of the gesture.
 */
package cn.soldalix.groups.ui.fragment;

import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.view.View;

final class TitleTouchListener implements View.OnTouchListener {
    final SettingsFragment owner;
    final GestureDetectorCompat titleDoubleTapDetector;

    TitleTouchListener(SettingsFragment owner, GestureDetectorCompat titleDoubleTapDetector) {
        this.owner = owner;
        this.titleDoubleTapDetector = titleDoubleTapDetector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return titleDoubleTapDetector.onTouchEvent(event);
    }
}
