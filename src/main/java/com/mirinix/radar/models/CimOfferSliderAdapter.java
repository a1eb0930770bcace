/*
 * Builds a slider tile whose entries come from the "offers" array of the tile data. Each offer's
 * "template" string is mapped to a tile type, and CimTileFactory creates an adapter for that type.
 * The adapters are then wrapped in a CimTilesListInSlider. CimSliderAdapter.setupTile calls
 * getCimTilesListFromJson to do this parsing, while the Parcel constructor restores the list from
 * the parcel instead.
 */
package com.mirinix.radar.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirinix.radar.CimTileFactory;
import com.mirinix.radar.CimTileType;
import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.CimTilesListInSlider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CimOfferSliderAdapter extends CimSliderAdapter<CimTileAdapter>
{
	public static final Parcelable.Creator<CimOfferSliderAdapter> CREATOR = new Parcelable.Creator<CimOfferSliderAdapter>()
	{
		public CimOfferSliderAdapter createFromParcel(Parcel source)
		{
			return new CimOfferSliderAdapter(source);
		}

		public CimOfferSliderAdapter[] newArray(int size)
		{
			return new CimOfferSliderAdapter[size];
		}
	};

	public CimOfferSliderAdapter()
	{
		// required empty constructor
	}

	public CimOfferSliderAdapter(JSONObject tile)
	{
		super(tile);
	}

	public CimOfferSliderAdapter(Parcel in)
	{
		super(in);
	}

	@Override
	protected CimTilesList getCimTilesListFromJson(JSONObject data)
	{
		return new CimTilesListInSlider(getParsedItemsArrayList(data));
	}

	private ArrayList<CimTileAdapter> getParsedItemsArrayList(JSONObject data)
	{
		ArrayList<CimTileAdapter> adapterArray = new ArrayList<CimTileAdapter>();

		try {
			// getJSONArray throws when "offers" is missing or not an array, and the catch then
			// returns an empty list; a failure on a later element keeps the adapters already
			// added.
			JSONArray offerObjectsArray = data.getJSONArray("offers");

			for (int i = 0; i < offerObjectsArray.length(); i++) {
				JSONObject offer = offerObjectsArray.getJSONObject(i);

				String template = offer.optString("template", "");
				CimTileType tiletype = CimTileType.getTypeForTemplate(template);

				CimTileAdapter offerAdapter = CimTileFactory.getAdapterForType(tiletype, offer);
				// Offers whose type the factory gives no adapter for are skipped rather than added
				// as null.
				if (offerAdapter == null) continue;
				offerAdapter.setType(tiletype);

				// A plain Offer is retyped as OfferInSlider to mark it as shown inside a slider;
				// other types keep the type taken from their template.
				if (tiletype == CimTileType.Offer)
				{
					offerAdapter.setType(CimTileType.OfferInSlider);
				}

				adapterArray.add(offerAdapter);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return adapterArray;
	}

	@Override
	public boolean isContentTile()
	{
		return true;
	}
}
