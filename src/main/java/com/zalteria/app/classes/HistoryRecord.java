/*
 * Holds one history entry (a start and an end long plus a Platform) and carries it through a
 * Parcel by writing the two longs and then the platform's enum constant name.
 */
package com.zalteria.app.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryRecord implements Parcelable {

    public HistoryRecord() {}

    // Parcelable implementation

    protected HistoryRecord(Parcel in) {
        // Reads in exactly the order writeToParcel writes; reordering either side shifts every
        // field.
        start = in.readLong();
        end = in.readLong();
        platform = Platform.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start);
        dest.writeLong(end);
        // Stored by name, so platform must be non-null when writing, and valueOf on read throws
        // for a name Platform does not define.
        dest.writeString(platform.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HistoryRecord> CREATOR = new Creator<HistoryRecord>() {
        @Override
        public HistoryRecord createFromParcel(Parcel in) {
            return new HistoryRecord(in);
        }

        @Override
        public HistoryRecord[] newArray(int size) {
            return new HistoryRecord[size];
        }
    };

    // Fields

    public long start, end;
    public Platform platform;
}
