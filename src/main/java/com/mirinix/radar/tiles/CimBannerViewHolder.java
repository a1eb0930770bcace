/*
 * Shows a banner tile: an image loaded from the CimBannerAdapter with a bundled banner drawable as
 * the third loadImage argument, and an optional title. Taps on the whole item go to
 * didPressBannerTile. CimButtonCardViewHolder extends this class and reuses this binding and the
 * mAdapter field, so changes here also reach button cards.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimBannerAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimBannerViewHolder extends CimTileViewHolder {

    protected CimBannerAdapter mAdapter;
    protected ImageView imageView;

    // Since we are trying to treat CimButtonCardViewHolder as a CimBannerViewHolder
    // Putting title here
    private TextView title;

    public CimBannerViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        // findViewById returns null when the inflated layout has no view with that id, which is
        // why title is null-checked in onBindAdapter.
        imageView = (ImageView) itemView.findViewById(R.id.banner_image_view);
        title = (TextView) itemView.findViewById(R.id.title);
    }

    @Override
    public CimTileAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        mAdapter = (CimBannerAdapter) adapter;
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();
	    // Layouts without a title view skip this block, so no title is shown for them.
	    if(title != null){
		    String titleString = mAdapter.getTitle();
		    // A missing or empty title uses GONE, so the banner image takes the space of the
		    // title.
		    int visibility = View.GONE;
		    if(titleString != null && titleString.length() > 0){
			    title.setText(titleString);
			    visibility = View.VISIBLE;
		    }
		    title.setVisibility(visibility);
	    }
        setupImage();

        // The listener reads mAdapter when the tap happens, so it always reports the adapter bound
        // most recently.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionHandler.didPressBannerTile(mAdapter);
            }
        });
    }


    private void setupImage() {
        loadImage(mAdapter.getImageUrl(),
                imageView,
                R.drawable.wunderkauf_banner_radar_tinder_1080x240_5);
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimBannerAdapter.class;
    }
}
