/*
 * Runs the card swiping screen. A TinderManager fetches cards for the tree name from the intent
 * and reports back through the WKTinderManagerDelegate methods. Those methods add cards to the
 * adapter, update the miracle counter and reveal skip controls, posting view changes to the UI
 * thread. Finishing, whether by skip, home or the last card, marks a reload as required. It opens
 * the themes screen only when started as the initial flow, and ends with result code 2.
 */
package com.mirinix.wunderkauf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.mirinix.wunderkauf.andtinder.view.CardContainer;
import com.mirinix.wunderkauf.radars.ThemesActivity;
import com.mirinix.wunderkauf.utils.WKTinderManagerDelegate;

import java.util.List;

public class TinderActivity extends BaseActivity implements WKTinderManagerDelegate{

    private TinderManager tinderManager;
    private CardContainer cardContainer;
    private TextView counterLabel;
    private TinderStackAdapter adapter;
    private Button skipButton;
    private Menu menu;
    private View blueBox;
    public static final String EXTRA_TREE_NAME = "com.mirinix.extras.TREE_NAME";
    public static final String EXTRA_SHOULD_START_THEMES = "com.mirinix.extras.SHOULD_START_THEMES";
    public static final String EXTRA_SHOW_SKIP_BUTTON = "com.mirinix.extras.SHOW_SKIP_BUTTON";
    /**
     * True when EXTRA_SHOULD_START_THEMES was set. Then finishing opens the themes screen, and the
     * blue box is only made visible when this is false.
     */
    private boolean isInitialTinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager, adapter and isInitialTinder are set before super.onCreate, because
        // setRootView uses adapter and isInitialTinder and may run from there. Card fetching
        // starts here with no filters.
        tinderManager = new TinderManager(this, getIntent().getStringExtra(EXTRA_TREE_NAME));
        adapter =  new TinderStackAdapter(this);
        tinderManager.fetchProducts(null, false, null, null);
        isInitialTinder = getIntent().getBooleanExtra(EXTRA_SHOULD_START_THEMES, false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_tinder);
        cardContainer = (CardContainer) findViewById(R.id.tinderContainerView);
        counterLabel = (TextView) findViewById(R.id.counter_label);
        ImageButton dislikeButton = (ImageButton) findViewById(R.id.dislikeButton);
        cardContainer.setDislikeButton(dislikeButton);
        ImageButton likeButton = (ImageButton) findViewById(R.id.likeButton);
        cardContainer.setLikeButton(likeButton);
        View loadingWheel = findViewById(R.id.loading_indicator);
        cardContainer.setLoadingWheelView(loadingWheel);
        cardContainer.setAdapter(adapter);
        blueBox = findViewById(R.id.blue_box);
        if (!isInitialTinder) {
            blueBox.setVisibility(View.VISIBLE);
        }
        skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didFinishTinder();
            }
        });

        // Shown at once only when the intent asks for it; didReceiveNewMiracle can also show it
        // later.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_SKIP_BUTTON, false)) {
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_tinder, menu);
        return true;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        setTitle(R.string.title_activity_tinder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both home and the menu skip item finish the flow; the base class still handles the item
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                didFinishTinder();
                break;
            case R.id.skip_initial_tinder:
                didFinishTinder();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSkipButton() {
        // The menu is null until onCreateOptionsMenu has run, and in that case the skip item is
        // simply not shown.
        if (menu != null) {
            MenuItem skipButton = menu.findItem(R.id.skip_initial_tinder);
            if(skipButton != null) {
                skipButton.setVisible(true);
            }
        }
    }

    private void didFinishTinder() {
        // The reload flag is set before leaving, and themes start only for the initial flow.
        // Result code 2 goes to any caller waiting for a result.
        AppSettings.getInstance().setReloadRequired();
        if (isInitialTinder) {
            startThemes();
        }
        setResult(2);
        finish();
    }

    @Override
    public void didFetchNewCards(List<TinderCard> newCards) {
        // addCards runs on the calling thread; only the counter label update is posted to the UI
        // thread.
        adapter.addCards(newCards);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                counterLabel.setText(tinderManager.numberOfMiracles().toString());
            }
        });
    }

    @Override
    public void didReachEndOfCards() {
        // Reaching the end also sets the received-miracle flag, so a later first-miracle check
        // sees it as already set.
        AppSettings.getInstance().setHasReceivedMiracleBefore(true);
        didFinishTinder();
    }

    private void startThemes() {
        // Send the Adjust event only the first time the radar is reached
        if(!AppSettings.getInstance().hasSeenRadarBefore()) {
            AppSettings.getInstance().setHasSeenRadarBefore(true);
            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            Adjust.trackEvent(adjustEvent);
            trackTinderFeedback("WK_TINDER_TF_GOTORADAR");
        }
        Intent intent = new Intent(TinderActivity.this, ThemesActivity.class);
        // Clear top finishes any activities above an existing themes screen in this task, and the
        // RELOAD extra is set to true for it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        intent.putExtra("com.mirinix.wunderkauf.radars.RELOAD",true);
        startActivity(intent);
    }

    @Override
    public void didReceiveNewMiracle(int numberOfNewMiracle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The miracle-found event is tracked only while the flag is unset, and the flag is
                // set right after, so it is sent once.
                if (!AppSettings.getInstance().hasReceivedMiracleBefore()) {
                    trackTinderFeedback("WK_TINDER_TF_MIRACLEFOUND");
                }
                counterLabel.setText(tinderManager.numberOfMiracles().toString());
                skipButton.setVisibility(View.VISIBLE);
                AppSettings.getInstance().setHasReceivedMiracleBefore(true);
            }
        });
    }

    @Override
    public void didReachSkippableCard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSkipButton();
            }
        });
    }

    private void trackTinderFeedback(String trackName) {
        // Reports the container's current index as the number of cards rated, along with the
        // miracle count. An index of 5 with 2 miracles gives card_rated:5,miracles_found:2.
        Integer cardsSwiped = cardContainer.getCurrentIndex();
        tracker.getEventClient().trackEvent(trackName, null, null, null, "card_rated:"+cardsSwiped.toString()+",miracles_found:" +tinderManager.numberOfMiracles().toString(), false);
    }
}
