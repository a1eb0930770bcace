/*
 * Shows one offer on the front face of a rateable, flippable tile. The base constructor first
 * inflates the layout from getTileFrontLayoutResId into the content container, and this
 * constructor then looks up the offer's views inside it. onBindAdapter fills the image, title,
 * shop, price, discount and validity labels from the bound CimOfferAdapter. onClearAdapter blanks
 * those views again so a recycled holder shows nothing stale. Taps on the image and the rating
 * hooks are passed to the RadarInteractionInterface together with the adapter bound at the time of
 * the tap.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.CimTileType;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimTileAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CimOfferViewHolder extends CimRateableViewHolder {
    protected CimOfferAdapter adapter;
    protected ImageView imageView;
    protected View separator;
    protected TextView titleLabel;
    protected TextView shopLabel;
    protected TextView priceLabel;
    protected TextView discountLabel;
    protected TextView validityLabel;

    public CimOfferViewHolder(View tileView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler) {
        super(tileView, defaultImageLoader, actionHandler);

        // These lookups succeed only because the super constructor has already inflated the front
        // layout into the item view.
        imageView = (ImageView) itemView.findViewById(R.id.image);
        separator = itemView.findViewById(R.id.separator);
        titleLabel = (TextView) itemView.findViewById(R.id.title);
        shopLabel = (TextView) itemView.findViewById(R.id.subtitle);
        priceLabel = (TextView) itemView.findViewById(R.id.price);
        discountLabel = (TextView) itemView.findViewById(R.id.discount);
        validityLabel = (TextView) itemView.findViewById(R.id.validity);

        // The tap listener is attached only when the front layout contains an image view.
        if(imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewTap();
                }
            });
        }
    }

//------------------------------------------------------------------------------

    @Override
    public CimTileAdapter getAdapter() { return adapter; }
    /**
     * The cast throws ClassCastException for any adapter that is not a CimOfferAdapter.
     */
    @Override
    public void setAdapter(CimTileAdapter adapter) { this.adapter = (CimOfferAdapter) adapter; }
    /**
     * The base constructor calls this before this class's fields are assigned, so it must return a
     * constant and must not read any field.
     */
    @Override
    protected int getTileFrontLayoutResId() { return R.layout.item_offer_tile_front; }
    @Override
    public void onClearAdapter() {
        super.onClearAdapter();

        // clear visual elements
        imageView.setImageDrawable(null);
        separator.setVisibility(View.VISIBLE);
        for(TextView label : new TextView[] { titleLabel, shopLabel, priceLabel, discountLabel, validityLabel }) {
            label.setText("");
            label.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onBindAdapter() {
        // The base bind runs first and sets the flip face, the dislike reasons and the like state
        // before the offer fields are filled.
        super.onBindAdapter();

        // depending on the tile type, hide or show borders
        if(adapter.getType() == CimTileType.OfferInSlider) hideBorders();
        else showBorders();

        // setup image
        setupImage();
        // setup title label
        setupTitleLabel();
        // setup shop label
        setupShopLabel();
        // setup price
        setupPriceLabel();
        // setup discount
        setupDiscountLabel();
        // setup validity date
        setupValidityLabel();
    }

    /**
     * Title spaces become U+00A0 and hyphens become U+2011, so the label can no longer break the
     * line at either.
     */
    protected void setupTitleLabel() {
        // replace spaces and hyphens with non breaking ones so text wraps more nicely
        String title = adapter.getTitle();
        title = title.replace(" ", "\u00A0");
        title = title.replace("-", "\u2011");

        setLabelText(titleLabel, title);
    }

    protected void setupShopLabel() {
        setLabelText(shopLabel, adapter.getShopName());
    }

    /**
     * The price is read in cents. For example, 1299 becomes 12.99, is formatted in German as
     * "12,99", and the regex then wraps the cents as
     * ",<sup><small><small>99</small></small></sup>". The $ anchor makes the regex match the final
     * separator only, so 123456 becomes "1.234," followed by the wrapped 56. A price of zero or
     * less leaves the string empty, which hides the label.
     */
    protected void setupPriceLabel() {
        String priceString = "";

        Integer price = adapter.getOfferPrice();
        if(price > 0) {
            NumberFormat nf = DecimalFormat.getInstance(Locale.GERMAN);
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            priceString += nf.format((float)price/100);
            priceString = priceString.replaceFirst("[,.]([0-9]+)$", ",<sup><small><small>$1</small></small></sup>");
        }

        // The HTML flag makes Html.fromHtml render the superscript cents markup.
        setLabelText(priceLabel, priceString, true);
        priceLabel.setBackgroundColor(mContext.getResources().getColor(R.color.price_red));
    }

    /**
     * The discount is the drop from the original price, truncated to a whole percent. For example,
     * 750 against 1000 gives 25, shown as "-25%". 999 against 1000 gives 0, which leaves the label
     * hidden, as does any offer price above the original. An offer price of 0 gives "-100%".
     */
    protected void setupDiscountLabel() {
        String discountString = "";

        int offerPrice = adapter.getOfferPrice();
        int originalPrice = adapter.getOriginalPrice();
        int percentage = 0;

        if(offerPrice >= 0 && originalPrice > 0) {
            percentage = (int)(((float)originalPrice - offerPrice)/originalPrice*100.0f);
        }
        if(percentage > 0) discountString = "-" + percentage + "%";

        setLabelText(discountLabel, discountString);
    }

    /**
     * A start date in the future shows as a literal "Ab" prefix followed by the day and month. An
     * end date in the past then overwrites that with the expired string. If neither applies, the
     * label is hidden.
     */
    protected void setupValidityLabel() {
        String validityString = "";

        Date df = adapter.getValidFrom();
        Date dt = adapter.getValidTo();
        Date now = new Date();

        // show validFrom if it lies in the future
        if(df != null && df.after(now)) {
            SimpleDateFormat sdf = new SimpleDateFormat("'Ab 'dd.MM.", Locale.GERMAN);
            validityString = sdf.format(df);
        }
        // or show expired if validTo has passed
        if(dt != null && dt.before(now)) {
            validityString = mContext.getString(R.string.expired);
        }

        setLabelText(validityLabel, validityString);
    }

    /**
     * With a null URL nothing is changed, so the image stays cleared and the separator stays
     * visible from onClearAdapter.
     */
    protected void setupImage() {
        Uri url = adapter.getImageUrl();
        if(url != null) {
            // This converts 10dp to pixels. At a density of 2.0 it gives 20px.
            int paddingInPx = (int)(10.0f*mContext.getResources().getDisplayMetrics().density);

            // A user-generated image is cropped edge to edge with no padding and no separator. Any
            // other image is fitted inside 10dp of padding below a visible separator.
            if(adapter.getIsUgcImage()) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
                separator.setVisibility(View.INVISIBLE);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
                separator.setVisibility(View.VISIBLE);
            }
            loadImage(url, imageView, R.drawable.icon_radar_placeholder_wunderkauf_logo);
        }
    }


    protected void onViewTap() {
        mActionHandler.didPressOfferTile(adapter);
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimOfferAdapter.class;
    }

    @Override
    protected void onLikeButtonTap(boolean liked) {
        // The base click listener has already stored the new liked state on the adapter before
        // this hook runs.
        super.onLikeButtonTap(liked);
        mActionHandler.didPressOfferLike(adapter, liked);
    }

    @Override
    protected void onDislikeReasonTap(int index) {
        // This runs after the base listener has set liked to false and the flip state to
        // confirmed, and before the view flips to the confirmation face.
        super.onDislikeReasonTap(index);
        mActionHandler.didPressOfferDislikeReason(adapter, index);
    }

    @Override
    protected void onDislikeButtonTap() {
        // This runs before the base listener clears the like and moves the adapter to the back
        // flip state.
        super.onDislikeButtonTap();
        mActionHandler.didPressOfferDislike(adapter);
    }

    @Override
    protected void onBackCancelButtonTap() {
        // The base hook is empty, so super is not called here. The adapter's flip state is already
        // front when this runs.
        mActionHandler.didCancelOfferDislike(adapter);
    }

}
