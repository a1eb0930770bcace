/*
 * Specializes the horizontal slider tile so that its items are shop tiles.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimShopAdapter;
import com.mirinix.radar.models.CimShopSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimShopSliderViewHolder extends CimSliderViewHolder<CimShopAdapter> {
    public CimShopSliderViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler, RadarPresentationInterface presenter, RecyclerView.RecycledViewPool recycledViewPool) {
        // The theme filter interface is passed as null, so the BaseAdapter built for the child
        // tiles receives no filter interface.
        super(itemView, defaultImageLoader, actionHandler, presenter, null, recycledViewPool);
    }

    /**
     * The container adapter is a CimShopSliderAdapter, while CimShopAdapter is the type of each
     * item in its list.
     */
    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimShopSliderAdapter.class;
    }
}
