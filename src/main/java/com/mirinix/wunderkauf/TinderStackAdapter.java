/*
 * Renders each card in the swipe stack and turns TinderCard lists into TinderCardModel items for
 * it. One Glide request builder, set up once in the constructor with fit-center scaling and source
 * disk caching, is reused for every card image. Its listener hides that card's spinner whether the
 * image loads or fails. addAll appends under the superclass lock and then posts
 * notifyDataSetChanged to the UI thread, so cards can be added from the network callback thread.
 */
package com.mirinix.wunderkauf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mirinix.wunderkauf.andtinder.model.CardModel;
import com.mirinix.wunderkauf.andtinder.view.CardStackAdapter;

import java.util.ArrayList;
import java.util.List;

public class TinderStackAdapter extends CardStackAdapter {

    private DrawableRequestBuilder<String> mImageLoader;
    private Activity _contextActivity;

    public TinderStackAdapter(Activity activity) {
        super(activity);
        _contextActivity = activity;
        mImageLoader = Glide.with(activity)
                .fromString()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
    }

    @Override
    public View getCardView(int position, CardModel model, View convertView, ViewGroup parent) {

        // The cast holds for every item added through addCards, which wraps each card in a
        // TinderCardModel.
        final TinderCardModel tinderModel = (TinderCardModel) model;

        // Recycled views are reused as they are; only a missing view is inflated, and the image,
        // title and description are reset below either way.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.std_card_inner, parent, false);
            assert convertView != null;
        }

        ImageView imgView = (ImageView) convertView.findViewById(R.id.image);
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.image_progress);

        mImageLoader.load(tinderModel.getImageUrl()).listener(new RequestListener<String, GlideDrawable>() {

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // Returning false lets Glide still carry out its default handling of the target
                // after the spinner is hidden.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imgView);

        ((TextView) convertView.findViewById(R.id.title)).setText(model.getTitle());
        ((TextView) convertView.findViewById(R.id.description)).setText(model.getDescription());

        // Raising the view keeps the card being bound drawn above its siblings in the stack.
        convertView.bringToFront();

        return convertView;

    }

    public void addCards(List<TinderCard> cards) {
        ArrayList<CardModel> wrappedCards = new ArrayList<CardModel>();
        for (TinderCard card : cards) {
            wrappedCards.add(new TinderCardModel(card));
        }
        this.addAll(wrappedCards);
    }

    public void addAll(List<CardModel> items) {

        // mData is shared with the superclass, so changes to it take the same mLock.
        synchronized (mLock) {
            this.mData.addAll(items);
        }
        // The adapter change must be announced on the UI thread because callers may run on a
        // background thread.
        _contextActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }
}
