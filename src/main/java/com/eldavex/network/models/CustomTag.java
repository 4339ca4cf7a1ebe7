/*
 * Tag model that travels in Android Parcels: the protected constructor reads id, name and
 * isSelected in the order writeToParcel writes them, and CREATOR hands each parcel to that
 * constructor.
 */
package com.eldavex.network.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A tag a team puts on plays. */
public class CustomTag implements Parcelable {
    public Integer id;
    public String name;
    /** Client state of the tag picker. */
    public boolean isSelected;

    public CustomTag() {
    }

    protected CustomTag(Parcel in) {
        // readValue lets a null id come back as null, which readInt could not do.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        // The boolean travels as an int, with 1 for true and 0 for false.
        isSelected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeInt(isSelected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomTag> CREATOR = new Creator<CustomTag>() {
        @Override
        public CustomTag createFromParcel(Parcel in) {
            return new CustomTag(in);
        }

        @Override
        public CustomTag[] newArray(int size) {
            return new CustomTag[size];
        }
    };
}
