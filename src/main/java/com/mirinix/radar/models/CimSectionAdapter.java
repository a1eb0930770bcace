/*
 * Holds a section tile that adds only a title to the base tile. The title is read from the "title"
 * key in setupTile, with an empty default, and carried through a Parcel after the superclass
 * fields.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CimSectionAdapter extends CimTileAdapter
{
	public static final Parcelable.Creator<CimSectionAdapter> CREATOR = new Parcelable.Creator<CimSectionAdapter>()
	{
		public CimSectionAdapter createFromParcel(Parcel source)
		{
			return new CimSectionAdapter(source);
		}

		public CimSectionAdapter[] newArray(int size)
		{
			return new CimSectionAdapter[size];
		}
	};


	private String mTitle;

	public CimSectionAdapter()
	{
		// required empty constructor
	}
	
	public CimSectionAdapter(JSONObject tile)
	{
		super(tile);
	}

	@Override
	protected void setupTile(JSONObject data)
	{
		super.setupTile(data);

		mTitle = data.optString("title", "");
	}

	public String getTitle()
	{
		return mTitle;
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
		// Must stay in step with the Parcel constructor, which reads the title right after the
		// superclass state.
		dest.writeString(mTitle);
	}

	protected CimSectionAdapter(Parcel in)
	{
		super(in);
		mTitle = in.readString();
	}
}
