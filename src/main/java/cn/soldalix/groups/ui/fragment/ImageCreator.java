/*
 * Parcelable creator that rebuilds ViewImagesFragment.Image objects through the Image(Parcel)
 * constructor and allocates typed Image arrays of the requested size.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageCreator implements Parcelable.Creator {
        @Override
        public ViewImagesFragment.Image createFromParcel(Parcel source) {
            return new ViewImagesFragment.Image(source);
        }

        @Override
        public ViewImagesFragment.Image[] newArray(int size) {
            return new ViewImagesFragment.Image[size];
        }
    }
