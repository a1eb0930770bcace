/*
 * Holds a text banner tile: a title and two colors. The colors are read from the tile data as
 * strings and stored as packed color ints. Only the ints are parceled, so a restored banner does
 * not parse color strings again.
 */
package com.mirinix.radar.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CimTextBannerAdapter extends CimTileAdapter
{
	public static final Parcelable.Creator<CimTextBannerAdapter> CREATOR = new Parcelable.Creator<CimTextBannerAdapter>()
	{
		public CimTextBannerAdapter createFromParcel(Parcel source)
		{
			return new CimTextBannerAdapter(source);
		}

		public CimTextBannerAdapter[] newArray(int size)
		{
			return new CimTextBannerAdapter[size];
		}
	};

	private int bgColor;
	private int titleColor;
	private String title;

	public CimTextBannerAdapter()
	{
		// required empty constructor
	}

	public CimTextBannerAdapter(JSONObject tile)
	{
		super(tile);
	}

	// determine what to show on the tile
	@Override
	protected void setupTile(JSONObject data)
	{
		super.setupTile(data);

		
		this.title = data.optString("title", "");

		String titleColorStr = data.optString("title_color", "#ffffff");
		// Color.parseColor throws IllegalArgumentException on a string it cannot read, so a
		// malformed title_color makes setupTile fail, while a missing key uses the default shown.
		this.titleColor = Color.parseColor(titleColorStr);

		String bgColorStr = data.optString("bg_color", "#ffb700");
		// Same rule for the background: a missing bg_color uses the default, but an unreadable
		// value throws.
		this.bgColor = Color.parseColor(bgColorStr);
	}

	public String getTitle()
	{
		return title;
	}

	public int getTitleColor()
	{
		return titleColor;
	}

	public int getBgColor()
	{
		return bgColor;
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

		// The order bgColor, titleColor, title must match the Parcel constructor below.
		dest.writeInt(this.bgColor);
		dest.writeInt(this.titleColor);
		dest.writeString(this.title);
	}

	protected CimTextBannerAdapter(Parcel in)
	{
		super(in);

		this.bgColor = in.readInt();
		this.titleColor = in.readInt();
		this.title = in.readString();
	}
}
