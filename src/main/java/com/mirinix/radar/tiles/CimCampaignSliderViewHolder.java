/*
 * Sets up the generic CimSliderViewHolder with CimCampaignAdapter as its item type, for a slider
 * of campaign tiles. All binding and paging comes from the base slider. This class only returns
 * the inherited adapter field and names CimCampaignSliderAdapter as the adapter it expects, while
 * the slider items are typed CimCampaignAdapter.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.RadarDataInterface;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimCampaignAdapter;
import com.mirinix.radar.models.CimCampaignSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimCampaignSliderViewHolder extends CimSliderViewHolder<CimCampaignAdapter> implements RadarDataInterface {

	public CimCampaignSliderViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler, RadarPresentationInterface presenter, RecyclerView.RecycledViewPool recycledViewPool) {
		// Passes null for the base slider's fifth constructor parameter and forwards the shared
		// RecycledViewPool unchanged.
		super(itemView, defaultImageLoader, actionHandler, presenter, null, recycledViewPool);
	}

	@Override
	public CimTileAdapter getAdapter() {
		return adapter;
	}

	@Override
	public Class<? extends CimTileAdapter> expectedAdapterType() {
		return CimCampaignSliderAdapter.class;
	}
}
