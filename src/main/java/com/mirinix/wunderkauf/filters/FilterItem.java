package com.mirinix.wunderkauf.filters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a filter list: a shop or a theme that the user can select. The lists travel between
 * screens as parcels and are kept in the settings as Gson JSON, so the subclasses carry their own
 * CREATOR and only plain fields.
 */
public abstract class FilterItem implements Parcelable {

    public String imageUrl;

    public String displayName;

    public boolean selected;

    protected FilterItem() {
    }

    protected FilterItem(Parcel in) {
        imageUrl = in.readString();
        displayName = in.readString();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(displayName);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
