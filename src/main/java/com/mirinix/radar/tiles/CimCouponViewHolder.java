/*
 * Shows a coupon on the front face of a rateable tile: an image, a title kept on one line, and a
 * discount label. Layout ids come from the coupon front layout named by getTileFrontLayoutResId.
 * Taps on the image open the coupon. The like, dislike, dislike-reason and cancel callbacks from
 * CimRateableViewHolder are passed to coupon-specific handler methods together with the current
 * adapter. Most of these first call the base version. onClearAdapter resets image and labels so
 * recycled holders start empty.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimCouponAdapter;
import com.mirinix.radar.models.CimTileAdapter;

public class CimCouponViewHolder extends CimRateableViewHolder {
     protected CimCouponAdapter adapter;

    protected ImageView imageView;
    protected TextView titleLabel;
    protected TextView discountLabel;

    public CimCouponViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);
        imageView = (ImageView)itemView.findViewById(R.id.image);
        titleLabel = (TextView)itemView.findViewById(R.id.title);
        discountLabel = (TextView)itemView.findViewById(R.id.discount);

        // The image view is optional here; when present its single listener reads the adapter
        // field at tap time, so it follows rebinding.
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onViewTap();
				}
			});
        }
    }

	@Override
	protected int getTileFrontLayoutResId() {
		return R.layout.item_coupon_tile_front;
	}

	@Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        this.adapter = (CimCouponAdapter)adapter;
    }

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();

        // Unlike the constructor, this assumes the image view exists.
        imageView.setImageDrawable(null);

        TextView[] labels = { titleLabel, discountLabel };
        for (TextView label : labels) {
            label.setText("");
            // Visibility is restored in case an earlier bind hid a label.
            label.setVisibility(View.VISIBLE);
        }
    }

	@Override protected void onBindAdapter() {
		super.onBindAdapter();

        setupImage();

        setupTitleLabel();
        setupDiscountLabel();
    }

    protected void setupTitleLabel() {
        String title = adapter.getTitle();
	    // Prevent reduction of the title string into two lines
        title = title.replace(" ", "\u00A0").replace("-", "\u2011");
	    setLabelText(titleLabel, title);
    }

    protected void setupDiscountLabel() {
        setLabelText(discountLabel, adapter.getDiscount());
    }

    protected void setupImage() {
        Uri url = adapter.getImageUrl();
        // With no URL nothing is loaded, so the view keeps the empty drawable from onClearAdapter
        // and its earlier padding and scale type.
        if (url != null) {
            // Converts 10 dp to pixels: density 2.0 gives 20 px, and 1.5 gives 15 px; the int cast
            // truncates fractions.
            int paddingInPx = (int) (10 * mContext.getResources().getDisplayMetrics().density);

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);

            loadImage(url, imageView);
        }
    }

	protected void onViewTap() {
		mActionHandler.didPressCouponTile(adapter);
	}

	@Override
	public Class<? extends CimTileAdapter> expectedAdapterType() {
		return CimCouponAdapter.class;
	}

	// ---------------------------------------------------------------------------------------------
	// region Tile Interactions

	@Override protected void onLikeButtonTap(boolean liked) {
		super.onLikeButtonTap(liked);
		mActionHandler.didPressCouponLike(adapter, liked);
	}

	@Override protected void onDislikeReasonTap(int index) {
		super.onDislikeReasonTap(index);
		mActionHandler.didPressCouponDislikeReason(adapter, index);
	}

	@Override protected void onDislikeButtonTap() {
		super.onDislikeButtonTap();
		mActionHandler.didPressCouponDislike(adapter);
	}

	/**
	 * Unlike the other three interaction overrides, this one does not call the base version; it
	 * only notifies the handler.
	 */
	@Override protected void onBackCancelButtonTap() {
		mActionHandler.didCancelCouponDislike(adapter);
	}

	/// endregion

}
