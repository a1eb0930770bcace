package com.mirinix.wunderkauf.andtinder.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mirinix.wunderkauf.andtinder.model.CardModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the card models in the order they were added. Position 0 is the first card ever added, so
 * positions match the card index of the stack. Subclasses change mData only while holding mLock.
 */
public abstract class CardStackAdapter extends BaseCardStackAdapter {

    protected final Object mLock = new Object();
    protected List<CardModel> mData = new ArrayList<CardModel>();
    private final Context mContext;

    public CardStackAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract View getCardView(int position, CardModel model, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCardView(position, getItem(position), convertView, parent);
    }

    @Override
    public int getCount() {
        synchronized (mLock) {
            return mData.size();
        }
    }

    @Override
    public CardModel getItem(int position) {
        synchronized (mLock) {
            return mData.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
