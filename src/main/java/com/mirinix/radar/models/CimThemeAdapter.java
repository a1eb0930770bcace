/*
 * Describes one theme: id, display name, image address, offer count and optional callback, all
 * read from the tile data in setupTile. The theme sliders build lists of these and retype them.
 * CimThemeFilterSliderAdapter also sets isActive through setIsActive to mark the selected theme.
 * Only id, title, image, offers and callback go into the Parcel, so isActive and showSectionHeader
 * are false on a restored instance.
 */
package com.mirinix.radar.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.util.Json;

import org.json.JSONObject;

public class CimThemeAdapter extends CimTileAdapter
{
	public static final Parcelable.Creator<CimThemeAdapter> CREATOR = new Parcelable.Creator<CimThemeAdapter>()
	{
		public CimThemeAdapter createFromParcel(Parcel source)
		{
			return new CimThemeAdapter(source);
		}

		public CimThemeAdapter[] newArray(int size)
		{
			return new CimThemeAdapter[size];
		}
	};

	private boolean showSectionHeader = false;
	private boolean isActive;
	private Integer id;
	private String title;
	private Uri imageUrl;
	private Integer offers;
	private Uri callback;

	public CimThemeAdapter()
	{
		// required empty constructor
	}

	protected CimThemeAdapter(Parcel in)
	{
		super(in);

		// Read in the same order writeToParcel writes them, right after the superclass state.
		this.id = (Integer) in.readValue(Integer.class.getClassLoader());
		this.title = in.readString();
		this.imageUrl = in.readParcelable(Uri.class.getClassLoader());
		this.offers = (Integer) in.readValue(Integer.class.getClassLoader());
		this.callback = in.readParcelable(Uri.class.getClassLoader());
	}

	public CimThemeAdapter(JSONObject tile)
	{
		super(tile);
	}

	public boolean isActive()
	{
		return this.isActive;
	}

	public void setIsActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	@Override
	protected void setupTile(JSONObject data)
	{
		super.setupTile(data);

		// A missing id becomes -1, which isValid rejects and which also marks the theme active
		// below.
		id = data.optInt("id", -1);
		title = data.optString("display_name", "");
		imageUrl = Json.uriFromObject(data, "image_url");
		offers = data.optInt("offers", -1);
		callback = Json.uriFromObject(data, "callback");

		// A theme with id -1 starts active and one with id 5 starts inactive;
		// CimThemeFilterSliderAdapter.setCurrentlyActiveTheme later overwrites this flag.
		isActive = id.intValue() == -1;
	}

	@Override
	public boolean isContentTile()
	{
		return true;
	}

	public boolean isValid()
	{
		return this.getId() > -1;
	}

	public Integer getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public Integer getOffers() { return offers; }

	public Uri getImageUrl()
	{
		return imageUrl;
	}

	public Uri getCallback()
	{
		return callback;
	}
	
	public boolean hasCallback()
	{
		return getCallback() != null;
	}

	public boolean showSectionHeader()
	{
		return this.showSectionHeader;
	}

	public void setShowSectionHeader(boolean value)
	{
		this.showSectionHeader = value;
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

		// The order id, title, image, offers, callback must match the Parcel constructor above;
		// boxed values use writeValue so they read back as Integer.
		dest.writeValue(this.id);
		dest.writeString(this.title);
		dest.writeParcelable(this.imageUrl, 0);
		dest.writeValue(this.offers);
		dest.writeParcelable(this.callback, 0);
	}
}
