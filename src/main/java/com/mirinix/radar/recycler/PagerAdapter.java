/*
 * Supplies a ViewPager with pages taken from a fixed list of existing RecyclerView view holders:
 * each page's item view is added to the pager when instantiated and removed when destroyed, and
 * the holder itself serves as the page key. No views are created here, so every holder in the list
 * must already carry its built itemView.
 */
package com.mirinix.radar.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerAdapter extends android.support.v4.view.PagerAdapter {

    private List<RecyclerView.ViewHolder> views;

    public PagerAdapter(List<RecyclerView.ViewHolder> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page view to its key by comparing it with the holder's itemView.
        return object != null && object instanceof RecyclerView.ViewHolder && ((RecyclerView.ViewHolder) object).itemView == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView.ViewHolder viewHolder = views.get(position);
        View view = viewHolder.itemView;
        // A view that already has a parent is not added again.
        if (view.getParent() == null)
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return viewHolder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null && object instanceof RecyclerView.ViewHolder) {
            View view = ((RecyclerView.ViewHolder) object).itemView;
            container.removeView(view);
        }
    }
}
