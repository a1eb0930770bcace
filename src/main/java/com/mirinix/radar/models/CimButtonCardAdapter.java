/*
 * Extends the banner tile with one extra button label read from the "button_text" key, defaulting
 * to an empty string. Its Parcel layout is the banner's data followed by that single string.
 * writeToParcel and the Parcel constructor each defer to the banner first and then handle the
 * label last.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CimButtonCardAdapter extends CimBannerAdapter {

    private String buttonText;

    public CimButtonCardAdapter() {
    }

    public CimButtonCardAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        buttonText = data.optString("button_text", "");
    }

    public String getButtonText() {
        return buttonText;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.buttonText);
    }

    protected CimButtonCardAdapter(Parcel in) {
        super(in);
        // Read last because writeToParcel appends the label after everything the banner writes.
        this.buttonText = in.readString();
    }

    public static final Parcelable.Creator<CimButtonCardAdapter> CREATOR = new Parcelable.Creator<CimButtonCardAdapter>() {
        @Override
        public CimButtonCardAdapter createFromParcel(Parcel source) {
            return new CimButtonCardAdapter(source);
        }

        @Override
        public CimButtonCardAdapter[] newArray(int size) {
            return new CimButtonCardAdapter[size];
        }
    };
}
