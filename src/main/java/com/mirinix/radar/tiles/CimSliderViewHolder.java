/*
 * Shows a titled, horizontally scrolling row of child tiles. The constructor sets up a horizontal
 * RecyclerView that uses the shared view pool it is given. Each setAdapter call creates a fresh
 * BaseAdapter over the slider's tile list, and onBindAdapter then updates the title and refreshes
 * the row. setAdapter must come before onBindAdapter, because the child adapter exists only once
 * an adapter has been set.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarDataInterface;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.recycler.BaseAdapter;

public abstract class CimSliderViewHolder<T extends CimTileAdapter> extends CimTileViewHolder implements RadarDataInterface {
    protected CimSliderAdapter<T> adapter;
    protected BaseAdapter recyclerViewAdapter;

    protected RecyclerView recyclerView;

    private CimThemeInFilterSliderViewHolder.ThemeFilterInteractionInterface filterInterface;

    private RecyclerView.RecycledViewPool recycledViewPool;
    private TextView title;

    private RadarPresentationInterface presenter;

    public CimSliderViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler, RadarPresentationInterface presenter, CimThemeInFilterSliderViewHolder.ThemeFilterInteractionInterface filterInterface, RecyclerView.RecycledViewPool recycledViewPool) {
        super(itemView, defaultImageLoader, actionHandler);
        this.presenter = presenter;
        this.recycledViewPool = recycledViewPool;
        this.filterInterface = filterInterface;

        title = (TextView) itemView.findViewById(R.id.title);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.item_container);

        // create layoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        // The row scrolls horizontally and is not reversed. The shared RecycledViewPool lets
        // sliders reuse each other's child tile views.
        recyclerView.setLayoutManager(layoutManager);

        // set a custom recycled view pool
        recyclerView.setRecycledViewPool(this.recycledViewPool);

        // set adapter
        setupRecyclerView();
    }

//------------------------------------------------------------------------------

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();

        // An empty or missing title is set to GONE rather than INVISIBLE, so the row moves up into
        // its space.
        int visibility = View.GONE;
        String titleString = adapter.getTitle();
        if(title != null && titleString != null && titleString.length() > 0) {
            title.setText(titleString);
            visibility = View.VISIBLE;
        }
        if (title != null) title.setVisibility(visibility);

        // update recyclerView
        recyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * The call made from the constructor does nothing, because no adapter is set at that point.
     */
    protected void setupRecyclerView() {
        if(adapter != null) {
            // setup new adapter
            recyclerViewAdapter = new BaseAdapter(mContext, mImageLoader, mActionHandler, filterInterface, adapter.getTilesList(), presenter, recycledViewPool);
            // set adapter on recyclerview
            recyclerView.setAdapter(recyclerViewAdapter);
        }
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        // The generic cast is unchecked, so the item type T is not verified. A non-slider adapter
        // still throws ClassCastException.
        this.adapter = (CimSliderAdapter<T>) adapter;
        setupRecyclerView();
    }

    /**
     * Each concrete slider names its own container adapter class.
     */
    @Override
    public abstract Class<? extends CimTileAdapter> expectedAdapterType();
}
