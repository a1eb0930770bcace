/*
 * Shows the filter list and decides from the FILTER_TYPE argument whether it edits themes or
 * shops. The adapter is created in onAttach, before onCreateView gives it to the ListView.
 * getItems, wereChangesMade and resetChanges pass straight to the adapter, so they need the
 * fragment to be attached.
 */
package com.mirinix.wunderkauf.filters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.R;

import java.util.ArrayList;

/**
 * A fragment to display filter items.
 */
public class FilterFragment extends Fragment {

    private FilterAdapter<? extends FilterItem> filterAdapter;

    public static final String FILTER_TYPE = "FILTER_TYPE";

    public static final int FILTER_TYPE_SHOPS = 1;
    public static final int FILTER_TYPE_THEMES = 2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Arguments must be set before attaching, as FilterActivity does; getArguments returns
        // null otherwise.
        int type = getArguments().getInt(FILTER_TYPE);

        switch (type) {
            case FILTER_TYPE_THEMES:
                filterAdapter = new FilterAdapter<>(
                        context,
                        R.layout.filter_item_theme,
                        AppSettings.getInstance().getThemesManager());

                break;
            case FILTER_TYPE_SHOPS:
            // A missing type reads as 0 and, like any other unknown value, falls through to the
            // shop filter.
            default:
                filterAdapter = new FilterAdapter<>(
                        context,
                        R.layout.filter_item_shop,
                        AppSettings.getInstance().getShopsManager());

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_filter, container, false);

        // set the adapter
        ListView listView = (ListView) root.findViewById(R.id.item_list_view);
        listView.setAdapter(filterAdapter);

        return root;
    }

    /**
     * Returns the adapter's live list; the activities send it back as the saved result.
     */
    public ArrayList<? extends FilterItem> getItems() {
        return filterAdapter.getItems();
    }

    public boolean wereChangesMade() {
        return filterAdapter.wereChangesMade();
    }

    /**
     * Reloads the manager from preferences and refreshes the list on screen.
     */
    public void resetChanges() {
        filterAdapter.resetChanges();
    }
}
