/*
 * Describes a banner tile: an action URI, an image URI and a title, parsed from the tile's JSON
 * data after the parent's fields. The same three values are written to a Parcel and read back in
 * the order action, image, title, following the parent's data. CREATOR rebuilds instances through
 * the Parcel constructor.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimBannerAdapter extends CimTileAdapter {

    private Uri mActionUrl;
    private Uri mImageUrl;
    private String mTitle;

    public CimBannerAdapter() {}

    public CimBannerAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        mActionUrl = Json.uriFromObject(data, "action_url");
        mImageUrl = Json.uriFromObject(data, "image");
        // A missing title becomes an empty string, never null, for tiles built from JSON.
        mTitle = data.optString("title", "");
    }

    public Uri getActionUrl() {
        return mActionUrl;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mActionUrl, 0);
        dest.writeParcelable(this.mImageUrl, 0);
        dest.writeString(this.mTitle);
    }

    /**
     * Subclasses such as the button card call this first and then read their own trailing fields,
     * so its reads must stay aligned with writeToParcel.
     */
    protected CimBannerAdapter(Parcel in) {
        super(in);
        this.mActionUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mImageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mTitle = in.readString();
    }

    public static final Parcelable.Creator<CimBannerAdapter> CREATOR = new Parcelable.Creator<CimBannerAdapter>() {
        @Override
        public CimBannerAdapter createFromParcel(Parcel source) {
            return new CimBannerAdapter(source);
        }

        @Override
        public CimBannerAdapter[] newArray(int size) {
            return new CimBannerAdapter[size];
        }
    };
}
