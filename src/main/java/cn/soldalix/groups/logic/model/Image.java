/*
 * Holds one local URI string that can be sent through a Parcel or serialized. ImageCreator,
 * exposed as CREATOR, rebuilds it from a Parcel.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Image implements Parcelable, Serializable {
    public static final Parcelable.Creator<Image> CREATOR = new ImageCreator();

    private String localUri;

    public Image() {
    }

    public Image(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLocalUri() {
        return localUri;
    }

    /**
     * Reads exactly the one string that writeToParcel writes, so the two must stay in the same
     * order. It runs from the constructor, so a subclass override runs before that subclass's
     * field initializers.
     */
    protected void readFromParcel(Parcel in) {
        localUri = in.readString();
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localUri);
    }
}
