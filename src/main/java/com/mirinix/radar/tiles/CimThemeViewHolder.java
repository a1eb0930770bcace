/*
 * Binds a theme tile: its image, title, offer count label, tap handler and an optional section
 * header with a customize button. onClearAdapter resets the views for reuse, and onBindAdapter
 * fills them from the theme adapter. The same class also provides the pages built by
 * CimThemePagerViewHolder.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimThemeViewHolder extends CimTileViewHolder {

    protected CimThemeAdapter adapter;
    private ImageView imageView;
    private TextView titleTextView;
    private TextView offerCountTextView;
    /**
     * findViewById returns null for layouts without the header, and the null checks below let
     * those layouts use this holder.
     */
    private ViewGroup themeSectionHeader;
    private Button customizeThemesButton;

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        this.adapter = (CimThemeAdapter)adapter;
    }

    public CimThemeViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        imageView = (ImageView) itemView.findViewById(R.id.themeImageView);
        titleTextView = (TextView) itemView.findViewById(R.id.themeTitle);
        offerCountTextView = (TextView) itemView.findViewById(R.id.offerCount);
        themeSectionHeader = (ViewGroup) itemView.findViewById(R.id.themesSectionHeader);
        customizeThemesButton = (Button) itemView.findViewById(R.id.customizeThemesButton);
    }

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
        // Restores the defaults that a bind may have changed and hides the header, so it shows
        // only for adapters that request it.
        imageView.setVisibility(View.VISIBLE);
        titleTextView.setText("");
        titleTextView.setVisibility(View.VISIBLE);
        offerCountTextView.setText("");
        offerCountTextView.setVisibility(View.VISIBLE);
        if (themeSectionHeader != null) themeSectionHeader.setVisibility(View.GONE);
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();

        // The placeholder resource also serves as the fallback and error image, through the
        // three-argument loadImage.
        loadImage(adapter.getImageUrl(), imageView, R.drawable.icon_radar_placeholder_wunderkauf_logo);

        // INVISIBLE keeps layout space when the title is null or empty.
        int visibility = View.INVISIBLE;
        String title = adapter.getTitle();
        if (title != null && title.length() > 0) {
            visibility = View.VISIBLE;
            titleTextView.setText(title);
        }
        titleTextView.setVisibility(visibility);

        visibility = View.INVISIBLE;
        Integer offerCount = adapter.getOffers();
        // The count is a boxed Integer; null, zero or negative values leave the label invisible.
        if (offerCount != null && offerCount > 0) {
            visibility = View.VISIBLE;
            final String offerLabel;
            // One offer gives "1 Angebot" and three give "3 Angebote"; the leading space separates
            // the number from the word.
            if (offerCount == 1) {
                offerLabel = " Angebot";
            } else {
                offerLabel = " Angebote";
            }
            offerCountTextView.setText("" + offerCount + offerLabel);
        }
        offerCountTextView.setVisibility(visibility);


        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mActionHandler.didPressThemeTile(adapter);
            }
        });

        // The header is only made visible here, never hidden; hiding it is left to onClearAdapter.
        // The button's listener passes the adapter bound at click time.
        if (themeSectionHeader != null && adapter.showSectionHeader()) {
            themeSectionHeader.setVisibility(View.VISIBLE);
            customizeThemesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mActionHandler.didPressCustomizeThemes(adapter);
                }
            });
        }
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimThemeAdapter.class;
    }
}
