/*
 * Feeds a RecyclerView from a CimTilesList: each tile's CimTileType gives the view type, which
 * picks both the layout to inflate and the view holder class, and binding hands the tile to the
 * holder only when the holder accepts its class. The image loader, interaction handler and
 * presenter go to every holder that takes them, and the shared RecycledViewPool goes to the slider
 * holders that nest their own lists. animateTileChanges turns the current list into a new one
 * through removals and then additions, with a notify call for each step, while setTilesList swaps
 * the list without any notify call.
 */
package com.mirinix.radar.recycler;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.CimTileType;
import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.RadarPresentationInterface;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.tiles.CimAggregatedOffersViewHolder;
import com.mirinix.radar.tiles.CimBannerViewHolder;
import com.mirinix.radar.tiles.CimButtonCardViewHolder;
import com.mirinix.radar.tiles.CimCampaignSliderViewHolder;
import com.mirinix.radar.tiles.CimCampaignViewHolder;
import com.mirinix.radar.tiles.CimCouponViewHolder;
import com.mirinix.radar.tiles.CimEmptyViewHolder;
import com.mirinix.radar.tiles.CimFeedbackViewHolder;
import com.mirinix.radar.tiles.CimHeaderViewHolder;
import com.mirinix.radar.tiles.CimOfferSliderViewHolder;
import com.mirinix.radar.tiles.CimOfferViewHolder;
import com.mirinix.radar.tiles.CimSectionHeaderViewHolder;
import com.mirinix.radar.tiles.CimShopSliderViewHolder;
import com.mirinix.radar.tiles.CimShopViewHolder;
import com.mirinix.radar.tiles.CimTextBannerViewHolder;
import com.mirinix.radar.tiles.CimThemeFilterSliderViewHolder;
import com.mirinix.radar.tiles.CimThemeInFilterSliderViewHolder;
import com.mirinix.radar.tiles.CimThemePagerViewHolder;
import com.mirinix.radar.tiles.CimThemeViewHolder;
import com.mirinix.radar.tiles.CimTileViewHolder;

public class BaseAdapter extends RecyclerView.Adapter<CimTileViewHolder> {

