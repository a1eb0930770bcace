/*
 * Shows one campaign tile: an image, right and bottom border views, and an overlay button. Binding
 * picks the borders by tile type, loads the image, and makes only the overlay button report the
 * tap through didPressCampaignTile. The same holder serves standalone campaigns and campaigns
 * inside a slider, which differ only in whether the borders are shown.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.CimTileType;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimCampaignAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimCampaignViewHolder extends CimTileViewHolder {

	private ImageView mImageView;
	private Button mButton;
	private View mBorderRight;
	private View mBorderBottom;

	protected CimCampaignAdapter mAdapter;

	public CimCampaignViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
		super(itemView, imageLoader, actionHandler);
		mButton = (Button) itemView.findViewById(R.id.campaign_overlay_button);
		mBorderRight = itemView.findViewById(R.id.border_right);
		mBorderBottom = itemView.findViewById(R.id.border_bottom);
		mImageView = (ImageView) itemView.findViewById(R.id.campaign_image_view);
	}

	@Override public CimTileAdapter getAdapter() {
		return mAdapter;
	}

	@Override public void setAdapter(CimTileAdapter adapter) {
		mAdapter = (CimCampaignAdapter) adapter;
	}

	@Override
	public void onClearAdapter() {
		super.onClearAdapter();
		// Nothing in this class hides the image, so this resets any hiding done from outside
		// before the holder is reused.
		mImageView.setVisibility(View.VISIBLE);
	}

	@Override protected void onBindAdapter() {
		super.onBindAdapter();
		// Campaigns placed in a slider have no borders; every other type shows both borders, so
		// each bind sets them and a reused view keeps no old state.
		if (mAdapter.getType() == CimTileType.CampaignInSlider) {
			hideBorders();
		} else {
			showBorders();
		}
		loadImage(mAdapter.getImageUrl(), mImageView);
		// Only the overlay button is clickable; taps elsewhere on the item are not handled here.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mActionHandler.didPressCampaignTile(mAdapter);
			}
		});
	}

	@Override
	public Class<? extends CimTileAdapter> expectedAdapterType() {
		return CimCampaignAdapter.class;
	}

	/**
	 * Public so code outside the bind can switch the borders; a later onBindAdapter sets them
	 * again from the tile type.
	 */
	public void hideBorders() {
		mBorderRight.setVisibility(View.GONE);
		mBorderBottom.setVisibility(View.GONE);
	}

	public void showBorders() {
		mBorderRight.setVisibility(View.VISIBLE);
		mBorderBottom.setVisibility(View.VISIBLE);
	}

}
