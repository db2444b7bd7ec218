/*
 * Moves a person across parcels, such as intent extras and fragment arguments. writeToParcel
 * writes the six fields in a fixed order, and the Parcel constructor reads them back in the same
 * order, so the two must change together. The online flag travels as the int 0 or 1, and platform
 * travels by its enum constant name.
 */
package com.zalteria.app.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A watched or found person of the social network.
 */
public class VKUser implements Parcelable {

    public String id;
    public String name;
    public String photo;
    public boolean online;
    public int notifications;
    public Platform platform;

    public VKUser() {}

    protected VKUser(Parcel in) {
        id = in.readString();
        name = in.readString();
        photo = in.readString();
        // Any non-zero int reads as online; writeToParcel itself writes only 1 or 0.
        online = in.readInt() != 0;
        notifications = in.readInt();
        platform = Platform.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeInt(online ? 1 : 0);
        dest.writeInt(notifications);
        // platform must be non-null when the object is written, since name() is called on it.
        dest.writeString(platform.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VKUser> CREATOR = new Creator<VKUser>() {
        @Override
        public VKUser createFromParcel(Parcel in) {
            return new VKUser(in);
        }

        @Override
        public VKUser[] newArray(int size) {
            return new VKUser[size];
        }
    };
}
