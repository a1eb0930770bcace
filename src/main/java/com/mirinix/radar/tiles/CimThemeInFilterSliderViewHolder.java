/*
 * Binds one theme chip inside the filter slider. Each bind sets the title and paints the chip
 * active or inactive from the adapter's isActive flag. A tap runs three steps in order: it reports
 * a CLICK tracking event, asks the filter interface to filter by the theme's id, then passes the
 * chip's position to the display interface. The display interface lets the slider move the active
 * state to this chip. Both callback interfaces are declared here, and
 * CimThemeFilterSliderViewHolder implements the display one.
 */
package com.mirinix.radar.tiles;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimThemeInFilterSliderViewHolder extends CimTileViewHolder {

    /**
     * Same object as the inherited mActionHandler, kept here for the tracking call.
     */
    private RadarInteractionInterface actionInterface;
    /**
     * Either callback may be null; the click handler checks each one before calling it.
     */
    private ThemeFilterInteractionInterface filterInterface;
    private ThemeFilterDisplayInterface displayInterface;
    protected CimThemeAdapter adapter;
    private final TextView titleTextView;


    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimThemeAdapter.class;
    }

    public CimThemeInFilterSliderViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader,
                                            RadarInteractionInterface actionHandler,
                                            ThemeFilterInteractionInterface aFilterInterface,
                                            ThemeFilterDisplayInterface aDisplayInterface) {

        super(itemView, imageLoader, actionHandler);

        titleTextView = (TextView) itemView.findViewById(R.id.themeTitle);
        this.actionInterface =  actionHandler;
        this.filterInterface = aFilterInterface;
        this.displayInterface = aDisplayInterface;

    }

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        this.adapter = (CimThemeAdapter)adapter;
    }

    /**
     * Implemented by CimThemeFilterSliderViewHolder; the position it receives indexes the slider's
     * tile list.
     */
    public interface ThemeFilterDisplayInterface {
        void setFilterState(int position);
    }

    /**
     * Adds nothing to the base cleanup, which cancels this holder's pending image loads.
     */
    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();

        // INVISIBLE keeps the chip's size when the title is null or empty, unlike GONE.
        int visibility = View.INVISIBLE;
        String title = adapter.getTitle();

        if (title != null && title.length() > 0) {
            visibility = View.VISIBLE;
            titleTextView.setText(title);
        }

        titleTextView.setVisibility(visibility);

        // Repainted on every bind, so a rebind after notifyItemChanged shows the current active
        // flag.
        setSelected(adapter.isActive());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tracking runs before filtering and uses the tracking context and extra data
                // carried by the adapter.
                actionInterface.trackEvent(adapter.getTrackingContext(), "CLICK",
                        adapter.getTrackingAdditional(), null, null, false);


                if (filterInterface != null) {
                    filterInterface.filterTheme(adapter.getId());
                }

                if (displayInterface != null) {
                    // The position is read at click time, not bind time, so it follows later list
                    // shifts. It is the position the chip was laid out at, the one tapped: the
                    // adapter position is NO_POSITION (-1) while updates are pending.
                    displayInterface.setFilterState(getLayoutPosition());
                }
            }
        });
    }

    /**
     * Active chips get white text on the active drawable; inactive chips get the brand color on
     * the inactive drawable.
     */
    private void setSelected(boolean active) {
        int textColor;

        if (active) {
            textColor = mContext.getResources().getColor(android.R.color.white);
        }
        else {
            textColor = mContext.getResources().getColor(R.color.brand);
        }

        titleTextView.setTextColor(textColor);

        Drawable drawable = active ? mContext.getResources().getDrawable(R.drawable.button_theme_filter_active) :
                mContext.getResources().getDrawable(R.drawable.button_theme_filter_inactive);

        titleTextView.setBackground(drawable);
    }
    /**
     * Receives the tapped theme's id, not its list position.
     */
    public interface ThemeFilterInteractionInterface {
        void filterTheme(int themeId);
    }
}
