/*
 * Shows a plain section title in the tile feed. onBindAdapter copies the title from the bound
 * CimSectionAdapter into the label, and onClearAdapter empties it so a recycled header shows no
 * old title. setAdapter must run before binding, because onBindAdapter reads the adapter field
 * directly.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimSectionAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimSectionHeaderViewHolder extends CimTileViewHolder {
    protected CimSectionAdapter adapter;

    private TextView titleView;


    public CimSectionHeaderViewHolder(View cimSectionHeaderView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler) {
        super(cimSectionHeaderView, defaultImageLoader, actionHandler);
        titleView = (TextView) itemView.findViewById(R.id.title);
    }

//------------------------------------------------------------------------------

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
        titleView.setText("");
    }

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        // The cast throws ClassCastException for any adapter that is not a CimSectionAdapter.
        this.adapter = (CimSectionAdapter)adapter;
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();
        titleView.setText(adapter.getTitle());
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimSectionAdapter.class;
    }
}
