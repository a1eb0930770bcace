/*
 * Theme filter entry that adds a theme id to FilterItem's image URL, name and selected flag.
 * writeToParcel writes the inherited fields first and the id last, and the Parcel constructor
 * reads them in that same order, so the two must change together.
 */
package com.mirinix.wunderkauf.filters;

import android.os.Parcel;

/** A theme of the theme filter. */
public class Theme extends FilterItem {

    public long themeId;

    public Theme() {
    }

    protected Theme(Parcel in) {
        super(in);
        themeId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(themeId);
    }

    /**
     * Android uses this static CREATOR to rebuild Theme objects from a parcel, for example in
     * getParcelableArrayListExtra.
     */
    public static final Creator<Theme> CREATOR = new Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel in) {
            return new Theme(in);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };
}
