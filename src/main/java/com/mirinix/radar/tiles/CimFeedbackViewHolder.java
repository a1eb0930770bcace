/*
 * Shows a feedback tile as one of two containers: a savings view or a disabled view.
 * onClearAdapter hides both. onBindAdapter then makes exactly one visible, chosen by the adapter's
 * feedback type, and fills the savings and validity labels only for the savings case. The texts
 * shown are formatted in German.
 */
package com.mirinix.radar.tiles;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimFeedbackAdapter;
import com.mirinix.radar.models.CimTileAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CimFeedbackViewHolder extends CimTileViewHolder {

    protected CimFeedbackAdapter adapter;

    private View disabledContainer;
    private View savingsContainer;
    private TextView savingsLabel;
    private TextView validityLabel;

    public CimFeedbackViewHolder(View itemView, DrawableTypeRequest<Uri> imageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, imageLoader, actionHandler);

        disabledContainer = itemView.findViewById(R.id.feedback_disabled);
        savingsContainer = itemView.findViewById(R.id.feedback_savings);

        savingsLabel = (TextView)itemView.findViewById(R.id.savings);
        validityLabel = (TextView)itemView.findViewById(R.id.validity);
    }

    @Override
    public CimTileAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(CimTileAdapter adapter) {
        this.adapter = (CimFeedbackAdapter)adapter;
    }

    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
        // INVISIBLE keeps the layout size while neither container shows, until the next bind picks
        // one.
        disabledContainer.setVisibility(View.INVISIBLE);
        savingsContainer.setVisibility(View.INVISIBLE);
    }

    @Override protected void onBindAdapter() {
        super.onBindAdapter();

        // Every feedback type other than SAVINGS falls back to the disabled container.
        View containerToShow = disabledContainer;

        if (adapter.getFeedbackType() == CimFeedbackAdapter.FeedbackType.SAVINGS) {
            setupSavings();
            containerToShow = savingsContainer;
        }

        containerToShow.setVisibility(View.VISIBLE);
    }

    private void setupSavings() {
        Integer savings = adapter.getSavings();
        Integer validity = adapter.getSavingsValidity();

        // German formatting uses a decimal comma and a dot for thousands, with exactly two
        // fraction digits.
        NumberFormat formatter = DecimalFormat.getInstance(Locale.GERMAN);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        // Savings arrive in cents: 1250 becomes 12.5f and is shown as "12,50"; 123456 is shown as
        // "1.234,56".
        float euros = ((float)savings) / 100.0f;
        String savingsString = formatter.format(euros);

        String validityString = "";
        // Zero or negative validity leaves the label empty; 1 gives "NOCH 1 TAG GÜLTIG" and 5
        // gives "NOCH 5 TAGE GÜLTIG".
        if (validity > 0) {
            validityString = "NOCH " + validity;
            validityString += (validity > 1) ? " TAGE GÜLTIG" : " TAG GÜLTIG";
        }

        savingsLabel.setText(savingsString);
        validityLabel.setText(validityString);
    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimFeedbackAdapter.class;
    }
}
