/*
 * Shows the shopping list screen as a ListView driven by ShoppingListAdapter. It also acts as that
 * adapter's delegate: it opens the offer screen for an item and logs tracking events. The floating
 * button scrolls to the add-item row and focuses its input. On resume the rows are re-read from
 * the database. When the screen is finished, the checked items are deleted through ShoppingListDb.
 */
package com.mirinix.wunderkauf.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.mirinix.wunderkauf.BaseActivity;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.ShoppingListItem;

public class ShoppingListActivity extends BaseActivity implements ShoppingListAdapter.Delegate {
    private ListView mListView;
    private ShoppingListAdapter mShoppingListAdapter;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_shopping_list);

        mListView = (ListView) findViewById(R.id.shopping_list_view);

        // The activity is both the adapter's context and its delegate. The adapter casts the
        // context back to this class to call focusInputBox after adding an item.
        mShoppingListAdapter = new ShoppingListAdapter(this, this);
        mListView.setAdapter(mShoppingListAdapter);
        mListView.setDividerHeight(0);


        com.getbase.floatingactionbutton.FloatingActionButton fab = (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.floating_button);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The floating button only moves focus to the input row; adding the item happens
                // in that row's editor action.
                focusInputBox();
            }
        });	}

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        setTitle(getString(R.string.my_shopping_list));
    }

    public void focusInputBox() {
        // Scrolls the add-item row to the top over 100 ms. The focus step waits 101 ms so that it
        // runs after the scroll, when the row's views are attached.
        mListView.smoothScrollToPositionFromTop(mShoppingListAdapter.getAddItemPosition(), 0, 100);
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The list only finds the input while the add-item row is on screen, so a miss
                // simply leaves the keyboard closed.
                EditText textInput = (EditText)mListView.findViewById(R.id.textInput);
                if (textInput != null) {
                    textInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 101);
    }

    @Override
    protected void onDestroy() {
        // The checked items are dropped when the user leaves the list, not when the screen is
        // only made anew.
        if (isFinishing()) {
            (new ShoppingListDb(this)).deleteAllItems();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the list from the database and redraws the rows, so that items added or changed
        // elsewhere (an offer page's "add to shopping list") are shown.
        mShoppingListAdapter.reloadItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shopping_list, menu);
        return true;
    }

    @Override
    public void didClickOfferItem(ShoppingListItem item) {
        // Opens the detail radar with the offers JSON stored by the adapter's search, titled with
        // the item name in quotes followed by "Angebote".
        Intent radarIntent = new Intent(this, ShoppingListDetailRadarActivity.class);
        radarIntent.putExtra("com.mirinix.wunderkauf.radars.extras.TILES_JSON", item.getOffers_json());
        radarIntent.putExtra("com.mirinix.extras.TITLE", "\"" + item.getTitle() + "\" Angebote");
        radarIntent.putExtra("com.mirinix.extra.SHOW_BACK_BUTTON", true);
        startActivity(radarIntent);
        // Logged after the screen is started, with a label such as "item:Milch".
        tracker.getEventClient().trackEvent("WK_SHOPPINGLIST_ITEM", "CLICK", null, null, "item:" + item.getTitle(), false);
    }

    @Override
    public void didAddShoppingListItem(String itemTitle) {
        tracker.getEventClient().trackEvent("WK_SHOPPINGLIST", "ADDITEM", null, null, "source:textinput,item:" + itemTitle, false);
    }

    @Override
    public void didReceiveItemSearchResponse(ShoppingListItem item, int offersCount) {
        // Called on the HTTP callback thread of the adapter's search. Example label:
        // "num_offers:3,query:Milch".
        tracker.getEventClient().trackEvent("WK_SHOPPINGLIST", "ADDITEM_SEARCH", null, null, "num_offers:" + String.valueOf(offersCount) + ",query:" + item.getTitle(), false);
    }
}
