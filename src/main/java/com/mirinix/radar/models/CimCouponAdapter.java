/*
 * Models a rateable coupon tile with an id, a title, discount text, a coupon id, an image URI and
 * a URI under the "coupies_url" key. Parsing from JSON runs through the rateable parent first and
 * then fills these fields. The Parcel methods append them after the parent's data in the order id,
 * title, discount, coupon id, image, coupon URI.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimCouponAdapter extends CimRateableAdapter {

    private Integer mId;
    private String mTitle;
    private String mDiscount;
    private Integer mCouponId;
    private Uri mImageUrl;
    private Uri mCoupiesUrl;
    public CimCouponAdapter() {}

    public CimCouponAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        // Both numeric ids fall back to -1 when the key is absent or not numeric, so callers can
        // test for -1 instead of for null.
        mId = data.optInt("id", -1);
        mTitle = data.optString("title", "");
        mImageUrl = Json.uriFromObject(data, "image");
        // The discount is kept as text, as given, not as a number, and a missing key gives an
        // empty string.
        mDiscount = data.optString("discount", "");
        mCoupiesUrl = Json.uriFromObject(data, "coupies_url");
        mCouponId = data.optInt("coupon_id",-1);
    }

    public Integer getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDiscount() {
        return mDiscount;
    }

    public Integer getCouponId() {
        return mCouponId;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public Uri getCoupiesUrl() {
        return mCoupiesUrl;
    }

    @Override
    public boolean isContentTile() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The Integer ids go through writeValue so that a null left by the no-argument constructor
        // survives the round trip; the constructor below casts readValue back to Integer.
        dest.writeValue(this.mId);
        dest.writeString(this.mTitle);
        dest.writeString(this.mDiscount);
        dest.writeValue(this.mCouponId);
        dest.writeParcelable(this.mImageUrl, 0);
        dest.writeParcelable(this.mCoupiesUrl, 0);
    }

    protected CimCouponAdapter(Parcel in) {
        super(in);
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mTitle = in.readString();
        this.mDiscount = in.readString();
        this.mCouponId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mImageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mCoupiesUrl = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<CimCouponAdapter> CREATOR = new Parcelable.Creator<CimCouponAdapter>() {
        @Override
        public CimCouponAdapter createFromParcel(Parcel source) {
            return new CimCouponAdapter(source);
        }

        @Override
        public CimCouponAdapter[] newArray(int size) {
            return new CimCouponAdapter[size];
        }
    };
}
