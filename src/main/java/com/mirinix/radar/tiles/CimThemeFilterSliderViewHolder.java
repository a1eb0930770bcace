/*
 * Keeps a single active chip in a horizontal theme filter slider. The base slider holder supplies
 * the adapter, the recycler view and its adapter. setupRecyclerView registers this holder as the
 * display interface. setFilterState then moves the active flag from the previously selected theme
 * to the given position, refreshes both rows and scrolls to the new one.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimThemeFilterSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimThemeFilterSliderViewHolder extends CimSliderViewHolder<CimThemeAdapter> implements
        CimThemeInFilterSliderViewHolder.ThemeFilterDisplayInterface {

    /**
     * Index in the slider's tile list of the theme flagged active. It starts at 0, so the first
     * setFilterState call clears the flag on item 0 whatever was flagged before.
     */
    private int currentlySelected = 0;

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimThemeFilterSliderAdapter.class;
    }

    public CimThemeFilterSliderViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader,
                                          RadarInteractionInterface actionHandler,
                                          RadarPresentationInterface presenter,
                                          CimThemeInFilterSliderViewHolder.ThemeFilterInteractionInterface filterInterface,
                                          RecyclerView.RecycledViewPool recycledViewPool) {
        super(itemView, defaultImageLoader, actionHandler, presenter, filterInterface, recycledViewPool);
    }

    /**
     * The old flag is cleared before the new one is set. Selecting 2 while 2 is current therefore
     * leaves item 2 active, and going from 0 to 3 redraws row 0 inactive and row 3 active. Both
     * casts assume the tile at each index is a CimThemeAdapter.
     */
    @Override
    public void setFilterState(int position) {

        ((CimThemeAdapter)adapter.getTilesList().getAdapterAtIndex(currentlySelected)).setIsActive(false);
        // notifyItemChanged rebinds the row, so its chip repaints from the changed isActive flag.
        recyclerViewAdapter.notifyItemChanged(currentlySelected);
        currentlySelected = position;

        ((CimThemeAdapter)adapter.getTilesList().getAdapterAtIndex(currentlySelected)).setIsActive(true);
        recyclerViewAdapter.notifyItemChanged(position);

        recyclerView.scrollToPosition(currentlySelected);
    }

    @Override
    protected void setupRecyclerView(){
        super.setupRecyclerView();
        // Registration is skipped when the base setup produced no recycler adapter.
        if(recyclerViewAdapter != null){
            recyclerViewAdapter.setThemeFilterDisplayInterface(this);
        }
    }
}
