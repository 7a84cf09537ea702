/*
 * Rebuilds Image objects through the Parcel constructor and makes typed Image arrays, as
 * Parcelable.Creator requires.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageCreator implements Parcelable.Creator<Image> {
    @Override
    public final Image createFromParcel(Parcel in) {
        return new Image(in);
    }

    @Override
    public final Image[] newArray(int size) {
        return new Image[size];
    }
}
