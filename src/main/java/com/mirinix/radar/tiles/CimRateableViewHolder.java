package com.mirinix.radar.tiles;

import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.mirinix.radar.R;
import com.mirinix.radar.RadarInteractionInterface;
import com.mirinix.radar.models.CimRateableAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.radar.views.FlippableView;

/**
 * A base CimTileViewHolder containing rateable content.
 * This ViewHolder supports a flippable back view for the user to input negative feedback.
 */
public class CimRateableViewHolder extends CimTileViewHolder {
    protected RelativeLayout frontContainer;
    protected View backContainer;
    protected View confirmationContainer;
    protected FlippableView flippableView;
    protected FrameLayout contentContainer;
    protected View borderRight;
    protected View borderBottom;
    protected RelativeLayout backCloseButton;
    protected DislikeReasonView[] dislikeReasons;
    protected ImageButton likeButton;
    protected ImageButton dislikeButton;
    protected ImageView likeAnimationImage;

    /**
     * The layout must contain every id looked up here, including exactly five dislike reason rows.
     */
    public CimRateableViewHolder(View itemView, DrawableTypeRequest<Uri> defaultImageLoader, RadarInteractionInterface actionHandler) {
        super(itemView, defaultImageLoader, actionHandler);

        frontContainer = (RelativeLayout) itemView.findViewById(R.id.tile_front);
        backContainer = itemView.findViewById(R.id.tile_back);
        confirmationContainer = itemView.findViewById(R.id.tile_confirmation);
        flippableView = (FlippableView) itemView.findViewById(R.id.viewflipper);
        contentContainer = (FrameLayout) itemView.findViewById(R.id.content_container);
        borderRight = itemView.findViewById(R.id.border_right);
        borderBottom = itemView.findViewById(R.id.border_bottom);
        backCloseButton = (RelativeLayout) itemView.findViewById(R.id.dislike_close_button);
        // There are five fixed rows. The adapter's reasons are read at indices 0 to 4.
        dislikeReasons = new DislikeReasonView[5];
        dislikeReasons[0] = new DislikeReasonView((RelativeLayout) itemView.findViewById(R.id.dislike_reason_1));
        dislikeReasons[1] = new DislikeReasonView((RelativeLayout) itemView.findViewById(R.id.dislike_reason_2));
        dislikeReasons[2] = new DislikeReasonView((RelativeLayout) itemView.findViewById(R.id.dislike_reason_3));
        dislikeReasons[3] = new DislikeReasonView((RelativeLayout) itemView.findViewById(R.id.dislike_reason_4));
        dislikeReasons[4] = new DislikeReasonView((RelativeLayout) itemView.findViewById(R.id.dislike_reason_5));
        likeButton = (ImageButton) itemView.findViewById(R.id.like_button);
        dislikeButton = (ImageButton) itemView.findViewById(R.id.dislike_button);
        likeAnimationImage = (ImageView) itemView.findViewById(R.id.like_animation_image);

        // remove back/confirmation layout from viewflipper so that we can add it back later
        flippableView.removeView(backContainer);
        flippableView.removeView(confirmationContainer);

        // load contentview
        loadContentView();
    }

    /**
     * Inflates the Rateable tile ContentView.
     */
    private void loadContentView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        layoutInflater.inflate(getTileFrontLayoutResId(), contentContainer);
    }

