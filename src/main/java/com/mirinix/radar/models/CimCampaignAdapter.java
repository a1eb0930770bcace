/*
 * Represents a campaign tile, reported as a content tile, that carries a landing page URI, an
 * image URI and raw HTML text. setupTile reads these from the tile JSON after the parent's fields.
 * The Parcel methods carry them in the order landing page, image, HTML. The campaign slider parses
 * its items as instances of this class.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimCampaignAdapter extends CimTileAdapter {

    private Uri mLandingPageUrl;
    private Uri mImageUrl;
    private String mRawHtml;

    public CimCampaignAdapter() {}

    public CimCampaignAdapter(JSONObject tile) {
        super(tile);
    }

    public Uri getLandingPageUrl() {
        return mLandingPageUrl;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public String getRawHtml() {
        return mRawHtml;
    }

    @Override
    public boolean isContentTile() {
        return true;
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);
        // The landing page comes from the "action_url" key, the same key the banner uses for its
        // action URI.
        mLandingPageUrl = Json.uriFromObject(data, "action_url");
        mImageUrl = Json.uriFromObject(data, "image");
        // The HTML is kept as an unparsed string, and a missing key yields an empty string.
        mRawHtml = data.optString("raw_html", "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mLandingPageUrl, 0);
        dest.writeParcelable(this.mImageUrl, 0);
        dest.writeString(this.mRawHtml);
    }

    protected CimCampaignAdapter(Parcel in) {
        super(in);
        this.mLandingPageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mImageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mRawHtml = in.readString();
    }

    public static final Parcelable.Creator<CimCampaignAdapter> CREATOR = new Parcelable.Creator<CimCampaignAdapter>() {
        @Override
        public CimCampaignAdapter createFromParcel(Parcel source) {
            return new CimCampaignAdapter(source);
        }

        @Override
        public CimCampaignAdapter[] newArray(int size) {
            return new CimCampaignAdapter[size];
        }
    };
}
