/*
 * Shop filter entry that adds a shop chain id to FilterItem's image URL, name and selected flag.
 * writeToParcel writes the inherited fields first and the id last, and the Parcel constructor
 * reads them in that same order, so the two must change together.
 */
package com.mirinix.wunderkauf.filters;

import android.os.Parcel;

/** A shop chain of the shop filter. */
public class Shop extends FilterItem {

    public long shopChainId;

    public Shop() {
    }

    protected Shop(Parcel in) {
        super(in);
        shopChainId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(shopChainId);
    }

    /**
     * Android uses this static CREATOR to rebuild Shop objects from a parcel, for example in
     * getParcelableArrayListExtra.
     */
    public static final Creator<Shop> CREATOR = new Creator<Shop>() {
        @Override
        public Shop createFromParcel(Parcel in) {
            return new Shop(in);
        }

        @Override
        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };
}
