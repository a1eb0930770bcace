package com.mirinix.wunderkauf.andtinder.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.mirinix.wunderkauf.andtinder.Utils;
import com.mirinix.wunderkauf.andtinder.model.CardModel;
import com.mirinix.wunderkauf.andtinder.model.Likes;

/**
 * Stacks the adapter's cards from the current index on; the last child is the card on top. A
 * horizontal swipe past the threshold or a press on the like / dislike button dismisses the top
 * card (right = like, left = dislike) and tells its model's listener. The card views must not be
 * clickable, and the container holds no other children.
 */
public class CardContainer extends FrameLayout {

    private static final int MAX_VISIBLE_CARDS = 3;
    private static final float MAX_ROTATION = 15f;
    /** Fraction of half the width the card's centre must be dragged off to be dismissed. */
    private static final float SWIPE_THRESHOLD = 0.5f;
    private static final int ANIMATION_DURATION = 250;

    private CardStackAdapter mAdapter;
    /** Number of cards dismissed so far, which is also the adapter position of the top card. */
    private int mCurrentIndex = 0;
    private View mLoadingWheelView;
    private View mDraggedCard;
    private float mTouchStartX;
    private float mTouchStartY;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Cards are only ever appended, so the shown cards stay and new ones go beneath them.
            refill();
        }
    };

    public CardContainer(Context context) {
        super(context);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CardStackAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mCurrentIndex = 0;
        mDraggedCard = null;
        removeAllViews();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        refill();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setLikeButton(ImageButton likeButton) {
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTopCard(Likes.Like.Liked);
            }
        });
    }

    public void setDislikeButton(ImageButton dislikeButton) {
        dislikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTopCard(Likes.Like.Disliked);
            }
        });
    }

    public void setLoadingWheelView(View loadingWheelView) {
        mLoadingWheelView = loadingWheelView;
        updateLoadingWheel();
    }

    /**
     * Adds cards beneath the stack until it holds MAX_VISIBLE_CARDS or the adapter has no more.
     */
    private void refill() {
        if (mAdapter != null) {
            int position = mCurrentIndex + getChildCount();
            while (getChildCount() < MAX_VISIBLE_CARDS && position < mAdapter.getCount()) {
                addView(mAdapter.getView(position, null, this), 0);
                position++;
            }
        }
        updateLoadingWheel();
    }

    private void updateLoadingWheel() {
        if (mLoadingWheelView != null) {
            mLoadingWheelView.setVisibility(getChildCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private View getTopCard() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /**
     * The top card leaves the stack at once; its view keeps drawing only while it flies off.
     */
    private void dismissTopCard(Likes.Like like) {
        final View topCard = getTopCard();
        if (topCard == null) {
            return;
        }
        CardModel model = mAdapter.getItem(mCurrentIndex);
        mCurrentIndex++;
        mDraggedCard = null;

        float direction = like == Likes.Like.Liked ? 1f : -1f;
        startViewTransition(topCard);
        removeView(topCard);
        topCard.animate()
                .translationX(direction * getWidth() * 1.5f)
                .rotation(direction * MAX_ROTATION)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        endViewTransition(topCard);
                    }
                });

        CardModel.OnCardDismissedListener listener = model.getOnCardDismissedListener();
        if (listener != null) {
            if (like == Likes.Like.Liked) {
                listener.onLike();
            } else {
                listener.onDislike();
            }
        }
        refill();
    }

    /**
     * How far a card dragged by dx has moved its centre off the container's centre, as a fraction
     * of half the width.
     */
    private float swipeFraction(float dx) {
        int halfWidth = getWidth() / 2;
        return Utils.functionNormalize(halfWidth, 0, halfWidth + (int) dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The cards hold nothing to press, so every touch drags the stack.
        return getTopCard() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggedCard = getTopCard();
                if (mDraggedCard == null) {
                    return false;
                }
                mDraggedCard.animate().cancel();
                mTouchStartX = event.getX() - mDraggedCard.getTranslationX();
                mTouchStartY = event.getY() - mDraggedCard.getTranslationY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDraggedCard != null) {
                    float dx = event.getX() - mTouchStartX;
                    mDraggedCard.setTranslationX(dx);
                    mDraggedCard.setTranslationY(event.getY() - mTouchStartY);
                    mDraggedCard.setRotation(Math.signum(dx) * Math.min(1f, swipeFraction(dx)) * MAX_ROTATION);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDraggedCard != null) {
                    float dx = event.getX() - mTouchStartX;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && swipeFraction(dx) > SWIPE_THRESHOLD) {
                        dismissTopCard(dx > 0 ? Likes.Like.Liked : Likes.Like.Disliked);
                    } else {
                        // A short drag puts the card back in place.
                        mDraggedCard.animate()
                                .translationX(0)
                                .translationY(0)
                                .rotation(0)
                                .setDuration(ANIMATION_DURATION)
                                .setListener(null);
                        mDraggedCard = null;
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
