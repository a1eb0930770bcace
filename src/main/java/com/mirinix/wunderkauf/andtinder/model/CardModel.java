/*
 * Holds one card's title and description plus the listener that CardContainer notifies when the
 * card leaves the stack. All three fields start null and change only through their setters.
 */
package com.mirinix.wunderkauf.andtinder.model;

/**
 * One card of the stack: title, description and the listener told when the card is swiped away.
 */
public class CardModel {

    private String title;
    private String description;
    private OnCardDismissedListener mOnCardDismissedListener;

    public CardModel() {
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public OnCardDismissedListener getOnCardDismissedListener() {
        return mOnCardDismissedListener;
    }
    public void setOnCardDismissedListener(OnCardDismissedListener listener) {
        this.mOnCardDismissedListener = listener;
    }

    /**
     * CardContainer calls onLike for a right swipe or the like button and onDislike for a left
     * swipe or the dislike button, once per dismissed card, and only when a listener is set.
     */
    public interface OnCardDismissedListener {
        void onLike();

        void onDislike();
    }
}
