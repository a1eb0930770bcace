package com.mirinix.radar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.mirinix.radar.R;

public class FlippableView extends FrameLayout
{
	private View currentView;

	private Animation inAnimation;

	private Animation outAnimation;

	private View outgoingView;

	public FlippableView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		inAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_card_1_in);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_card_1_out);
	}

	public FlippableView(final Context context)
	{
		super(context);

		inAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_card_1_in);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_card_1_out);
	}

	public void setCurrentView(final View view)
	{
		// Setting the same view again changes nothing.
		if (currentView != view)
		{
			if (currentView != null)
			{
				removeView(currentView);
			}

			// A view that already has a parent is not added, yet it still becomes currentView.
			if (view != null && view.getParent() == null)
			{

				addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}

		currentView = view;
	}

	public void setCurrentViewAnimated(final View view)
	{
		// Stops any flip in progress. Listeners are cleared before cancel, so an earlier flip's
		// end callback does not run; cancel removes that flip's outgoing view instead.
		cancel();

		if (view != null)
		{
			// The new view is added as the last child, so both views are attached while the flip
			// runs.
			addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			view.startAnimation(inAnimation);
		}

		if (currentView != null)
		{
			// We need to keep a reference to the view we need to remove
			// When the user changes the view again, while the animation hasn't finished,
			// we need to be sure to remove the correct one (i.e. the one belonging to the animation)
			// Using 'currentView' would possibly reference another view.
			final View outView = currentView;
			outgoingView = outView;

			outAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(final Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(final Animation animation)
				{
					removeView(outView);
					outgoingView = null;
				}

				@Override
				public void onAnimationRepeat(final Animation animation)
				{
				}
			});
			outView.startAnimation(outAnimation);
		}

		// Switched at once, before the outgoing view has been removed.
		currentView = view;
	}

	/**
	 * The same two Animation objects are reused for every flip; reset returns them to their
	 * initial state.
	 */
	public void cancel()
	{
		inAnimation.setAnimationListener(null);
		inAnimation.cancel();
		inAnimation.reset();

		outAnimation.setAnimationListener(null);
		outAnimation.cancel();
		outAnimation.reset();

		if (outgoingView != null)
		{
			outgoingView.clearAnimation();
			removeView(outgoingView);
			outgoingView = null;
		}
	}
}
