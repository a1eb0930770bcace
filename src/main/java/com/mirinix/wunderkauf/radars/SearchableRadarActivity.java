/*
 * Adds offer search to the radar. Submitting a query in the SearchView from the action_search item
 * fetches "/wunderkauf/search_offers" with the query as the "text" parameter. The response's JSON
 * array fills one reused tiles list, and any results go into a newly built RadarFragment. Fragment
 * swaps are posted to the shared handler as MSG_FRAGMENT_TRANSACTION messages whose arg1 picks the
 * target and which handleFragmentTransactionMessage resolves. Every search request carries one
 * tag, so starting a new search or destroying the activity cancels the pending one. reload repeats
 * the latest query while search results are showing.
 */
package com.mirinix.wunderkauf.radars;

import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.RadarFragment;
import com.mirinix.wunderkauf.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchableRadarActivity extends BaseRadarActivity implements SearchView.OnQueryTextListener {

    /**
     * Set as the tag of every search Request so in-flight searches can be cancelled by tag.
     */
    private static final String HTTP_REQUEST_TAG_SEARCH = "com.mirinix.wunderkauf.radars.http.SEARCH";
    private SearchView searchView;

    /**
     * arg1 value handled in handleFragmentTransactionMessage. It must differ from the arg1 values
     * the base class handles, or those values would never reach super.
     */
    protected static final int MSG_SHOW_SEARCH_RESULTS = 10;
    private RadarFragment searchResultsFragment;
    /**
     * Last non-empty submitted query, which reload reuses.
     */
    private String latestQuery;
    /**
     * Created on the first successful response, then reused and cleared before each fill.
     */
    private CimTilesList searchResultTilesList;


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending search so its callback doesn't act on the destroyed activity.
        httpClient.cancel(HTTP_REQUEST_TAG_SEARCH);
    }

    /**
     * Does nothing unless the menu contains R.id.action_search and that item has a SearchView as
     * its action view.
     */
    public void setupSearchMenuItem(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    trackEvent("WK_SEARCH_NAVBARICON_CLICK", null, null, null);
                    // Returning false leaves the click unconsumed, so the normal menu item
                    // handling still runs after tracking.
                    return false;
                }
            });

            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (searchView != null) {
                searchView.setQueryHint(getResources().getString(R.string.search_hint));
                searchView.setOnQueryTextListener(this);
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // Returns true so that expanding is allowed; onMenuItemActionCollapse
                        // returns true as well.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // Leaving search while another fragment is current asks the handler, with
                        // MSG_SHOW_RADAR, to switch back. Nothing is sent if the radar is already
                        // current or was never created.
                        if (currentFragment != radarFragment && radarFragment != null) {
                            handler.sendMessage(
                                    handler.obtainMessage(MSG_FRAGMENT_TRANSACTION, MSG_SHOW_RADAR, 0));
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The overlay is hidden by the completion handler, which performSearch runs after a response,
     * after a failure that isn't ignored, or at once when no URL exists.
     */
    protected void startSearch(final String query) {
        showLoadingOverlay();
        performSearch(query, new Runnable() {
            @Override
            public void run() {
                hideLoadingOverlay();
            }
        });
    }

    private void performSearch(final String query, final Runnable completionHandler) {
        // Cancels the earlier search first, so an older response can't overwrite the newer
        // results.
        cancelNetworkRequests(HTTP_REQUEST_TAG_SEARCH);

        HttpUrl url = mUrlFactory.getHttpUrlForPath("/wunderkauf/search_offers");
        // Without a URL for this path no request is made, and the completion handler runs at once.
        if (url != null) {
            url = url.newBuilder().addQueryParameter("text", query).build();

            final Request request =
                    new Request.Builder().url(url).tag(HTTP_REQUEST_TAG_SEARCH).build();
            final Call call = httpClient.newCall(request);
            enqueueNetworkRequest(call, new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    // A cancelled call or a finishing activity is ignored entirely, and in that
                    // case the completion handler is not run.
                    if (!call.isCanceled() && !isFinishing()) {
                        didFailFetchTiles();
                        if (completionHandler != null) {
                            runOnUiThread(completionHandler);
                        }
                    }
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    // Any status code below 400 counts as success.
                    if (response.code() < 400) {
                        JSONArray searchJson = new JSONArray();

                        // An unparsable body is logged and treated as an empty array, which leads
                        // to the no-tiles page.
                        try {
                            searchJson = new JSONArray(response.body().string());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (searchResultTilesList == null) {
                            searchResultTilesList = new CimTilesList();
                        }

                        // Clearing before adding keeps results from one search from building up in
                        // the next.
                        searchResultTilesList.clear();
                        searchResultTilesList.addTilesJson(searchJson);

                        // Zero tiles goes to the handler as MSG_SHOW_NO_TILES. Otherwise a fresh
                        // results fragment is built.
                        if (searchResultTilesList.size() == 0) {
                            handler.sendMessage(
                                    handler.obtainMessage(MSG_FRAGMENT_TRANSACTION, MSG_SHOW_NO_TILES, 0));
                        } else {
                            setupSearchResultsFragment(searchResultTilesList);
                        }

                        // The event is sent for empty results too; in that case num_offers is 0.
                        HashMap<String, Object> extraData = new HashMap<>();
                        extraData.put("num_offers", searchResultTilesList.size());
                        extraData.put("query", query);
                        trackEvent("WK_SEARCH_RESULT", null, null, extraData);
                    } else {
                        // Only for status 400 and above; no search event is tracked.
                        didFailFetchTiles();
                    }

                    // OkHttp runs callbacks off the main thread, so the handler is posted to the
                    // UI thread.
                    if (completionHandler != null) {
                        runOnUiThread(completionHandler);
                    }
                }
            });
        } else if (completionHandler != null) {
            // Runs at once on the calling thread.
            completionHandler.run();
        }
    }

    private void setupSearchResultsFragment(CimTilesList aTilesList) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // A new instance is created on each call, so the comparison below sends a swap message for
        // every non-empty result.
        searchResultsFragment = new RadarFragment();
        searchResultsFragment.setSupportFragmentManager(fragmentManager);
        searchResultsFragment.setInteractionInterface(this);
        searchResultsFragment.setPresentationInterface(this);
        searchResultsFragment.setTilesList(aTilesList);

        if (currentFragment != searchResultsFragment) {
            handler.sendMessage(handler.obtainMessage(MSG_FRAGMENT_TRANSACTION, MSG_SHOW_SEARCH_RESULTS, 0));
        }
    }

    @Override
    public void reload(final Runnable completionHandler) {
        // Repeats the search only while search results are current and a query exists; otherwise
        // the base reload runs.
        if (currentFragment == searchResultsFragment && !TextUtils.isEmpty(latestQuery)) {
            performSearch(latestQuery, completionHandler);
        } else {
            super.reload(completionHandler);
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // An empty submission is consumed by returning true and starts no search. A non-empty one
        // starts a search and returns false, so the SearchView still runs its default action.
        if (!TextUtils.isEmpty(query)) {
            latestQuery = query;
            startSearch(query);
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Typing does nothing; searches start only on submit.
        return false;
    }

    @Override
    protected void handleFragmentTransactionMessage(final Message msg) {
        switch (msg.arg1) {
            case MSG_SHOW_SEARCH_RESULTS:
                swapFragmentWith(searchResultsFragment, "com.mirinix.wunderkauf.radars.fragments.SEARCH");
                break;
            default:
                super.handleFragmentTransactionMessage(msg);
        }
    }
}
