/*
 * Shows a header tile with a main image, an optional icon inside a wrapper layout, a title and a
 * subtitle, all from a CimHeaderAdapter. Binding loads both images and sets each text with its
 * visibility. Empty texts use INVISIBLE, so the header keeps its height whatever content is
 * present. onClearAdapter resets image, icon and title visibility for reuse; the wrapper and
 * subtitle get their state on every bind.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimHeaderAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimHeaderViewHolder extends CimTileViewHolder {

    private ImageView mImageView;
	private ImageView mIconView;
	private RelativeLayout mIconWrapperLayout;
    private TextView mTitleView;
    private TextView mSubtitleView;

    protected CimHeaderAdapter mAdapter;

    public CimHeaderViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        mImageView = (ImageView) itemView.findViewById(R.id.image);
	    mIconView = (ImageView) itemView.findViewById(R.id.icon);
        mTitleView = (TextView) itemView.findViewById(R.id.title);
        mSubtitleView = (TextView) itemView.findViewById(R.id.subtitle);
	    mIconWrapperLayout = (RelativeLayout) itemView.findViewById(R.id.icon_wrapper);
    }

    @Override public CimTileAdapter getAdapter() {
        return mAdapter;
    }

    @Override public void setAdapter(CimTileAdapter adapter) {
        mAdapter = (CimHeaderAdapter) adapter;
    }

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();

	    mImageView.setVisibility(View.VISIBLE);
	    mIconView.setVisibility(View.VISIBLE);

	    mTitleView.setText("");
	    mTitleView.setVisibility(View.VISIBLE);
    }

    @Override protected void onBindAdapter() {
        super.onBindAdapter();

        // A null icon URL hides the whole wrapper with GONE; the icon view inside keeps its last
        // image, but the hidden wrapper keeps it from showing.
        if(mAdapter.getIconUrl() != null) {
	        loadImage(mAdapter.getIconUrl(), mIconView);
	        mIconWrapperLayout.setVisibility(View.VISIBLE);
        } else {
	        mIconWrapperLayout.setVisibility(View.GONE);
        }
	    // The main image is always loaded, whatever the adapter returns.
	    loadImage(mAdapter.getImageUrl(), mImageView);

        // INVISIBLE rather than GONE keeps the title's space, so the layout does not shift between
        // headers with and without text.
        int visibility = View.INVISIBLE;
        String title = mAdapter.getTitle();
        if (title != null && title.length() > 0) {
            mTitleView.setText(title);
            visibility = View.VISIBLE;
        }
        mTitleView.setVisibility(visibility);

	    visibility = View.INVISIBLE;
        String subtitle = mAdapter.getSubtitle();
        // The subtitle text is not cleared in onClearAdapter; an empty subtitle hides the view, so
        // old text never shows.
        if (subtitle != null && subtitle.length() > 0) {
            mSubtitleView.setText(subtitle);
            visibility = View.VISIBLE;
        }
        mSubtitleView.setVisibility(visibility);
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimHeaderAdapter.class;
    }
}
