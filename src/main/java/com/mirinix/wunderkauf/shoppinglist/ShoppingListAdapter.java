/*
 * Feeds the shopping list rows to a ListView from ShoppingListDb. Each item row shows a checkbox,
 * the title and an offer count, and there is always an add-item row, plus an empty-state row when
 * the list is empty. When a bound item has no last fetch date, searchForOffers stamps it and sends
 * an HTTP search. The offers JSON and its offer count are then stored on the item, and the row is
 * refreshed if it still shows that item. Every change to an item is written back through
 * ShoppingListDb, and the Delegate reports clicks, additions and search results to the activity.
 */
package com.mirinix.wunderkauf.shoppinglist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.ShoppingListItem;
import com.mirinix.wunderkauf.utils.UrlFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShoppingListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Delegate mDelegate;
    /**
     * Items as last read from the database; replaced as a whole by reloadItems.
     */
    private List<ShoppingListItem> mValues;
    private ShoppingListDb mShoppingListDb;
    private Context mContext;
    private UrlFactory mUrlFactory;

    public ShoppingListAdapter(Context context, Delegate delegate) {
        mContext = context;
        mDelegate = delegate;
        mShoppingListDb = new ShoppingListDb(mContext);
        mInflater = (LayoutInflater) context.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);

        mValues = mShoppingListDb.getShoppingListItems();

        mUrlFactory = new UrlFactory(AppSettings.getInstance());
    }

    /** {@inheritDoc} */
    public int getCount() {
        // With no items, there are two rows: the add-item row and the empty view. Otherwise the
        // add-item row follows the items, e.g. 3 items give 4 rows.
        return mValues.size() == 0 ? 2 : mValues.size() + 1;
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
        // The add-item and empty rows have no item, so positions past the items return null.
        Object result = null;
        if (mValues != null && position < mValues.size()) {
            result = mValues.get(position);
        }
        return result;
    }

    public int getAddItemPosition() {
        // Both cases equal the item count: the add-item row is first (0) when empty and last
        // otherwise.
        int result = 0;
        if (mValues.size() > 0) {
            result = mValues.size();
        }
        return result;
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        // Rows without an item get -1; item rows use the item's hash code.
        long resultValue = -1;
        Object object = null;
        if (mValues != null && position < mValues.size()) {
            object = mValues.get(position);
            if (object != null) {
                resultValue = object.hashCode();
            }
        }
        return resultValue;
    }

    /** {@inheritDoc} */
    public View getView(int position, View view, ViewGroup parent) {
        // The add-item and empty rows are inflated fresh on every call and never get a tag.
        if (mValues.size() == 0) {
            if (position == 0) {
                view = setupAddItemView(parent, false);
            } else {
                view = setupEmptyView(parent);
            }
        } else if (position == mValues.size()) {
            view = setupAddItemView(parent, true);
        } else {

            // Ensure we're working with our ViewHolder
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.shopping_list_item, parent, false);
                if (view != null) {
                    ViewHolder viewHolder = new ViewHolder();

                    viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    viewHolder.itemText = (TextView) view.findViewById(R.id.itemText);
                    viewHolder.offersCounter = (TextView) view.findViewById(R.id.offersCounter);
                    viewHolder.loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

                    view.setTag(viewHolder);
                }
            }

            final ShoppingListItem item = mValues.get(position);

            final ViewHolder holder = (ViewHolder) view.getTag();
            // A row recycled from another item drops the spinner of that item's search.
            if (holder.item != item) {
                holder.loadingIndicator.setVisibility(View.INVISIBLE);
                holder.item = item;
            }
            holder.itemText.setText(item.getTitle());

            // Clearing the listener first keeps setChecked from firing the previous binding's
            // listener and writing to the database.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.getChecked());
            setCheckedState(item.getChecked(), holder);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                    // A checked item stays in the database until the activity finishes.
                    mShoppingListDb.updateShoppingListItem(item);
                    setCheckedState(isChecked, holder);
                }
            });

            setupOffersCounter(item, holder);

            // Only make a new server call if we haven't fetched the data yet
            if (item.getLast_fetch() == null) {
                searchForOffers(item, new WeakReference<>(holder));
            }
        }
        return view;
    }

    private void setupOffersCounter(final ShoppingListItem item, ViewHolder holder) {
        holder.offersCounter.setVisibility(View.INVISIBLE);
        // The counter and title clicks are only enabled when there is at least one offer and
        // stored JSON to show.
        if (item.getOffers_count() != null && item.getOffers_count() > 0 && item.getOffers_json() != null) {
            holder.offersCounter.setText(String.valueOf(item.getOffers_count()));
            holder.offersCounter.setVisibility(View.VISIBLE);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDelegate.didClickOfferItem(item);

                    // We want to update data the next time user returns here
                    item.setLast_fetch(null);
                    item.setOffers_json(null);

                    mShoppingListDb.updateShoppingListItem(item);
                }
            };
            holder.offersCounter.setOnClickListener(listener);
            holder.itemText.setOnClickListener(listener);
        } else {
            holder.itemText.setOnClickListener(null);
        }
    }

    private View setupEmptyView(ViewGroup parent) {
        return mInflater.inflate(R.layout.shopping_list_empty, parent, false);
    }

    private View setupAddItemView(ViewGroup parent, boolean addPaddingBelow) {
        View view = mInflater.inflate(R.layout.shopping_list_add_new_item, parent, false);

        // If we are at the bottom of the list, add extra padding to ensure the list does not overlap with the FAB
        if (addPaddingBelow) {
            view.findViewById(R.id.extra_padding).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.extra_padding).setVisibility(View.GONE);
        }

        final EditText textInput = (EditText) view.findViewById(R.id.textInput);
        textInput.setFocusableInTouchMode(true);
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String itemText = v.getText().toString();
                    // A non-empty entry is added and the input is refocused 10 ms later, after the
                    // reload has rebuilt the rows and moved the add-item row down by one.
                    if (itemText.length() > 0) {
                        addShoppingListItem(itemText);
                        textInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ShoppingListActivity)mContext).focusInputBox();
                            }
                        }, 10);
                    } else {
                        // Close the soft keyboard without adding an element to the list
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Only the done action is consumed; other actions return false and get the
                    // default handling.
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    private void setCheckedState(boolean isChecked, ViewHolder holder) {
        if (isChecked) {
            // A checked item gets struck-through text in the accent color and a normal sans-serif
            // face.
            holder.itemText.setPaintFlags(holder.itemText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.itemText.setTextColor(mContext.getResources().getColor(R.color.accent));
            holder.itemText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        } else {
            // Setting the flags to 0 drops every paint flag, not only the strike-through.
            holder.itemText.setPaintFlags(0);
            holder.itemText.setTextColor(mContext.getResources().getColor(R.color.wk_default_font));
            holder.itemText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
    }

    /**
     * Counts the array elements whose "template" is "offer"; e.g. templates offer, theme, offer
     * give 2. When parsing fails, the error is printed and the count reached so far is returned,
     * which is 0 if the array itself cannot be read.
     */
    private int countOffersInJson(String offersJsonString) {
        int offersCount = 0;
        try {
            JSONArray offersJson = new JSONArray(offersJsonString);
            if (offersJson != null) {
                for (int i=0;i<offersJson.length();i++) {
                    String template = offersJson.getJSONObject(i).optString("template", null);
                    if ("offer".equals(template)) {
                        offersCount++;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return offersCount;
    }

    /**
     * Re-reads the items from the database, where other screens may have added some.
     */
    public void reloadItems() {
        mValues = mShoppingListDb.getShoppingListItems();
        notifyDataSetChanged();
    }

    /**
     * The reload makes the new row appear, and since it has no fetch date, binding it starts its
     * offer search.
     */
    private void addShoppingListItem(String itemTitle) {
        mShoppingListDb.addShoppingListItem(itemTitle);
        reloadItems();
        mDelegate.didAddShoppingListItem(itemTitle);
    }

    private void searchForOffers(final ShoppingListItem item, final WeakReference<ViewHolder> viewHolderRef) {
        // Stamping and saving the date before the request keeps a rebind during the request from
        // sending a second search.
        item.setLast_fetch(new Date());
        mShoppingListDb.updateShoppingListItem(item);
        ViewHolder viewHolder = viewHolderRef.get();
        if (viewHolder != null) {
            viewHolder.loadingIndicator.setVisibility(View.VISIBLE);
        }

        // If UTF-8 encoding fails, the raw title is put in the query.
        String encodedSearchTerm = item.getTitle();
        try {
            encodedSearchTerm = URLEncoder.encode(item.getTitle(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final URL searchOffersUrl = mUrlFactory.getUrlForPath("/wunderkauf/search_offers?text=" + encodedSearchTerm);

        // Each search builds its own client.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(searchOffersUrl).build();
        Call call = client.newCall(request);
        // Callbacks run off the main thread, so view changes are posted with runOnUiThread. The
        // holder is held weakly so a pending request does not keep a discarded row alive. By the
        // time the response arrives, the holder may belong to a recycled row, which is left alone.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // reset fetch date so it will refetch next time
                item.setLast_fetch(null);
                mShoppingListDb.updateShoppingListItem(item);
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHolder viewHolder = viewHolderRef.get();
                        if (viewHolder != null && viewHolder.item == item) {
                            viewHolder.loadingIndicator.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error status counts as a failure, so the search is sent again later.
                if (!response.isSuccessful()) {
                    response.body().close();
                    onFailure(response.request(), new IOException("HTTP " + response.code()));
                    return;
                }
                // The whole body is read into the item, stored and counted before the row is
                // touched.
                String offersJson = response.body().string();
                int offersCount = countOffersInJson(offersJson);
                item.setOffers_json(offersJson);
                item.setOffers_count(offersCount);
                mShoppingListDb.updateShoppingListItem(item);
                // The delegate is called on the callback thread, not on the main thread.
                mDelegate.didReceiveItemSearchResponse(item, offersCount);
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHolder viewHolder = viewHolderRef.get();
                        if (viewHolder != null && viewHolder.item == item) {
                            setupOffersCounter(item, viewHolder);
                            viewHolder.loadingIndicator.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
    }

    /** Holds the views of a shopping list row. */
    static class ViewHolder {
        /**
         * The item this row is bound to. getView and the search callbacks compare it by identity.
         */
        public ShoppingListItem item;
        public CheckBox checkBox;
        public TextView itemText;
        public TextView offersCounter;
        public ProgressBar loadingIndicator;
    }

    /**
     * Implemented by ShoppingListActivity to open offers and log events.
     */
    interface Delegate {
        void didClickOfferItem(ShoppingListItem item);
        void didAddShoppingListItem(String itemTitle);
        void didReceiveItemSearchResponse(ShoppingListItem item, int offersCount);
    }
}
