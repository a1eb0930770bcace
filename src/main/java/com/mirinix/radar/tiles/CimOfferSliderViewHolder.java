/*
 * Sets up the generic slider for offer tiles and adds a "more" button below it. After the base
 * slider binds, the button is shown only when the adapter has tiles. A tap first sends a
 * "MORE_CLICK" tracking event with the adapter's tracking context and extra data, then asks the
 * handler to go to the radar.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarDataInterface;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimOfferSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimOfferSliderViewHolder extends CimSliderViewHolder<CimTileAdapter> implements RadarDataInterface {

	private Button moreButton;

	public CimOfferSliderViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler, RadarPresentationInterface presenter, RecyclerView.RecycledViewPool recycledViewPool) {
		super(itemView, defaultImageLoader, actionHandler, presenter, null, recycledViewPool);
		// Unlike the optional views in other holders, moreButton is used without a null check, so
		// the layout must contain it.
		moreButton = (Button) itemView.findViewById(R.id.moreButton);
	}

	@Override
	public CimTileAdapter getAdapter() {
		return adapter;
	}

	@Override protected void onBindAdapter() {
		super.onBindAdapter();
			int offerSize = adapter.getTilesList().size();
			// An empty tile list uses INVISIBLE, keeping the button's space; the click listener is
			// still attached.
			if (offerSize <= 0) {
				moreButton.setVisibility(View.INVISIBLE);
			} else {
				moreButton.setVisibility(View.VISIBLE);
			}
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tracking runs before navigation, so the event is sent even if
					// didPressGoToRadar leaves the current screen.
					mActionHandler.trackEvent(adapter.getTrackingContext(), "MORE_CLICK",
							adapter.getTrackingAdditional(), null, null, false);
					mActionHandler.didPressGoToRadar(adapter);
				}
			});
	}

	@Override
	public Class<? extends CimTileAdapter> expectedAdapterType() {
		return CimOfferSliderAdapter.class;
	}
}
