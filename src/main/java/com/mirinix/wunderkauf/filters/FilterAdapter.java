/*
 * Supplies the filter ListView with rows of image, name and checkbox for the items of a
 * FilterItemsManager. The adapter keeps its own copy of the list, but the elements are the
 * manager's objects, so ticking a box writes item.selected straight into them and sets
 * changesMade. resetChanges makes the manager reload from preferences, then recopies the list and
 * redraws. Images load through one reused Glide request builder.
 */
package com.mirinix.wunderkauf.filters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mirinix.wunderkauf.R;

import java.util.ArrayList;

/**
 * An adapter to display filter items.
 */
public class FilterAdapter<T extends FilterItem> extends BaseAdapter {

    private final LayoutInflater inflater;
    private int layoutId;
    private ArrayList<T> items;

    /**
     * Becomes true on the first checkbox change and stays true for the adapter's lifetime;
     * resetChanges does not clear it.
     */
    private boolean changesMade = false;

    private final FilterItemsManager<T> filterItemsManager;

    public FilterAdapter(Context ctx, int resourceId, FilterItemsManager<T> filterItemsManager) {
        this.layoutId = resourceId;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filterItemsManager = filterItemsManager;
        // Copies the list but not its elements, so selection changes reach the manager's items
        // while the list itself stays separate.
        this.items = new ArrayList<>(this.filterItemsManager.getItems());
        // One builder serves every row; it fits images to the view centre and caches the
        // downloaded source data on disk.
        mImageLoader = Glide.with(ctx).fromString().fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE);
    }

    public boolean wereChangesMade() {
        return changesMade;
    }

    public void resetChanges() {
        this.filterItemsManager.resetChanges();
        this.items = new ArrayList<>(this.filterItemsManager.getItems());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        Object value = null;
        // A position at or past the end returns null instead of throwing.
        if (position < items.size()) {
            value = items.get(position);
        }

        return value;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 past the end or for a null element; otherwise it returns the item's hashCode,
        // widened to long.
        long value = -1;
        if (position < items.size()) {
            Object item = items.get(position);
            if (item != null) {
                value = item.hashCode();
            }
        }

        return value;
    }

    /**
     * Stored as the row's tag so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView imageView;
        public TextView itemText;
        public CheckBox itemCheckBox;
    }

    private DrawableRequestBuilder<String> mImageLoader;

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final T item = items.get(position);


        ViewHolder holder = null;

        // Inflates only when ListView has no recycled row to offer; otherwise the tag already
        // holds the holder.
        if (view == null) {
            view = this.inflater.inflate(this.layoutId, parent, false);
            if (view != null) {
                holder = new ViewHolder();

                holder.imageView = (ImageView) view.findViewById(R.id.itemImage);

                holder.itemText = (TextView) view.findViewById(R.id.itemText);

                holder.itemCheckBox = (CheckBox) view.findViewById(R.id.itemCheckBox);

                view.setTag(holder);
            }
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        ImageView imageView = null;
        TextView textView = null;
        if (holder != null) {
            imageView = holder.imageView;
            textView = holder.itemText;
        }

        String url = item.imageUrl;
        if (imageView != null) {
            // An empty or null URL shows the placeholder logo, so a recycled row never keeps
            // another item's image.
            if (url == null || url.length() <= 0) {
                imageView.setImageResource(R.drawable.icon_radar_placeholder_wunderkauf_logo);
            } else {
                mImageLoader.load(url).into(imageView);
            }
        }

        String text = item.displayName;
        if (text != null && text.length() > 0 && textView != null) {
            textView.setText(text);
        }

        boolean selected = item.selected;
        CheckBox checkBox = null;
        if (holder != null) {
            checkBox = holder.itemCheckBox;
        }

        if (checkBox != null) {
            // Removes the old listener before setChecked; otherwise, on a recycled row, setting
            // the state would fire the previous item's listener, change its selection and set
            // changesMade.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selected);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    item.selected = isChecked;
                    changesMade = true;
                }
            });

            final CheckBox checkBox1 = checkBox;
            // A tap anywhere on the row toggles the box, which goes through the listener above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox1.toggle();
                }
            });
        }

        return view;
    }

    /**
     * Returns the adapter's live list, not a copy, so the callers' changes show up in the rows.
     */
    public ArrayList<T> getItems() {
        return items;
    }
}
