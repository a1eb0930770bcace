/*
 * A ViewPager that moves to the next page by itself after five seconds of rest and bounces back at
 * either end. AutoScroller listens for page changes and posts a delayed callback on the main
 * looper. When that callback runs, gotoNextItem picks a direction and starts an ObjectAnimator.
 * The animator drives fakeDragOffset, and its setter fake-drags the pager. Scroll callbacks also
 * report the visible page index to an optional presenter.
 */
package com.mirinix.radar.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.mirinix.radar.ViewPagerPresentationInterface;

public class AutoScrollViewPager extends ViewPager
{
	/**
	 * Length of one animated page move in milliseconds.
	 */
	private static final int SMOOTH_SCROLL_DURATION = 1000;
	/**
	 * Rest time in milliseconds before the next automatic move.
	 */
	private static final int AUTO_SCROLL_DELAY = 5000;

	/**
	 * Current animated value, running from 0 to the direction's value of -1 or 1.
	 */
	private float fakeDragOffset;

	private enum ScrollDirection {
		/**
		 * The sign is the drag direction: a negative drag pulls content left and shows the next
		 * page, so Forwards is -1.
		 */
		Forwards(-1), Backwards(1);

		private int value;

		public int getValue()
		{
			return value;
		}

		ScrollDirection(int value)
		{
			this.value = value;
		}
	}

	private ScrollDirection currentDirection = ScrollDirection.Forwards;

	private AutoScroller autoScroller;
	private ObjectAnimator smoothScrollAnimator;

	private ViewPagerPresentationInterface presenter;

	public AutoScrollViewPager(final Context context)
	{
		this(context, null);
	}

	public AutoScrollViewPager(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		autoScroller = new AutoScroller(new Runnable()
		{
			@Override
			public void run()
			{
				gotoNextItem();
			}
		});

		addOnPageChangeListener(autoScroller);
		setOffscreenPageLimit(1);

		smoothScrollAnimator = createSmoothScrollAnimator();
	}

	public void setPresentationInterface(ViewPagerPresentationInterface presentationInterface) {
		presenter = presentationInterface;
	}

	private void gotoNextItem()
	{
		PagerAdapter adapter = getAdapter();

		if (adapter != null)
		{
			int total = adapter.getCount();
			if (total > 0)
			{
				int currentItem = getCurrentItem();

				// The direction flips at the ends. With three pages going forwards, moves run
				// 0→1→2; at 2 the direction flips, so the next moves are 2→1→0, then it flips
				// again. With a single page, the direction toggles on each call.
				if (currentDirection == ScrollDirection.Forwards && currentItem == total - 1)
				{
					currentDirection = ScrollDirection.Backwards;
				}
				else if (currentDirection == ScrollDirection.Backwards && currentItem == 0)
				{
					currentDirection = ScrollDirection.Forwards;
				}

				// A fake drag already in progress is left alone, and no new animation starts.
				if (!isFakeDragging())
				{
					smoothScrollAnimator.setFloatValues(0, currentDirection.getValue());
					smoothScrollAnimator.start();
				}
			}
		}
	}

	private ObjectAnimator createSmoothScrollAnimator()
	{
		// The property name is looked up by reflection to find getFakeDragOffset and
		// setFakeDragOffset, which is why both are marked @Keep.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this, "fakeDragOffset", 0, 1);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.setDuration(SMOOTH_SCROLL_DURATION);
		animator.addListener(new Animator.AnimatorListener()
		{
			private int startItem = 0;

			@Override
			public void onAnimationStart(final Animator animation)
			{
				startItem = getCurrentItem();
				// The fake drag begins only when the animation starts; before that,
				// setFakeDragOffset moves nothing.
				beginFakeDrag();
			}

			@Override
			public void onAnimationEnd(final Animator animation)
			{
				// A cancel still ends up here after onAnimationCancel, so the drag is always
				// closed.
				if (isFakeDragging())
				{
					endFakeDrag();
				}
			}

			@Override
			public void onAnimationCancel(final Animator animation)
			{
				// A cancelled move snaps back to the page it began on.
				setCurrentItem(startItem);
			}

			@Override
			public void onAnimationRepeat(final Animator animation)
			{
			}
		});

		return animator;
	}


	@Keep
	public float getFakeDragOffset()
	{
		return fakeDragOffset;
	}

	@Keep
	public void setFakeDragOffset(final float fakeDragOffset)
	{
		this.fakeDragOffset = fakeDragOffset;

		if (isFakeDragging())
		{
			// Each frame drags by a quarter of the width times the current offset, not by the
			// change since the last frame, so drags add up over frames. With width 800 and offset
			// -0.5 this frame drags by -100 pixels. Integer division drops the remainder: a width
			// of 1081 gives 270.
			fakeDragBy((getWidth() / 4) * this.fakeDragOffset);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		// While the animator owns the drag, the pager does not intercept touches, so user input
		// does not compete with the animated drag.
		return isFakeDragging() ? false : super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setAdapter(final PagerAdapter adapter)
	{
		super.setAdapter(adapter);
		// Restarts the countdown for the new adapter, as though page 0 were selected.
		autoScroller.onPageSelected(0);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Arms again the countdown that a detach stopped.
		autoScroller.onPageSelected(getCurrentItem());
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// A pending scroll on the main looper would keep scrolling, and holding, a pager no longer
		// shown. A running scroll is ended first, as its page change arms the countdown again.
		smoothScrollAnimator.cancel();
		autoScroller.scrollHandler.removeCallbacks(autoScroller.performScroll);
		super.onDetachedFromWindow();
	}


	/**
	 * A page selection, or a return to the idle state, cancels the pending move and posts a fresh
	 * one five seconds later. Any other scroll state only cancels the pending move, so a user drag
	 * pauses auto-scrolling until the pager settles.
	 */
	private class AutoScroller implements ViewPager.OnPageChangeListener {
		private Runnable performScroll;
		private Handler scrollHandler;

		public AutoScroller(Runnable performScroll) {
			this.performScroll = performScroll;
			// Uses the main looper, so gotoNextItem and the animator start on the UI thread.
			this.scrollHandler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			if (presenter != null) {
				// Called repeatedly while scrolling; position is the index of the leftmost visible
				// page.
				presenter.willPresentTileAtIndex(position);
			}
		}

		@Override
		public void onPageSelected(int position) {
			scrollHandler.removeCallbacks(performScroll);
			scrollHandler.postDelayed(performScroll, AUTO_SCROLL_DELAY);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollHandler.removeCallbacks(performScroll);
			if (state == SCROLL_STATE_IDLE) {
				scrollHandler.postDelayed(performScroll, AUTO_SCROLL_DELAY);
			}
		}

	}
}
