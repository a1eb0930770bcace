/*
 * Adds a button to the banner tile. setAdapter stores a CimButtonCardAdapter in the inherited
 * mAdapter field, so getAdapter and the banner binding work unchanged. onBindAdapter first runs
 * the banner binding (image, title, item click), then sets up the button. A tap on the button or
 * on the item calls didPressBannerTile with the same adapter.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimButtonCardAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimButtonCardViewHolder extends CimBannerViewHolder {
    private Button button;

    public CimButtonCardViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        button = (Button) itemView.findViewById(R.id.button);
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        // Casting to the subtype here is what makes the cast to CimButtonCardAdapter in
        // onBindAdapter hold.
        mAdapter = (CimButtonCardAdapter) adapter;
    }

    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();
        // The button is optional in the layout; without it only the banner binding applies.
        if (button != null) {
            String buttonText = ((CimButtonCardAdapter)mAdapter).getButtonText();
            // Missing or empty button text hides the button with GONE, but its click listener is
            // still attached.
            int visibility = View.GONE;
            if (buttonText != null && buttonText.length() > 0) {
                button.setText(buttonText);
                visibility = View.VISIBLE;
            }
            button.setVisibility(visibility);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionHandler.didPressBannerTile(mAdapter);
                }
            });
        }
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimButtonCardAdapter.class;
    }
}
