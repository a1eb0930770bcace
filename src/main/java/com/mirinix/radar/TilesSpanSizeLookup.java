/*
 * Gives a GridLayoutManager the span count for each tile position: the listed full-width tile
 * types take two spans and every other tile one. The instance lookup resolves the tile from
 * CimTilesList, while the static overload can be called with a tile directly.
 */
package com.mirinix.radar;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;

import com.mirinix.radar.models.CimTileAdapter;

public class TilesSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private CimTilesList tilesList;

    public TilesSpanSizeLookup(CimTilesList tilesList) {
        super();
        this.tilesList = tilesList;
    }

    @Override
    public int getSpanSize(int position) {
        CimTileAdapter tile = tilesList.getAdapterAtIndex(position);
        return getSpanSize(tile);
    }

    /**
     * A null tile, a tile without a type, and any type not listed all get one span.
     */
    public static int getSpanSize(@Nullable CimTileAdapter tile) {
        if (tile != null) {
            CimTileType type = tile.getType();
            if (type != null) {
                switch (type) {
                    case Banner:
                    case TextBanner:
                    case ThemeSlider:
                    case ThemeFilterSlider:
                    case Feedback:
                    case Header:
                    case Section:
                    case Theme:
                    case Aggregated:
                    case CampaignSlider:
                    case OfferSlider:
                    case ShopSlider:
                    case ButtonCard:
                    case Card:
                        return 2;
                    default:
                        return 1;
                }
            }
        }
        return 1;
    }

}
