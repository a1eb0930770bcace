/*
 * Sets up what every screen in the app shares, and subclasses plug in through the hooks
 * setRootView, registerCallbacks and onNavigateBack. onCreate locks portrait, builds the URL
 * factory and fetches the tracker, then runs its setup steps in a fixed order: callback helper,
 * status bar, root view, toolbar and loading overlay. Lifecycle callbacks forward resume and pause
 * to Adjust, and start and stop to the tracker session and an app-wide activity counter. Deep
 * links in onNewIntent, the debug menu item and the "debug" callback all end in the same helpers.
 * The shopping list and favorite badge managers are created per menu and unregistered on destroy.
 */
package com.mirinix.wunderkauf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.mirinix.cimTracker.CimTrackerInitializationException;
import com.mirinix.cimTracker.CimTrackerManager;
import com.mirinix.wunderkauf.shoppinglist.ShoppingListMenuItemManager;
import com.mirinix.wunderkauf.utils.CimLogger;
import com.mirinix.wunderkauf.utils.FavoriteMenuItemManager;
import com.mirinix.wunderkauf.utils.OnLongPressListener;
import com.mirinix.wunderkauf.utils.UrlFactory;
import com.mirinix.wunderkauf.views.LoadingOverlay;
import com.mirinix.wunderkauf.web.Callback;
import com.mirinix.wunderkauf.web.CallbackHelper;

