/*
 * Builds a slider tile whose items are campaign tiles taken from the "campaigns" array of the tile
 * data. getCimTilesListFromJson overrides the parent's hook and wraps the parsed list in a
 * CimTilesListInSlider. Parcel handling is left entirely to the parent, because this class adds no
 * fields of its own to write or read.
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

public class CimCampaignSliderAdapter extends CimSliderAdapter<CimCampaignAdapter> {

    public CimCampaignSliderAdapter() {
    }

    public CimCampaignSliderAdapter(JSONObject tile) {
        super(tile);
    }

    @Override
    protected CimTilesList getCimTilesListFromJson(JSONObject data) {
        return new CimTilesListInSlider(getParsedItemsArrayList(data));
    }

    @Override
    public boolean isContentTile() {
        return true;
    }

    private ArrayList<CimCampaignAdapter> getParsedItemsArrayList(JSONObject data) {
        ArrayList<CimCampaignAdapter> campaigns =
                Json.propertyToArrayList("campaigns", data, CimCampaignAdapter.class);
        // Each parsed campaign is retagged as CampaignInSlider, replacing the type it was given
        // when parsed, so its type differs from that of a standalone campaign tile.
        for (CimCampaignAdapter campaign : campaigns) {
            campaign.setType(CimTileType.CampaignInSlider);
        }
        return campaigns;
    }

    public static final Parcelable.Creator<CimCampaignSliderAdapter> CREATOR = new Parcelable
            .Creator<CimCampaignSliderAdapter>() {
        @Override
        public CimCampaignSliderAdapter createFromParcel(Parcel source) {
            return new CimCampaignSliderAdapter(source);
        }

        @Override
        public CimCampaignSliderAdapter[] newArray(int size) {
            return new CimCampaignSliderAdapter[size];
        }
    };

    public CimCampaignSliderAdapter(Parcel source) {
        super(source);
    }
}
