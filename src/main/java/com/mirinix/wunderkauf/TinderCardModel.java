/*
 * Adapts a TinderCard to the card view's model. Title and description read and write the card's
 * display name and header text. The model listens to its own dismissal, so a like or dislike goes
 * through the card to its manager.
 */
package com.mirinix.wunderkauf;

import com.mirinix.wunderkauf.andtinder.model.CardModel;

public class TinderCardModel extends CardModel implements CardModel.OnCardDismissedListener {
    private TinderCard mCard;

    public TinderCardModel(TinderCard card) {
        mCard=card;

        setOnCardDismissedListener(this);
    }

    @Override
    public String getTitle() {
        return mCard.getDisplayName();
    }
    @Override
    public void setTitle(String title) {
        mCard.setDisplayName(title);
    }

    @Override
    public String getDescription() {
        return mCard.getHeaderText();
    }
    @Override
    public void setDescription(String description) {
        mCard.setHeaderText(description);
    }

    public String getImageUrl() {
        return mCard.getImageUrl();
    }

    @Override
    public void onLike() {
        mCard.onCardLiked();
    }

    @Override
    public void onDislike() {
        mCard.onCardDisliked();
    }
}
