/*
 * Parcelable creator that rebuilds PagerSlidingTabStrip saved state from a parcel and makes typed
 * arrays of it for the framework.
 */
package cn.soldalix.groups.ui.view;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel paramParcel) {
        return new PagerSlidingTabStrip.SavedState(paramParcel);
    }

    @Override
    public Object[] newArray(int paramInt) {
        return new PagerSlidingTabStrip.SavedState[paramInt];
    }
}
