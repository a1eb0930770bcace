/*
 * Builds a slider of shops from the "items" array of the tile data. Each element becomes a
 * CimShopAdapter and is retyped as ShopInSlider before the list is wrapped in a
 * CimTilesListInSlider. It adds no state of its own, so its Parcel form is that of
 * CimSliderAdapter.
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

public class CimShopSliderAdapter extends CimSliderAdapter<CimShopAdapter>
{
	public static final Parcelable.Creator<CimShopSliderAdapter> CREATOR = new Parcelable.Creator<CimShopSliderAdapter>()
	{
		public CimShopSliderAdapter createFromParcel(Parcel source)
		{
			return new CimShopSliderAdapter(source);
		}

		public CimShopSliderAdapter[] newArray(int size)
		{
			return new CimShopSliderAdapter[size];
		}
	};

	public CimShopSliderAdapter()
	{
		// required empty constructor
	}

	public CimShopSliderAdapter(JSONObject tile)
	{
		super(tile);
	}

	public CimShopSliderAdapter(Parcel source)
	{
		super(source);
	}

	@Override
	protected CimTilesList getCimTilesListFromJson(JSONObject data)
	{
		return new CimTilesListInSlider(getParsedItemsArrayList(data));
	}

	protected ArrayList<CimShopAdapter> getParsedItemsArrayList(JSONObject data)
	{
		ArrayList<CimShopAdapter> shops = Json.propertyToArrayList("items", data, CimShopAdapter.class);

		// Each shop is retyped so its type marks it as an entry inside a slider rather than a
		// standalone shop tile.
		for (CimShopAdapter shop : shops)
		{
			shop.setType(CimTileType.ShopInSlider);
		}

		return shops;
	}
}
