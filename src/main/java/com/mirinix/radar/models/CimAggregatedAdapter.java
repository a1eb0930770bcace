/*
 * Holds an aggregated category tile read from a JSON object: a category name and tree, an image
 * URI and a product counter, added on top of whatever the parent tile parses. setupTile fills
 * these fields from the tile data. Instances can be flattened to a Parcel and rebuilt through
 * CREATOR. The Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them, each after the parent's part.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimAggregatedAdapter extends CimTileAdapter {

    private String mCategoryName;
    private String mCategoryTree;
    private Uri mImageUrl;
    private Integer mProductCounter;
    public CimAggregatedAdapter() {}

    public CimAggregatedAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        mCategoryName = data.optString("category_name", "");
        mImageUrl = Json.uriFromObject(data, "image");
        mCategoryTree =  data.optString("category_tree", "");
        // A missing or non-numeric counter becomes -1, so -1 marks an unknown count rather than
        // zero products.
        mProductCounter = data.optInt("counter", -1);

    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getCategoryTree() {
        return mCategoryTree;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public Integer getProductCounter() {
        return mProductCounter;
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
        dest.writeString(this.mCategoryName);
        dest.writeString(this.mCategoryTree);
        dest.writeParcelable(this.mImageUrl, 0);
        // writeValue, unlike writeInt, records a type tag, so it can also carry a null counter,
        // such as the one left by the no-argument constructor.
        dest.writeValue(this.mProductCounter);
    }

    protected CimAggregatedAdapter(Parcel in) {
        super(in);
        this.mCategoryName = in.readString();
        this.mCategoryTree = in.readString();
        this.mImageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mProductCounter = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<CimAggregatedAdapter> CREATOR = new Parcelable.Creator<CimAggregatedAdapter>() {
        @Override
        public CimAggregatedAdapter createFromParcel(Parcel source) {
            return new CimAggregatedAdapter(source);
        }

        @Override
        public CimAggregatedAdapter[] newArray(int size) {
            return new CimAggregatedAdapter[size];
        }
    };
}
