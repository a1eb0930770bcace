/*
 * Models a rateable offer tile and converts it between JSON and a Parcel in both directions.
 * setupTile reads the id, prices, link, texts, image, an optional nested shop object, optional
 * theme ids, a UGC image flag and two validity dates. toJSON writes most of these back into the
 * parent's data object. writeToParcel and the Parcel constructor mirror each other field by field.
 * Parsing and serialising share the KEY_ constants, so both sides use the same names.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CimOfferAdapter extends CimRateableAdapter {

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PRICE = "price";
    private static final String KEY_ORIGINAL_PRICE = "original_price";
    private static final String KEY_VALID_FROM = "valid_from";
    private static final String KEY_VALID_TO = "valid_to";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_IS_UGC_IMAGE = "is_ugc_image";
    private static final String KEY_SHOP = "shop";
    private static final String KEY_SHOP_NAME = "name";
    /**
     * This is the same string as KEY_IMAGE, but it is looked up in the nested shop object rather
     * than in the tile data.
     */
    private static final String KEY_SHOP_IMAGE = "image";
    private static final String KEY_LINK = "link";
    private static final String KEY_THEMES = "themes";

    private Integer mId;
    private String mTitle;
    private String mDescription;
    private Integer mOfferPrice;
    private Integer mOriginalPrice;
    private Date mValidFrom;
    private Date mValidTo;
    private Uri mImageUrl;
    private Boolean mIsUgcImage;
    private String mShopName;
    private String mShopImage;
    private String mLink;
    private ArrayList<Integer> mThemes;

    public CimOfferAdapter() {}

    public CimOfferAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected void setupTile(JSONObject data) {
        super.setupTile(data);

        // These calls pass no fallback, so a missing id or price becomes 0 and a missing link
        // becomes an empty string; the title and description state their empty default explicitly
        // instead.
        mId = data.optInt(KEY_ID);
        mOfferPrice = data.optInt(KEY_PRICE);
        mOriginalPrice = data.optInt(KEY_ORIGINAL_PRICE);
        mLink = data.optString(KEY_LINK);
        mTitle = data.optString(KEY_TITLE, "");
        mDescription = data.optString(KEY_DESCRIPTION, "");
        mImageUrl = Json.uriFromObject(data, KEY_IMAGE);

        // Without a shop object the shop name and image stay null, and toJSON then skips the shop
        // block.
        JSONObject shop = data.optJSONObject(KEY_SHOP);
        if (shop!=null) {
            mShopName = shop.optString(KEY_SHOP_NAME,"");
            mShopImage = shop.optString(KEY_SHOP_IMAGE,"");
        }
        JSONArray themes = data.optJSONArray(KEY_THEMES);
        // mThemes stays null when the key is absent and becomes an empty list for an empty array,
        // so callers can tell the two cases apart.
        if (themes != null) {
            mThemes = new ArrayList<>();
            for(int i = 0 ; i< themes.length(); i++){
                try {
                    // A JSONException from get is printed and that element is skipped, so the
                    // remaining themes are still collected.
                    mThemes.add((Integer)themes.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mIsUgcImage = data.optBoolean(KEY_IS_UGC_IMAGE, false);
        mValidFrom = Json.dateFromObject(data, KEY_VALID_FROM);
        mValidTo = Json.dateFromObject(data, KEY_VALID_TO);
    }

    public Integer getId() {
        return mId;
    }

    public String getLink() {
        return mLink;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getOfferPrice() {
        return mOfferPrice;
    }

    public Integer getOriginalPrice() {
        return mOriginalPrice;
    }

    public Date getValidFrom() {
        return mValidFrom;
    }

    public Date getValidTo() {
        return mValidTo;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public Boolean getIsUgcImage() {
        return mIsUgcImage;
    }

    public String getShopName() {
        return mShopName;
    }

    public ArrayList<Integer> getThemes() {
        return mThemes;
    }

    @Override
    public boolean isContentTile() {
        return true;
    }

    @Override
    public JSONObject toJSON() {
        // Starts from the parent's JSON and reuses its data object when one is present, so keys
        // that parent classes wrote under KEY_DATA are kept and these fields are added to them.
        JSONObject result = super.toJSON();

        JSONObject data = result.optJSONObject(KEY_DATA);
        if (data == null) {
            data = new JSONObject();
        }

        try {
            // With org.json, putting a null value removes the key, so a field that was never set,
            // such as after the no-argument constructor, is simply absent from the output.
            data.put(KEY_ID, mId);
            data.put(KEY_TITLE, mTitle);
            data.put(KEY_DESCRIPTION, mDescription);
            data.put(KEY_PRICE, mOfferPrice);
            data.put(KEY_ORIGINAL_PRICE, mOriginalPrice);
            data.put(KEY_LINK, mLink);

            String validFrom = Json.stringFromDate(mValidFrom);
            if (validFrom != null) {
                data.put(KEY_VALID_FROM, validFrom);
            }

            String validTo = Json.stringFromDate(mValidTo);
            if (validTo != null) {
                data.put(KEY_VALID_TO, validTo);
            }

            if (mImageUrl != null) {
                data.put(KEY_IMAGE, mImageUrl.toString());
            }

            data.put(KEY_IS_UGC_IMAGE, mIsUgcImage);

            // The shop block is written only for a non-empty name; a shop that has an image but an
            // empty name is dropped entirely.
            if (mShopName != null && mShopName.length() > 0) {
                JSONObject shop = new JSONObject();
                shop.put(KEY_SHOP_NAME, mShopName);
                shop.put(KEY_SHOP_IMAGE, mShopImage);
                data.put(KEY_SHOP, shop);
            }

            // The data object is put again because a freshly created one is not yet attached to
            // result.
            result.put(KEY_DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.mId);
        dest.writeString(this.mTitle);
        dest.writeString(this.mDescription);
        dest.writeString(this.mLink);
        dest.writeValue(this.mOfferPrice);
        dest.writeValue(this.mOriginalPrice);
        // A null date is written as -1, and the constructor turns -1 back into null. A Date whose
        // getTime() is 1000 is written as 1000 and read back as new Date(1000).
        dest.writeLong(this.mValidFrom != null ? this.mValidFrom.getTime() : -1);
        dest.writeLong(this.mValidTo != null ? this.mValidTo.getTime() : -1);
        dest.writeParcelable(this.mImageUrl, 0);
        dest.writeValue(this.mIsUgcImage);
        dest.writeString(this.mShopName);
        dest.writeString(this.mShopImage);
        // writeList stores the boxed theme ids with type tags and also handles a null list, so the
        // list comes back either null or with its Integers intact.
        dest.writeList(this.mThemes);
    }

    /**
     * Reads in writeToParcel's order: id, title, description, link, both prices, both dates,
     * image, UGC flag, shop name and shop image, then the theme ids.
     */
    protected CimOfferAdapter(Parcel in) {
        // The parent's state is read first because writeToParcel writes it first; any change in
        // the order or type of a write must be mirrored here.
        super(in);
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mTitle = in.readString();
        this.mDescription = in.readString();
        this.mLink = in.readString();
        this.mOfferPrice = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mOriginalPrice = (Integer) in.readValue(Integer.class.getClassLoader());
        long tmpMValidFrom = in.readLong();
        this.mValidFrom = tmpMValidFrom == -1 ? null : new Date(tmpMValidFrom);
        long tmpMValidTo = in.readLong();
        this.mValidTo = tmpMValidTo == -1 ? null : new Date(tmpMValidTo);
        this.mImageUrl = in.readParcelable(Uri.class.getClassLoader());
        this.mIsUgcImage = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mShopName = in.readString();
        this.mShopImage = in.readString();
        this.mThemes = in.readArrayList(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<CimOfferAdapter> CREATOR = new Parcelable.Creator<CimOfferAdapter>() {
        @Override
        public CimOfferAdapter createFromParcel(Parcel source) {
            return new CimOfferAdapter(source);
        }

        @Override
        public CimOfferAdapter[] newArray(int size) {
            return new CimOfferAdapter[size];
        }
    };
}
