/*
 * Fills an aggregated-offers tile from a CimAggregatedAdapter: a background image, the category
 * name as the title, and a product-count subtitle. setAdapter casts and stores the adapter, and
 * onBindAdapter reads that field, so setAdapter must run before binding. Binding then sends taps
 * on the whole item view to the interaction handler. onClearAdapter blanks both texts and the
 * image so a reused view shows nothing stale before its next bind.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimAggregatedAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimAggregatedOffersViewHolder extends CimTileViewHolder {
    private ImageView mBackgroundImageView;
    private TextView titleView;
    private TextView subTitleView;
    protected CimAggregatedAdapter adapter;

    public CimAggregatedOffersViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        mBackgroundImageView = (ImageView) itemView.findViewById(R.id.background_image);
        titleView = (TextView) itemView.findViewById(R.id.title);
        subTitleView = (TextView) itemView.findViewById(R.id.subtitle);
    }

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        this.adapter = (CimAggregatedAdapter) adapter;
    }

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
        titleView.setText("");
        subTitleView.setText("");
        mBackgroundImageView.setImageBitmap(null);
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();
        setupBackgroundImage();
        setupTitleAndSubtitle();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionHandler.didPressAggregatedOffersTile(adapter);
            }
        });

    }

    private void setupTitleAndSubtitle(){
        String title = adapter.getCategoryName();
        Integer counter = adapter.getProductCounter();
        // An empty category name skips setText, so the title keeps its old text unless
        // onClearAdapter blanked it first.
        if(title.length() > 0){
            // Soft hyphens (U+00AD) become plain hyphens so the breaks stay visible in the title.
            title = title.replace("\u00AD","-");
            titleView.setText(title);
        }
        // The German plural is picked by count: 1 gives "1 Produkt", 3 gives "3 Produkte", and 0
        // stays "0 Produkt" because only counts above 1 get the "e".
        String subtitle = counter + " Produkt";
        if(counter > 1){
            subtitle += "e";
        }

        subTitleView.setText(subtitle);
    }

    private void setupBackgroundImage(){
        loadImage(adapter.getImageUrl(), mBackgroundImageView);
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimAggregatedAdapter.class;
    }
}
