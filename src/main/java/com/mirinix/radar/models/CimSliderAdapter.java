package com.mirinix.radar.models;

import android.os.Parcel;

import com.mirinix.radar.CimTilesList;

import org.json.JSONObject;

/**
 * Base for tiles that hold a horizontal list of child tiles plus a title.
 */
public abstract class CimSliderAdapter<T extends CimTileAdapter> extends CimTileAdapter
{
	private String title;
	private CimTilesList tilesList;

	public CimSliderAdapter()
	{
		// required empty constructor
	}

	public CimSliderAdapter(JSONObject tile)
	{
		super(tile);
	}

	@Override
	protected void setupTile(JSONObject data)
	{
		super.setupTile(data);

		this.title = data.optString("title", "");
		// The title is read before the subclass builds the list, and both come from the same data
		// object.
		this.tilesList = getCimTilesListFromJson(data);
	}

	protected abstract CimTilesList getCimTilesListFromJson(JSONObject data);
	
	public CimTilesList getTilesList()
	{
		return tilesList;
	}

	public String getTitle()
	{
		return title;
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

		// The title and then the tiles list are written after the superclass fields, and the
		// Parcel constructor reads them in that order.
		dest.writeString(title);
		dest.writeParcelable(tilesList, flags);
	}

	protected CimSliderAdapter(Parcel in)
	{
		super(in);

		title = in.readString();
		tilesList = in.readParcelable(CimTilesList.class.getClassLoader());
	}

}
