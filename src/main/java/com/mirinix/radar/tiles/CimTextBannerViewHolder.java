/*
 * Binds a text banner tile. When the adapter supplies a non-empty title, the title text, the title
 * color and the row background color all come from that adapter. Otherwise the title view is
 * removed from the layout. A tap on the row passes the bound adapter to the interaction handler's
 * text-banner callback.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimTextBannerViewHolder extends CimTileViewHolder {

    protected ImageView imageView;
    protected CimTextBannerAdapter mAdapter;
    private TextView title;
    private View view;

    public CimTextBannerViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        title = (TextView) itemView.findViewById(R.id.title);
        view = itemView;
    }

    @Override
    public CimTileAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        // The cast throws ClassCastException for any adapter other than CimTextBannerAdapter,
        // which is the class expectedAdapterType returns.
        mAdapter = (CimTextBannerAdapter) adapter;
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();
        
        // findViewById returns null when the inflated layout has no view with this id; such
        // layouts skip the title block but still get the click listener.
        if (title != null) {
            // GONE rather than INVISIBLE, so a null or empty title takes no space in the row.
            int visibility = View.GONE;
            String titleString = mAdapter.getTitle();

            if (titleString != null && titleString.length() > 0) {
                visibility = View.VISIBLE;

                title.setText(titleString);
                title.setTextColor(mAdapter.getTitleColor());
                title.invalidate();

                // The background color is applied only together with a shown title; with no title
                // the row keeps whatever background it already had.
                view.setBackgroundColor(mAdapter.getBgColor());
                view.invalidate();
            }

            title.setVisibility(visibility);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mAdapter is read when the tap happens, so the handler receives the adapter bound
                // at that moment.
                mActionHandler.didPressTextBannerTile(mAdapter);
            }
        });
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimTextBannerAdapter.class;
    }
}
