/*
 * Rebuilds LocalContactsManager.ContactEntity objects from a Parcel through its Parcel
 * constructor, and allocates entity arrays of a requested size.
 */
package cn.soldalix.groups.logic;

import android.os.Parcel;
import android.os.Parcelable;

final class ContactEntityCreator implements Parcelable.Creator<LocalContactsManager.ContactEntity> {
    @Override
    public final LocalContactsManager.ContactEntity createFromParcel(Parcel source) {
        return new LocalContactsManager.ContactEntity(source);
    }

    @Override
    public final LocalContactsManager.ContactEntity[] newArray(int size) {
        return new LocalContactsManager.ContactEntity[size];
    }
}
