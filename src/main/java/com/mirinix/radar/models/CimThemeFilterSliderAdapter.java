/*
 * Builds a slider of themes from the "items" array, retypes each as ThemeInFilterSlider and lets
 * the caller mark the selected theme. setCurrentlyActiveTheme walks the slider's tiles list and
 * resets isActive on every theme in it. Afterwards only themes whose id equals the given id are
 * active.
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

public class CimThemeFilterSliderAdapter extends CimSliderAdapter<CimThemeAdapter>
{
	public static final Parcelable.Creator<CimThemeFilterSliderAdapter> CREATOR = new Parcelable.Creator<CimThemeFilterSliderAdapter>()
	{
		public CimThemeFilterSliderAdapter createFromParcel(Parcel source)
		{
			return new CimThemeFilterSliderAdapter(source);
		}

		public CimThemeFilterSliderAdapter[] newArray(int size)
		{
			return new CimThemeFilterSliderAdapter[size];
		}
	};

	public CimThemeFilterSliderAdapter()
	{
		// required empty constructor
	}

	public CimThemeFilterSliderAdapter(JSONObject tile)
	{
		super(tile);
	}

	public CimThemeFilterSliderAdapter(Parcel source)
	{
		super(source);
	}

	@Override
	protected CimTilesList getCimTilesListFromJson(JSONObject data)
	{
		return new CimTilesListInSlider(getParsedItemsArrayList(data));
	}

	protected ArrayList<CimThemeAdapter> getParsedItemsArrayList(JSONObject data)
	{
		ArrayList<CimThemeAdapter> themes = Json.propertyToArrayList("items", data, CimThemeAdapter.class);

		for (CimThemeAdapter theme : themes)
		{
			// The type marks each theme as an entry in the filter slider rather than the plain
			// theme slider.
			theme.setType(CimTileType.ThemeInFilterSlider);
		}

		return themes;
	}

	public void setCurrentlyActiveTheme(int themeId)
	{
		// Needs the tiles list to be set, which setupTile or the Parcel constructor does; entries
		// that are not themes are left untouched.
		for(Object adapter : this.getTilesList().getAdapters())
		{
			if(adapter instanceof CimThemeAdapter)
			{
				CimThemeAdapter themeAdapter = (CimThemeAdapter) adapter;
				// getId returns an Integer, which == unboxes to compare with the int argument; a
				// theme with id 7 becomes active only when themeId is 7, and every other theme is
				// switched off.
				themeAdapter.setIsActive(themeAdapter.getId() == themeId);
			}
		}
	}
}
