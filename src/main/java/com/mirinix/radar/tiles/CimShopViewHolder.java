/*
 * Shows one shop's logo as a tappable tile. onBindAdapter loads the logo from the adapter's image
 * URL and sets a click listener that reports the shop through the RadarInteractionInterface.
 * onClearAdapter makes the logo visible again before the holder is reused.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimShopAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimShopViewHolder extends CimTileViewHolder {
    protected CimShopAdapter adapter;
    private ImageView imageView;

    public CimShopViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, defaultImageLoader, actionHandler);
        imageView = (ImageView) itemView.findViewById(R.id.shopLogoView);
    }

//-------------------------------------------------------------------------

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        // The cast throws ClassCastException for any adapter that is not a CimShopAdapter.
        this.adapter = (CimShopAdapter)adapter;
    }

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();
        loadImage(adapter.getImageUrl(), imageView);
        // The listener is replaced on every bind. It reads the adapter field at click time, so it
        // always reports the shop currently bound.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionHandler.didPressShopTile(adapter);
            }
        });
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimShopAdapter.class;
    }
}
