/*
 * Models a feedback tile that shows either a savings amount or a fallback message. setupTile reads
 * the savings, its expiry and two texts, using zero for missing numbers and fixed German sentences
 * for missing texts. getFeedbackType derives the display mode from the savings value. The Parcel
 * methods carry all four fields after the parent's data.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CimFeedbackAdapter extends CimTileAdapter {

    public enum FeedbackType {
        SAVINGS,
        DISABLED
    }

    private Integer mSavings;
    private Integer mSavingsValidity;
    private String mTitle;
    private String mSubtitle;

    public CimFeedbackAdapter() {}

    public CimFeedbackAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        mSavings = data.optInt("savings", 0);
        // The expiry comes from the "savings_expire" key and is stored as a plain integer with no
        // unit conversion.
        mSavingsValidity = data.optInt("savings_expire", 0);
        mTitle =  data.optString("title", "Neue Wunder gibt's in Kürze!");
        mSubtitle =  data.optString("subtitle", "Schau Montagabend wieder rein.");
    }

    public FeedbackType getFeedbackType() {
        // Only a strictly positive amount selects SAVINGS: savings of 150 gives SAVINGS, while 0
        // (also the default for a missing key) or -5 gives DISABLED.
        return mSavings > 0 ? FeedbackType.SAVINGS : FeedbackType.DISABLED;
    }

    public Integer getSavings() {
        return mSavings;
    }

    public Integer getSavingsValidity() {
        return mSavingsValidity;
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
        dest.writeValue(this.mSavings);
        dest.writeValue(this.mSavingsValidity);
        dest.writeString(this.mTitle);
        dest.writeString(this.mSubtitle);
    }

    protected CimFeedbackAdapter(Parcel in) {
        super(in);
        this.mSavings = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mSavingsValidity = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mTitle = in.readString();
        this.mSubtitle = in.readString();
    }

    public static final Parcelable.Creator<CimFeedbackAdapter> CREATOR = new Parcelable.Creator<CimFeedbackAdapter>() {
        @Override
        public CimFeedbackAdapter createFromParcel(Parcel source) {
            return new CimFeedbackAdapter(source);
        }

        @Override
        public CimFeedbackAdapter[] newArray(int size) {
            return new CimFeedbackAdapter[size];
        }
    };
}