import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    // Intent extras
    public static final String EXTRA_SHOW_BACK_BUTTON = "com.mirinix.extra.SHOW_BACK_BUTTON";
    public static final String EXTRA_TITLE = "com.mirinix.extras.TITLE";

    protected static final String ERROR_PAGE_URL_NO_CONNECTION = "no_connection.html";

    /**
     * Taken from the application once, when the class loads, so every subclass shares one code for
     * results coming back from DebugActivity.
     */
    protected static final int REQUEST_CODE_DEBUG = WunderkaufApplication.getNextRequestCode();

    protected Toolbar toolbar;
    protected LoadingOverlay loadingOverlay;
    protected ShoppingListMenuItemManager shoppingListMenuItemManager;
    protected FavoriteMenuItemManager favoriteMenuItemManager;
    /**
     * Created before the layout is set, so registerCallbacks overrides run during super.onCreate,
     * before a subclass's own onCreate body.
     */
    protected CallbackHelper callbackHelper;
    protected UrlFactory mUrlFactory;

    /**
     * Stays null when initialization throws, which is why onStart and onStop check it before use.
     */
    public CimTrackerManager tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /*
          Initialize tracker for every activity
         */
        mUrlFactory = new UrlFactory(AppSettings.getInstance());
        // A failure is only logged, so the activity still opens without tracking.
        try {
            tracker = CimTrackerManager.getOrCreateInstance(this, AppSettings.getInstance());
        } catch (CimTrackerInitializationException ex) {
            CimLogger.e("Failed to initialize CimTracker - " + ex.getMessage());
        }

        setupCallbackHelper();
        setupFakeTransparentStatusBar();
        // Must come before setupToolbar and setupLoadingOverlay, because both find their views by
        // id in the content set here; with no content, toolbar and loadingOverlay stay null.
        setRootView();
        setupToolbar();
        setupLoadingOverlay();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as in setupToolbar, see the
        // new extras.
        setIntent(intent);
        Uri deepLinkUri = intent.getData();

        if (deepLinkUri != null && deepLinkUri.getScheme().contentEquals("wunderkauf")) {
            deepLinkUri = deepLinkUri.buildUpon().scheme("cim").build();
            callbackHelper.process(deepLinkUri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.getDefaultInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.getDefaultInstance().onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the counter only counts activities between start and stop.
        if (this.tracker != null) {
            this.tracker.getSessionClient().resumeSession();
        }
        ((WunderkaufApplication)getApplication()).increaseGlobalActivityCounter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.tracker != null) {
            this.tracker.getEventClient().submitEvents();
            this.tracker.getSessionClient().pauseSession();
        }
        ((WunderkaufApplication)getApplication()).decreaseGlobalActivityCounter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The managers exist only if setupShoppingListBadge or setupFavoriteBadge created them, so
        // their receivers are released here.
        if (shoppingListMenuItemManager != null) {
            shoppingListMenuItemManager.unregisterBroadcastReceiver();
        }
        if (favoriteMenuItemManager != null) {
            favoriteMenuItemManager.unregisterBroadcastReceiver();
        }
    }

    /**
     * Hook for subclasses; the base version sets no content view.
     */
    protected void setRootView() {
        // To be overridden in subclasses
    }

    protected void setupToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // Both extras are optional: with no back-button extra, up navigation stays off, and
            // with no title the default title is kept.
            boolean showBackButton = getIntent().getBooleanExtra(EXTRA_SHOW_BACK_BUTTON, false);
            final String title = getIntent().getStringExtra(EXTRA_TITLE);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(showBackButton);
                actionBar.setDisplayHomeAsUpEnabled(showBackButton);
            }

            if (title != null) {
                setTitle(title);
            }

            // The long-press listener, given 10000 and a callback that turns the debug menu on, is
            // attached only while the menu is still off.
            if (!AppSettings.getInstance().isDebugMenuEnabled()) {
                Runnable longPressCallback = new Runnable() {
                    @Override
                    public void run() {
                        AppSettings.getInstance().setDebugMenuEnabled(true);
                        Toast.makeText(getApplicationContext(), "Debug mode is now enabled", Toast.LENGTH_SHORT).show();
                    }
                };

                toolbar.setOnTouchListener(new OnLongPressListener(longPressCallback, 10000));
            }
        }
    }

    /**
     * Any earlier manager is unregistered and dropped first, so repeated calls don't leave stale
     * receivers. A new one is made only when the menu has the item and the feature is on, and the
     * item's visibility follows the same setting.
     */
    protected void setupShoppingListBadge(Menu menu){
        MenuItem shoppingListIcon = menu.findItem(R.id.action_shopping_list);
        if (shoppingListMenuItemManager != null) {
            shoppingListMenuItemManager.unregisterBroadcastReceiver();
            shoppingListMenuItemManager = null;
        }
        if(shoppingListIcon != null) {
            if(AppSettings.getInstance().shoppingListEnabled()) {
                shoppingListMenuItemManager = new ShoppingListMenuItemManager(this, shoppingListIcon);
                shoppingListMenuItemManager.updateBadgeCounter();
                shoppingListMenuItemManager.registerBroadcastReceiver();
            }
            shoppingListIcon.setVisible(AppSettings.getInstance().shoppingListEnabled());
            shoppingListIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Same steps as setupShoppingListBadge, for the favorite item and the favoriteListEnabled
     * setting.
     */
    protected void setupFavoriteBadge(Menu menu){
        MenuItem favoriteIcon = menu.findItem(R.id.action_favorite);
        if(favoriteMenuItemManager != null) {
            favoriteMenuItemManager.unregisterBroadcastReceiver();
            favoriteMenuItemManager = null;
        }
        if(favoriteIcon != null) {
            if(AppSettings.getInstance().favoriteListEnabled()) {
                favoriteMenuItemManager = new FavoriteMenuItemManager(this, favoriteIcon);
                favoriteMenuItemManager.updateBadgeCounter();
                favoriteMenuItemManager.registerBroadcastReceiver();
            }
            favoriteIcon.setVisible(AppSettings.getInstance().favoriteListEnabled());
            favoriteIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * A like or dislike of an offer, on a tile or on its page, moves the favorite count; the
     * badges follow its broadcast.
     */
    public void incrementFavoriteCount(final int amount) {
        AppSettings settings = AppSettings.getInstance();
        // Read-modify-write on the stored count; a negative amount lowers it, and no bound is
        // applied.
        settings.setFavoriteCount(settings.getFavoriteCount() + amount);
    }

    protected void setupCallbackHelper() {
        callbackHelper = new CallbackHelper();
        // Subclasses add their own callbacks by overriding registerCallbacks and calling super.
        registerCallbacks();
    }

    protected void setupFakeTransparentStatusBar() {
        // True only on API 19 and 20.
        boolean shouldRenderFakeTransparentBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        if (shouldRenderFakeTransparentBar) {
            // first make status bar transparent
            Window window = getWindow();
            // The translucent flag lets content draw under the status bar, and the placeholder
            // view is then sized to the bar's height to fill that space.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // then display the fake status bar view
            View bar = findViewById(R.id.statusBarBackground);
            // Layouts without a statusBarBackground view skip the placeholder.
            if (bar != null) {
                bar.getLayoutParams().height = getStatusBarHeight();
                bar.setVisibility(View.VISIBLE);
            }
        }
    }

    protected int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, and
        // the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected void setupLoadingOverlay() {
        loadingOverlay = (LoadingOverlay)findViewById(R.id.radar_loading_overlay);
    }

    @Override
    public void onBackPressed()
    {
        // The base onNavigateBack finishes and returns true, so the default handling is skipped;
        // an override that returns false falls back to it.
        if (!onNavigateBack()) {
            super.onBackPressed();
        }
    }

    protected boolean onNavigateBack()
    {
        finish();
        return true;
    }

    protected void showLoadingOverlay() {
        // bringToFront puts the overlay above its sibling views before it is shown; it needs the
        // view found in setupLoadingOverlay.
        loadingOverlay.bringToFront();
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingOverlay() {
        loadingOverlay.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu may not contain the debug item; when it does, it is shown only while the debug
        // menu is enabled.
        MenuItem item = menu.findItem(R.id.action_debug);
        if (item != null) {
            item.setVisible(AppSettings.getInstance().isDebugMenuEnabled());
        }
        // return false to disable regular menu options
        // return true to enable regular menu options
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = false;
        switch (item.getItemId()) {
            // The up button uses the same onNavigateBack path as the back key.
            case android.R.id.home:
                processed = onNavigateBack();
                break;
            case R.id.action_debug:
                startDebugActivity(null);
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    protected void registerCallbacks() {
        // Both "debug" and its alias "gotoDebugger" open DebugActivity.
        callbackHelper.register("debug", new Callback() {
            @Override
            public boolean call(Map<String, Object> params) {
                startDebugActivity(params);
                return true;
            }
        });

        callbackHelper.alias("gotoDebugger", "debug");
    }

    /**
     * The screen opens with a back button, and its result comes back under REQUEST_CODE_DEBUG.
     */
    protected void startDebugActivity(Map<String, Object> params) {
        Intent intent = new Intent(this, DebugActivity.class);
        intent.putExtra(EXTRA_SHOW_BACK_BUTTON, true);
        startActivityForResult(intent, REQUEST_CODE_DEBUG);
    }

    protected void openUrlExternally(Uri url) {
        // ACTION_VIEW lets the system choose the app for the URI; if no app can handle it,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    public CimTrackerManager getTracker() {
        return tracker;
    }
}