//------------------------------------------------------------------------------

    /**
     * Returns the cast adapter.
     * @return The cast adapter.
     */
    public CimRateableAdapter getRateableAdapter() { return (CimRateableAdapter)getAdapter(); }

    /**
     * Returns the id of the front layout.
     * @return The layout id.
     */
    protected int getTileFrontLayoutResId() { return -1; }

    /**
     * Called when the view is unbound from the adapter.
     * Resets the view flipper to the front container.
     */
    @Override
    public void onClearAdapter() {
        super.onClearAdapter();
        // reset viewflipper
        flippableView.cancel();
        flippableView.setCurrentView(frontContainer);
    }

    /**
     * Called when the view is bound to alter the displayed values based on the adapter.
     */
    @Override
    protected void onBindAdapter() {
        super.onBindAdapter();

        // setup view flipper to show the appopriate container (questionnaire/front/confirmation)
        setupViewFlipper();
        // setup dislikeReasons
        setupDislikeReasons();
        // setup other buttons
        setupButtons();
    }

    /**
     * Sets up the view flipper.
     */
    protected void setupViewFlipper() {
        // decide which view to show, depending on flip & confirm state
        View currentView = frontContainer;
        // Flipped takes precedence over confirmed.
        if(getRateableAdapter().isFlipped()) currentView = backContainer;
        else if(getRateableAdapter().isConfirmed()) currentView = confirmationContainer;

        // show the chosen view
        flippableView.setCurrentView(currentView);
    }

    /**
     * Sets up the dislike reasons options.
     */
    protected void setupDislikeReasons() {
        // Listeners are replaced on every bind. They look up the adapter at click time, so they
        // always act on the currently bound tile.
        for(int i=0; i<dislikeReasons.length; i++) {
            final int index = i;

            dislikeReasons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CimRateableAdapter adapter = getRateableAdapter();

                    // ensure checked checkbox is selected
                    dislikeReasons[index].setChecked(true);

                    if(adapter != null) {
                        // set liked false
                        adapter.setLiked(false);
                        // set flipped confirmed
                        adapter.setFlipState(CimRateableAdapter.FLIP_STATE_CONFIRMED);
                    }
                    // tell the feed the selected reason
                    onDislikeReasonTap(index);
                    // flip to confirmation
                    flippableView.setCurrentViewAnimated(confirmationContainer);
                }
            });
            // no reason of a tile bound earlier stays checked
            dislikeReasons[i].setChecked(false);

            CimRateableAdapter adapter = getRateableAdapter();
            if(adapter != null) {
                CimRateableAdapter.DislikeReason reason = adapter.getDislikeReasonAt(index);
                if(reason != null) dislikeReasons[i].setText(reason.getText());
            }
        }
    }

    /**
     * Sets up the like, dislike and backClose buttons.
     */
    protected void setupButtons() {
        // setup like button
        CimRateableAdapter adapter = getRateableAdapter();
        // Restores the stored like state for a recycled holder.
        if(adapter != null) likeButton.setSelected(adapter.getLiked());
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int increment = 1;
                CimRateableAdapter adapter = getRateableAdapter();
                if(adapter != null) {
                    // toggle selection
                    boolean selected = !adapter.getLiked();
                    // +1 when liking, -1 when unliking, so the handler's favorite count follows
                    // each toggle.
                    increment = selected ? 1 : -1;
                    // set animation if activated
                    if(selected) {
                        // Plays only when liking. The overlay image is visible only while the
                        // animation runs.
                        Animation like = AnimationUtils.loadAnimation(mContext, R.anim.like);
                        like.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                likeAnimationImage.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                likeAnimationImage.setVisibility(View.INVISIBLE);
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                // ignored
                            }
                        });
                        likeAnimationImage.startAnimation(like);
                    }
                    // show selected
                    likeButton.setSelected(selected);
                    // store selection in adapter
                    adapter.setLiked(selected);
                    // tell the feed
                    onLikeButtonTap(selected);
                    // increment favorite count in actionhandler
                    mActionHandler.incrementFavoriteCount(increment);
                }
            }
        });

        // setup dislike button
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CimRateableAdapter adapter = getRateableAdapter();
                if(adapter != null) {
                    // tell feed
                    onDislikeButtonTap();
                    // deselect like button + set not selected, and flip
                    likeButton.setSelected(false);
                    // Disliking always clears a like and moves the adapter to the back flip state before
                    // the view flips.
                    boolean wasLiked = adapter.getLiked();
                    adapter.setLiked(false);
                    adapter.setFlipState(CimRateableAdapter.FLIP_STATE_BACK);
                    // flip view
                    flippableView.setCurrentViewAnimated(backContainer);
                    // a liked tile leaves the favorite count
                    if (wasLiked) mActionHandler.incrementFavoriteCount(-1);
                }
            }
        });

        // setup backCloseButton
        backCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CimRateableAdapter adapter = getRateableAdapter();
                // Returns the adapter to the front state. The cancel callback and the flip happen
                // even without an adapter.
                if(adapter != null) adapter.setFlipState(CimRateableAdapter.FLIP_STATE_FRONT);

                onBackCancelButtonTap();
                // flip to front
                flippableView.setCurrentViewAnimated(frontContainer);
            }
        });
    }

    /**
     * Sets the text value of the target label.
     * Visibility is set accordingly.
     * @param targetLabel The target label.
     * @param text The new text value.
     */
    protected void setLabelText(TextView targetLabel, String text) {
        setLabelText(targetLabel, text, false);
    }

    /**
     * Sets the value of the target label to the supplied content.
     * Visibility is set accordingly.
     * @param targetLabel The target label.
     * @param text The new text value
     * @param isHtml Should the value be set with Html markup?
     */
    protected void setLabelText(TextView targetLabel, String text, boolean isHtml) {
        // INVISIBLE rather than GONE, so a hidden label keeps its space and neighbouring views do
        // not shift.
        int visibility = View.INVISIBLE;

        if(text != null && text.length() > 0) {
            if(isHtml) targetLabel.setText(Html.fromHtml(text));
            else targetLabel.setText(text);

            visibility = View.VISIBLE;
        }

        targetLabel.setVisibility(visibility);
    }


    /**
     * Called when the like button is tapped.
     * @param liked Indicates if the offer is liked.
     */
    protected void onLikeButtonTap(boolean liked) {  }
    /**
     * Called when an item on the dislikeReasons are tapped.
     * @param index The index of the tapped reason.
     */
    protected void onDislikeReasonTap(int index) {  }
    /**
     * Called when the dislike button is tapped.
     */
    protected void onDislikeButtonTap() {  }
    /**
     * Called when dislike cancel button is pressed from back container.
     */
    protected void onBackCancelButtonTap() {  }

    /**
     * GONE also removes the space the borders take up.
     */
    public void hideBorders() {
        borderRight.setVisibility(View.GONE);
        borderBottom.setVisibility(View.GONE);
    }

    public void showBorders() {
        borderRight.setVisibility(View.VISIBLE);
        borderBottom.setVisibility(View.VISIBLE);

    }

    @Override
    public Class<? extends CimTileAdapter> expectedAdapterType() {
        return CimRateableAdapter.class;
    }

    /**
     * Private helper class to hold all items of a single dislikeReasonCheckbox.
     */
    private static class DislikeReasonView {
        private RelativeLayout itemView;
        private TextView reasonLabel;
        private CheckBox checkbox;

        /**
         * The row layout must keep the label as child 0 and the checkbox as child 1. A missing
         * child yields null, and the setters skip it.
         */
        public DislikeReasonView(RelativeLayout dislikeReasonView) {
            this.itemView = dislikeReasonView;
            reasonLabel = (TextView) itemView.getChildAt(0);
            checkbox = (CheckBox) itemView.getChildAt(1);
        }

        public RelativeLayout getItemView() {
            return itemView;
        }

        public void setChecked(boolean checked) {
            if(checkbox != null) checkbox.setChecked(checked);
        }
        public void setText(String labelText) {
            if(reasonLabel != null) reasonLabel.setText(labelText);
        }
        /**
         * The listener goes on the checkbox too, because the checkbox handles its own clicks and
         * would not pass them to the row.
         */
        public void setOnClickListener(View.OnClickListener listener) {
            this.itemView.setOnClickListener(listener);
            if(checkbox != null) checkbox.setOnClickListener(listener);
        }
    }

}
