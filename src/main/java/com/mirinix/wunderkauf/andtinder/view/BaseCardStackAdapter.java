/*
 * An empty abstract base that makes card-stack adapters plain Android list adapters.
 */
package com.mirinix.wunderkauf.andtinder.view;

import android.widget.BaseAdapter;

public abstract class BaseCardStackAdapter extends BaseAdapter {
}
