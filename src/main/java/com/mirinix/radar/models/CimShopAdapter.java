/*
 * Describes one shop entry: an id, a title, an image address and an optional callback address
 * parsed from a JSON item. It also stores a tracking value in the inherited trackingAdditional
 * field. CimShopSliderAdapter builds its list of these from its "items" array. A missing "shop"
 * key leaves the id at -1, which isValid treats as invalid.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimShopAdapter extends CimTileAdapter
{
	public static final Parcelable.Creator<CimShopAdapter> CREATOR = new Parcelable.Creator<CimShopAdapter>()
	{
		public CimShopAdapter createFromParcel(Parcel source)
		{
			return new CimShopAdapter(source);
		}

		public CimShopAdapter[] newArray(int size)
		{
			return new CimShopAdapter[size];
		}
	};

	private Integer id;
	private String title;
	private Uri imageUrl;
	private Uri callback;

	public CimShopAdapter()
	{
		// required empty constructor
	}

	public CimShopAdapter(JSONObject tile)
	{
		super(tile);
	}

	@Override
	public void readJsonObject(JSONObject item)
	{
		// -1 is the sentinel isValid compares against, so a shop item without this key reads as
		// invalid.
		id = item.optInt("shop", -1);
		title = item.optString("title", "");
		trackingAdditional = item.optString("add1", "");
		imageUrl = Json.uriFromObject(item, "image_url");
		callback = Json.uriFromObject(item, "callback");
	}

	public boolean isValid()
	{
		return getId() > -1;
	}

	public Integer getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public Uri getImageUrl()
	{
		return imageUrl;
	}
	
	public Uri getCallback()
	{
		return callback;
	}
	
	/**
	 * Reports whether the "callback" key produced a Uri.
	 */
	public boolean hasCallback()
	{
		return getCallback() != null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		// The boxed id goes through writeValue so it reads back as an Integer; the order id,
		// title, image, callback matches the Parcel constructor.
		dest.writeValue(this.id);
		dest.writeString(this.title);
		dest.writeParcelable(this.imageUrl, 0);
		dest.writeParcelable(this.callback, 0);
	}

	protected CimShopAdapter(Parcel in)
	{
		super(in);
		this.id = (Integer) in.readValue(Integer.class.getClassLoader());
		this.title = in.readString();
		this.imageUrl = in.readParcelable(Uri.class.getClassLoader());
		this.callback = in.readParcelable(Uri.class.getClassLoader());
	}
}