    private Context context;
    private RadarInteractionInterface actionHandler;
    /**
     * The adapter's own list, built from the caller's; the animate methods remove, insert and move
     * items in it directly, so item positions match the notify calls they make.
     */
    private CimTilesList tilesList;
    private DrawableTypeRequest<Uri> imageLoader;
    private RadarPresentationInterface presenter;
    /**
     * Passed to ThemeInFilterSlider holders when they are created, so only holders created after
     * setThemeFilterDisplayInterface get the new value.
     */
    private CimThemeInFilterSliderViewHolder.ThemeFilterDisplayInterface themeFilterDisplayInterface;
    private CimThemeInFilterSliderViewHolder.ThemeFilterInteractionInterface themeFilterInteractionInterface;
    /**
     * Shared with the nested slider lists so their child views can be reused across sliders.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;

    public BaseAdapter(
            Context context,
            DrawableTypeRequest<Uri> defaultImageLoader,
            RadarInteractionInterface actionHandler,
            CimThemeInFilterSliderViewHolder.ThemeFilterInteractionInterface themeFilterInteractionHandler,
            CimTilesList tileList,
            RadarPresentationInterface presentationHandler,
            RecyclerView.RecycledViewPool recycledViewPool
    ) {
        this.context = context;
        this.actionHandler = actionHandler;
        themeFilterInteractionInterface = themeFilterInteractionHandler;
        tilesList = new CimTilesList(tileList);
        imageLoader = defaultImageLoader;
        presenter = presentationHandler;
        this.recycledViewPool = recycledViewPool;

        // Items have no stable ids, so RecyclerView tracks them by position and the notify calls
        // from animateTileChanges drive the change animations.
        setHasStableIds(false);
    }

    public void setTilesList(CimTilesList tileList) {
        // Replaces the list without notifying, so the caller has to signal the change (for example
        // with notifyDataSetChanged) or the view keeps showing the old rows.
        this.tilesList = new CimTilesList(tileList);
    }

    @Override
    public CimTileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so it maps back to the tile type of the row being
        // created.
        CimTileType type = CimTileType.getTypeForViewType(viewType);
        // The layout is inflated before the switch, so each holder receives a view already built
        // for its type.
        View itemViewLayout = createItemViewForType(type, parent);

        CimTileViewHolder viewHolder;
        // Several types share one holder class: Campaign and CampaignInSlider, Offer and
        // OfferInSlider, ButtonCard and ButtonCardInSlider, Banner and Card.
        switch (type) {
            case ThemeSlider:
                viewHolder = new CimThemePagerViewHolder(itemViewLayout, imageLoader, actionHandler, presenter);
                break;
            case ShopSlider:
                viewHolder = new CimShopSliderViewHolder(itemViewLayout, imageLoader, actionHandler, presenter, recycledViewPool);
                break;
            case ShopInSlider:
                viewHolder = new CimShopViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case OfferSlider:
                viewHolder = new CimOfferSliderViewHolder(
                        itemViewLayout,
                        imageLoader,
                        actionHandler,
                        presenter,
                        recycledViewPool
                );
                break;
            case CampaignSlider:
                viewHolder = new CimCampaignSliderViewHolder(
                        itemViewLayout,
                        imageLoader,
                        actionHandler,
                        presenter,
                        recycledViewPool
                );
                break;
            case Theme:
                viewHolder = new CimThemeViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Campaign:
            case CampaignInSlider:
                viewHolder = new CimCampaignViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Offer:
            case OfferInSlider:
                viewHolder = new CimOfferViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Section:
                viewHolder = new CimSectionHeaderViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Aggregated:
                viewHolder = new CimAggregatedOffersViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Coupon:
                viewHolder = new CimCouponViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case ButtonCard:
            case ButtonCardInSlider:
                viewHolder = new CimButtonCardViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Empty:
                viewHolder = new CimEmptyViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Feedback:
                viewHolder = new CimFeedbackViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Banner:
            case Card:
                viewHolder = new CimBannerViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case TextBanner:
                viewHolder = new CimTextBannerViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case Header:
                viewHolder = new CimHeaderViewHolder(itemViewLayout, imageLoader, actionHandler);
                break;
            case ThemeFilterSlider:
                viewHolder = new CimThemeFilterSliderViewHolder(
                        itemViewLayout,
                        imageLoader,
                        actionHandler,
                        presenter,
                        themeFilterInteractionInterface,
                        recycledViewPool
                );
                break;
            case ThemeInFilterSlider:
                viewHolder = new CimThemeInFilterSliderViewHolder(
                        itemViewLayout,
                        imageLoader,
                        actionHandler,
                        themeFilterInteractionInterface,
                        themeFilterDisplayInterface
                );
                break;
            default:
                // Any type not listed falls back to the generic holder and logs the view type for
                // debugging.
                viewHolder = new CimTileViewHolder(itemViewLayout, imageLoader, actionHandler);
                Log.d("CWL:BaseAdapter", "onCreateViewHolder: unknown tile type for viewType " + viewType);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CimTileViewHolder holder, int position) {
        // The tile may be null, in which case nothing is bound and the holder keeps whatever it
        // last showed.
        CimTileAdapter tile = tilesList.getAdapterAtIndex(position);
        if (tile != null) {
            Class expectedAdapterType = holder.expectedAdapterType();
            // isAssignableFrom accepts the expected class and its subclasses; a tile of any other
            // class is only logged, so the holder is not updated.
            if (expectedAdapterType.isAssignableFrom(tile.getClass())){
                holder.setNewAdapter(tile);
                if (presenter != null) {
                    // The presenter hears only about tiles that were actually bound, together with
                    // their adapter position.
                    presenter.willPresentTileAtIndex(tile, position);
                }
            } else {
                Log.d("CWL:BaseAdapter", "Attempted to assign an adapter with type " + tile.getClass() + " to a viewHolder expecting " + expectedAdapterType);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        CimTileAdapter tile = tilesList.getAdapterAtIndex(position);

        // A missing tile falls back to the Empty view type, so onCreateViewHolder builds a
        // CimEmptyViewHolder for it.
        int viewType = CimTileType.Empty.getViewType();
        if (tile != null) {
            // Relies on the tile's type having been set with setType, since it is not read from
            // JSON.
            viewType = tile.getType().getViewType();
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return tilesList.size();
    }

    @Override
    public void onViewRecycled(CimTileViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the tile from the holder as it goes back to the pool, before it is bound to
        // another position.
        holder.onClearAdapter();
    }

    protected View createItemViewForType(CimTileType type, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView;
        int layoutId = type.getLayout();
        // A layout id of -1 means the type has no layout; a bare View is used so the row still has
        // an itemView.
        if (layoutId != -1) {
            // attachToRoot is false because RecyclerView adds the item view to the parent itself.
            rootView = inflater.inflate(layoutId, parent, false);
        } else {
            rootView = new View(context);
        }

        return rootView;
    }

    /**
     *  Applies the new tile list as single item removals, insertions and moves
     *  instead of a full data set change.
     *
     * @param newModel the new tile list
     */
    public void animateTileChanges(CimTilesList newModel) {
        // Removals must run before additions. Additions insert at indices of the new list, which
        // only line up once stale items are gone. Kept items out of place are moved there too.
        applyAndAnimateRemovals(newModel);
        applyAndAnimateAdditions(newModel);
    }

    private void applyAndAnimateRemovals(CimTilesList newModels) {
        // Walks from the end so removing index i does not shift the indices still to be visited.
        // Example: old [A, B, C], new [A, C]: i=2 keeps C, i=1 removes B and notifies a removal at
        // 1, i=0 keeps A.
        for (int i = tilesList.size() - 1; i >= 0; i--) {
            final CimTileAdapter tile = (CimTileAdapter)tilesList.getAdapters().get(i);
            // contains compares with equals, so a tile counts as kept only if the new list holds
            // an equal object.
            if (!newModels.getAdapters().contains(tile)) {
                tilesList.removeItem(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void applyAndAnimateAdditions(CimTilesList newModels) {
        // Inserting or moving to the new list's index rebuilds its order. For example, old [A, C]
        // and new [A, B, C]: B is missing at i=1, so it goes in at 1, giving [A, B, C]; old [B, A]
        // and new [A, B]: A is at 1, so it moves to 0.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final CimTileAdapter tile = (CimTileAdapter)newModels.getAdapters().get(i);
            // indexOf also compares with equals; -1 means the tile is not yet in the current list.
            int from = tilesList.getAdapters().indexOf(tile);
            if (from == -1) {
                tilesList.addItem(i, tile);
                notifyItemInserted(i);
            } else if (from != i) {
                // Removing and then re-inserting at i keeps the list size unchanged, matching a
                // single notifyItemMoved from the old index to the new one.
                tilesList.removeItem(from);
                tilesList.addItem(i, tile);
                notifyItemMoved(from, i);
            }
        }
    }

    public void setThemeFilterDisplayInterface(CimThemeInFilterSliderViewHolder.ThemeFilterDisplayInterface interfaceToSet) {
        // Only stored here; holders that already exist are not updated.
        themeFilterDisplayInterface = interfaceToSet;
    }
}
