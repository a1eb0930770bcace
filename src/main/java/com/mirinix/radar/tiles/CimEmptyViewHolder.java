/*
 * Placeholder tile holder that adds no views, adapter handling or clicks, so all its behaviour
 * comes from CimTileViewHolder.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.RadarInteractionInterface;

public class CimEmptyViewHolder extends CimTileViewHolder {

    public CimEmptyViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
    }
}
