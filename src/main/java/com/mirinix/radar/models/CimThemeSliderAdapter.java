/*
 * Builds a slider of themes from the "themes" array of the tile data. Each theme is retyped as
 * ThemeInSlider and the list is wrapped in a CimTilesListInSlider; the slider also reports itself
 * as a content tile. Unlike CimThemeFilterSliderAdapter, it reads a different key and has no
 * active-theme selection.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.CimTileType;
import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.CimTilesListInSlider;
import com.mirinix.radar.util.Json;

import java.util.ArrayList;

import org.json.JSONObject;

public class CimThemeSliderAdapter extends CimSliderAdapter<CimThemeAdapter>
{
	public static final Parcelable.Creator<CimThemeSliderAdapter> CREATOR = new Parcelable.Creator<CimThemeSliderAdapter>()
	{
		public CimThemeSliderAdapter createFromParcel(Parcel source)
		{
			return new CimThemeSliderAdapter(source);
		}

		public CimThemeSliderAdapter[] newArray(int size)
		{
			return new CimThemeSliderAdapter[size];
		}
	};

	public CimThemeSliderAdapter()
	{
		// required empty constructor
	}

	public CimThemeSliderAdapter(JSONObject tile)
	{
		super(tile);
	}

	@Override
	protected CimTilesList getCimTilesListFromJson(JSONObject data)
	{
		return new CimTilesListInSlider(getParsedItemsArrayList(data));
	}

	public CimThemeSliderAdapter(Parcel in)
	{
		super(in);
	}

	private ArrayList<CimThemeAdapter> getParsedItemsArrayList(JSONObject data)
	{
		// The key here is "themes", while CimThemeFilterSliderAdapter reads the same adapter type
		// from "items".
		ArrayList<CimThemeAdapter> themes = Json.propertyToArrayList("themes", data, CimThemeAdapter.class);

		for (CimThemeAdapter theme : themes)
		{
			// Each theme is retyped so its type marks it as an entry in this slider rather than a
			// standalone theme tile.
			theme.setType(CimTileType.ThemeInSlider);
		}

		return themes;
	}

	@Override
	public boolean isContentTile()
	{
		return true;
	}
}
