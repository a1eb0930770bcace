/*
 * Shows the themes of a slider adapter as pages of an auto-scrolling view pager with a circle page
 * indicator. setAdapter drops the cached pager adapter and tile list whenever a different adapter
 * object arrives. onBindAdapter then attaches a pager adapter that is built lazily, once per
 * adapter, from CimThemeViewHolder pages, and links the indicator to the pager. The pager reports
 * pages through willPresentTileAtIndex, which hands the matching tile adapter and index on to the
 * presenter.
 */
package com.mirinix.radar.tiles;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.CimTileType;
import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.ViewPagerPresentationInterface;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimThemeSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.recycler.PagerAdapter;
import com.mirinix.radar.views.AutoScrollViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CimThemePagerViewHolder extends CimTileViewHolder implements ViewPagerPresentationInterface {

    protected CimThemeSliderAdapter adapter;
    private RadarPresentationInterface presenter;
    private AutoScrollViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    /**
     * Built on first bind and reused by later binds until setAdapter receives a different adapter.
     */
    private PagerAdapter viewPagerAdapter;
    /**
     * Cached tile list, used to turn a pager position into its tile adapter.
     */
    private ArrayList<CimTileAdapter> tilesAdapters;

    private PagerAdapter getPagerAdapter() {

        if (viewPagerAdapter == null){
            viewPagerAdapter = new PagerAdapter(createViews());
        }

        return viewPagerAdapter;
    }

    private ArrayList<CimTileAdapter> getTilesAdapters() {

        // Stays null while no adapter is set and is filled on the first call after one is.
        if (tilesAdapters == null && adapter != null){
            tilesAdapters = adapter.getTilesList().getAdapters();
        }

        return tilesAdapters;
    }

    public CimThemePagerViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader,
                                   RadarInteractionInterface actionHandler, RadarPresentationInterface presentationInterface) {

        super(itemView, defaultImageLoader, actionHandler);

        presenter = presentationInterface;
        viewPager = (AutoScrollViewPager) itemView.findViewById(R.id.item_container);
        pageIndicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator);

    }

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    /**
     * The comparison is by reference. Setting the same adapter again keeps the built pages, while
     * any other adapter clears both caches so the next bind rebuilds them.
     */
    @Override
    public void setAdapter(CimTileAdapter adapter) {

        //we are binding a new adapter, invalidate the views
        if (this.adapter != adapter){
            viewPagerAdapter = null;
            tilesAdapters = null;
        }
        this.adapter = (CimThemeSliderAdapter)adapter;
    }

    @Override
    protected void onBindAdapter() {

        viewPager.setAdapter(getPagerAdapter());
        // Routes the pager's page callbacks to willPresentTileAtIndex below.
        viewPager.setPresentationInterface(this);
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimThemeSliderAdapter.class;
    }

    /**
     * Each page is a CimThemeViewHolder inflated from the ThemeInSlider layout without attaching
     * it to the pager, then bound at once through setNewAdapter. Tiles that are not
     * CimThemeAdapter add no page, so tiles [theme, banner, theme] give two pages.
     */
    private List<RecyclerView.ViewHolder> createViews() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = CimTileType.ThemeInSlider.getLayout();
        ArrayList<RecyclerView.ViewHolder> views = new ArrayList<>(adapter.getTilesList().size());

        CimTilesList<CimTileAdapter> themes = adapter.getTilesList();
        for(CimTileAdapter cimTileAdapter : themes.getAdapters()){
            View itemView = layoutInflater.inflate(layoutId, viewPager, false);
            CimThemeViewHolder viewHolder = new CimThemeViewHolder(itemView, mImageLoader, mActionHandler);

            if(cimTileAdapter instanceof CimThemeAdapter){
                viewHolder.setNewAdapter(cimTileAdapter);
                views.add(viewHolder);
            }
        }
        return views;
    }

    @Override
    public void willPresentTileAtIndex(int position) {

        ArrayList<CimTileAdapter> adapters = getTilesAdapters();
        // Forwards only when a presenter exists, a tile list is available and the position is
        // below its size; for example, position 5 with 5 tiles is dropped.
        if(presenter != null && adapters != null && adapters.size() > position){
            presenter.willPresentTileAtIndex(adapters.get(position), position);
        }

    }
}
