/*
 * Describes a header tile with a title, a subtitle, a main image URI and an icon URI taken from
 * the tile's JSON data. setupTile adds these after the parent's parsing and uses empty strings for
 * missing texts. The Parcel methods move the fields in a fixed order that differs from the parsing
 * order: title, subtitle, image, icon.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimHeaderAdapter extends CimTileAdapter {

    private String mTitle;
    private String mSubtitle;
    private Uri mImageUrl;
    private Uri mIconUrl;

    public CimHeaderAdapter() {}

    public CimHeaderAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        mImageUrl = Json.uriFromObject(data, "image");
        mIconUrl = Json.uriFromObject(data, "icon");
        mTitle = data.optString("title", "");
        mSubtitle = data.optString("subtitle", "");
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public Uri getIconUrl() {
        return mIconUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This write order is the contract with the Parcel constructor. Swapping two writes of the
        // same type, such as the two URIs, would not fail but would silently exchange their
        // values.
        dest.writeString(this.mTitle);
        dest.writeString(this.mSubtitle);
        dest.writeParcelable(this.mImageUrl, 0);
        dest.writeParcelable(this.mIconUrl, 0);
    }

    protected CimHeaderAdapter(Parcel in) {
        super(in);
        this.mTitle = in.readString();
        this.mSubtitle = in.readString();
        this.mImageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mIconUrl = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<CimHeaderAdapter> CREATOR = new Parcelable.Creator<CimHeaderAdapter>() {
        @Override
        public CimHeaderAdapter createFromParcel(Parcel source) {
            return new CimHeaderAdapter(source);
        }

        @Override
        public CimHeaderAdapter[] newArray(int size) {
            return new CimHeaderAdapter[size];
        }
    };
}
