/*
 * Contract for an indicator bound to a ViewPager that follows its page changes and can forward
 * them to one listener.
 */
package com.mirinix.wunderkauf;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void notifyDataSetChanged();

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
