/*
 * Hosts the radar tile grid, a two-column RecyclerView inside a swipe-to-refresh layout, fed from
 * the inherited tilesList through a BaseAdapter built by createAdapter. onCreate builds one Glide
 * request builder, and each adapter shares it; Glide requests pause and resume with the fragment.
 * Swiping down asks the interaction interface to reload and stops the spinner when its callback
 * runs. Theme filtering builds per-theme tile lists from a snapshot of the full list, caches them
 * in offersByTheme, and animates the grid to the chosen subset.
 */
package com.mirinix.radar;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mirinix.radar.models.CimHeaderAdapter;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimThemeFilterSliderAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.recycler.BaseAdapter;
import com.mirinix.radar.tiles.CimThemeInFilterSliderViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class RadarFragment extends AbstractRadarFragment implements SwipeRefreshLayout.OnRefreshListener, CimThemeInFilterSliderViewHolder.ThemeFilterInteractionInterface {

    /**
     * Cache key of the unfiltered snapshot in offersByTheme; because theme keys come from
     * String.valueOf, filterTheme(-1) hits this entry and shows the whole snapshot.
     */
    static final String ALL_OFFERS_KEY = "-1";

    private RecyclerView recyclerView;
    private BaseAdapter adapter;
    private DrawableTypeRequest<Uri> imageLoader;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Filter results per theme id, built lazily in filterTheme and cleared in setTilesList and
     * notifyDataChanged once the view exists, since they hold tiles of the old list.
     */
    HashMap<String, ArrayList<CimTileAdapter>> offersByTheme = new HashMap<String, ArrayList<CimTileAdapter>>();

    public static String getLibraryVersion() {
        return "2.2.7-12-20160111182329";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity();

        // Built once per fragment and handed to each adapter, so every tile image fades in, fits
        // centre, shows the same drawable while loading, on error and for a null URI, and caches
        // source data on disk.
        imageLoader = Glide
                .with(context)
                .fromUri();
        imageLoader
                .animate(R.anim.fade_in)
                .fitCenter()
                .fallback(R.drawable.icon_radar_placeholder_wunderkauf_logo)
                .error(R.drawable.icon_radar_placeholder_wunderkauf_logo)
                .placeholder(R.drawable.icon_radar_placeholder_wunderkauf_logo)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_native_radar, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        setupRefreshLayout(view);

        if (tilesList == null) {
            tilesList = new CimTilesList<>();
        }

        if ( tilesList != null ) {
            // createAdapter installs the grid layout manager on recyclerView, so recyclerView must
            // be looked up before this call.
            adapter = createAdapter();
            recyclerView.setAdapter(adapter);
        }

        return view;
    }



    @Override
    public void setTilesList(CimTilesList tilesList) {
        super.setTilesList(tilesList);

        if ( recyclerView != null ) {
            adapter = createAdapter();
            // Passing true removes and recycles the views bound to the old adapter.
            recyclerView.swapAdapter(adapter, true);
            offersByTheme.clear();
        }
    }

    /**
     * Builds a fresh two-column vertical layout manager whose span lookup reads the current
     * tilesList, installs it, and returns an adapter sharing the RecyclerView's recycled view
     * pool, with this fragment as the theme filter listener.
     */
    private BaseAdapter createAdapter() {
        Context context = getActivity();

        GridLayoutManager layoutManager = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new TilesSpanSizeLookup(tilesList));

        recyclerView.setLayoutManager(layoutManager);

        return new BaseAdapter(context, imageLoader, interactionInterface, this, tilesList, presentationInterface, recyclerView.getRecycledViewPool());
    }

    private void setupRefreshLayout(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.brand, R.color.feedback_tile_blue, R.color.brand);
    }

    @Override
    public void notifyDataChanged() {
        if (adapter != null) {
            // The existing adapter object stays in place; only its list and the filter cache
            // change before the full rebind.
            adapter.setTilesList(tilesList);
            offersByTheme.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        if (interactionInterface != null) {
            // The spinner stays on until reload calls back.
            refreshLayout.setRefreshing(true);

            interactionInterface.reload(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Without an interface nothing would call back, so the spinner the swipe started is
            // stopped at once.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The spinner turns the refresh layout itself; a view removed while it carries an
        // animation stays drawn over the container's next view.
        refreshLayout.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The recursive calls cover Glide requests of this activity and its child fragments, so
        // image loads stop while paused.
        Glide.with(getActivity()).resumeRequestsRecursive();
    }

    @Override
    public void onPause() {
        super.onPause();

        Glide.with(getActivity()).pauseRequestsRecursive();
    }

    /**
     * The snapshot under ALL_OFFERS_KEY comes from tilesList on the first call after a clear, so
     * every filter starts from the full list, not the subset shown. Example: themeId 5 keeps an
     * offer with themes [3, 5], drops one with themes null or [3], keeps headers and filter
     * sliders, and drops all other tile types.
     */
    @Override
    public void filterTheme(int themeId) {
        String themeIdString = String.valueOf(themeId);

        if (!offersByTheme.containsKey(ALL_OFFERS_KEY)) {
            offersByTheme.put(ALL_OFFERS_KEY, new CimTilesList<>(tilesList).getAdapters());
        }

        if (!offersByTheme.containsKey(themeIdString)) {
            ArrayList<CimTileAdapter> filteredAdapters = new ArrayList<>();
            for (CimTileAdapter adapter: offersByTheme.get(ALL_OFFERS_KEY)) {
                if (adapter instanceof CimOfferAdapter) {
                    // contains(themeId) autoboxes the int, so it matches Integer elements by
                    // value.
                    ArrayList<Integer> themes = ((CimOfferAdapter)adapter).getThemes();
                    if (themes != null && themes.contains(themeId)) {
                        filteredAdapters.add(adapter);
                    }
                } else if (adapter instanceof CimHeaderAdapter || adapter instanceof CimThemeFilterSliderAdapter) {
                    filteredAdapters.add(adapter);
                }
            }
            offersByTheme.put(themeIdString, filteredAdapters);
        }

        ArrayList<CimTileAdapter> filteredOffers = offersByTheme.get(themeIdString);
        if (filteredOffers != null) {
            CimTilesList filteredTilesList = new CimTilesList<>(filteredOffers);

            animateTileChanges(filteredTilesList);
        }
    }

    public void animateTileChanges(CimTilesList tilesList) {
        if ( adapter != null) {
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanSizeLookup(new TilesSpanSizeLookup(tilesList));
            adapter.animateTileChanges(tilesList);
        }
    }

}
