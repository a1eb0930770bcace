/*
 * Runs the home radar screen for themes and the flows that start from it. onCreate sets the
 * inherited tracking source and data path, then may schedule the rating dialog on a main-looper
 * handler that onDestroy clears. An intent opened from a notification carries a one-shot flag;
 * whichever of onStart or onResume sees it first handles it, tracking the bundled data and opening
 * the callback URL. The "execGeoAction" web callback asks the server for a geo notification. The
 * resulting local notification reopens this activity with that flag, so it comes back through
 * handleNotification. The dialog's delegate methods only track the choice, sometimes open a page,
 * and dismiss.
 */
package com.mirinix.wunderkauf.radars;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.mirinix.cimTracker.CimTrackerEventClient;
import com.mirinix.notifications.LocalNotificationHelper;
import com.mirinix.wunderkauf.AppRatingDialog;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.utils.Badger;
import com.mirinix.wunderkauf.utils.CimLogger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to AppRatingDialog as its response delegate, so the four delegate
 * methods below receive the dialog's events.
 */
public class ThemesActivity extends SearchableRadarActivity implements AppRatingDialog.AppRatingDialogResponse {

	// EXTRAS
	public static final String EXTRA_CALLBACK = "com.mirinix.wunderkauf.extras.CALLBACK";
	/**
	 * One-shot flag: checkAndDisableFromNotification clears it on first read, so the same intent
	 * is handled at most once.
	 */
	public static final String EXTRA_FROM_NOTIF = "com.mirinix.wunderkauf.extras.FROM_NOTIF";
	/**
	 * Holds a nested Bundle keyed by the four tracking keys below; trackApn reads it.
	 */
	public static final String EXTRA_TRACKING = "com.mirinix.wunderkauf.extras.TRACKING";
	public static final String EXTRA_TRACKING_TYPE = "com.mirinix.wunderkauf.extras.tracking.TYPE";
	public static final String EXTRA_TRACKING_ADDITIONAL1 = "com.mirinix.wunderkauf.extras.tracking.ADDITIONAL1";
	public static final String EXTRA_TRACKING_ADDITIONAL2 = "com.mirinix.wunderkauf.extras.tracking.ADDITIONAL2";
	public static final String EXTRA_TRACKING_TERM = "com.mirinix.wunderkauf.extras.tracking.TERM";
	
	/**
	 * Kept as a field so onDestroy can cancel the pending dialog with
	 * removeCallbacksAndMessages(null).
	 */
	private final Handler ratingDialogHandler = new Handler(Looper.getMainLooper());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are inherited fields, assigned only after super.onCreate has run.
		trackingSource = "allshops";
		dataUrl = "/wunderkauf/themes";
		triggerAppRatingDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//ADJUST - event 
		AdjustEvent event = new AdjustEvent("bwvso4");
		Adjust.trackEvent(event);
		
		// Runs on every resume, so returning to this screen clears the launcher icon badge each
		// time.
		new Badger(getApplicationContext(), AppSettings.getInstance().displayInfoLog()).clearIconBadge();

		// A radar in front gets a tapped notification through onNewIntent and onResume, with no
		// onStart; a stopped one has handled it in onStart already.
		if (checkAndDisableFromNotification()) {
			handleNotification(getIntent().getExtras());
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog still to come is dropped with the screen; the next home screen shows it.
		ratingDialogHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Because the flag is cleared here, the check in the onResume that follows returns false,
		// and the notification is handled once. A forced radar reload is skipped whenever a
		// notification is being handled.
		if (checkAndDisableFromNotification()) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				handleNotification(extras);
			}
		} else if (AppSettings.getInstance().shouldForceRadarReload()) {
			reloadRadar();
		}
	}
	
	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		
		if (toolbar != null)
			toolbar.setLogo(R.drawable.app_icon);
	}
	
	@Override
	protected void setupContextInfo() {
		super.setupContextInfo();
		// Added after the parent's entries, so it replaces any "locations" value the parent set.
		contextInfo.putString("locations", "wk_sro_slider");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored in the inherited field before inflating, so the badge and search setup below work
		// on this same menu.
		optionsMenu = menu;
		
		getMenuInflater().inflate(R.menu.menu_homepage, optionsMenu);
		
		// The coupon item is added only for a non-empty URL, and the URL is read again at click
		// time. Returning false leaves the click unconsumed, so it also reaches
		// onOptionsItemSelected, where its id of 0 falls to the default branch.
		if (AppSettings.getInstance().getCouponsUrl().length() > 0) {
			MenuItem couponMenu = optionsMenu.add("Coupon-Konto"); 
			couponMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String couponUrl = AppSettings.getInstance().getCouponsUrl();
					if (couponUrl != null)
						startCoupiesWebViewActivity(Uri.parse(couponUrl));
					return false;
				}
			});
		}		

		setupFavoriteBadge(optionsMenu);
		setupShoppingListBadge(optionsMenu);
		setupSearchMenuItem(optionsMenu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Matched ids report handled; any other id takes the parent's result.
		boolean clickHandled = true;
		switch (item.getItemId()) {
			
			case R.id.action_shop_filter:
				trackEvent("WK_NAV_SHOPFILTER", "CLICK", null, null);
				startShopFilterActivity();
				break;
				
			case R.id.action_theme_filter:
				trackEvent("WK_NAV_THEMEFILTER", "CLICK", null, null);
				startThemeFilterActivity();
				break;
			
			case R.id.action_feedback:
				// Both paths are resolved by mUrlFactory rather than written as full URLs.
				Uri feedbackUri = mUrlFactory.getUriForPath("/mobile/support?m=android&brand=wunder");
				openUrl(feedbackUri, "Feedback");
				break;
				
			case R.id.action_impressum:
				Uri impressumUri = mUrlFactory.getUriForPath("/impressum.html");
				openUrl(impressumUri, "Impressum");
				break;

			case R.id.action_search:
				// handled by the search menu item
				break;
				
			default:
				clickHandled = super.onOptionsItemSelected(item);
				break;
		}
		
		return clickHandled;
	}
	
	@Override
	protected void registerCallbacks() {
		super.registerCallbacks();
		
		// Handled only when params has an "actionId", and both ids are cast to String. conditionId
		// may be null and is then stored as null in the tracking map. Returning false reports the
		// call as unhandled.
		callbackHelper.register("execGeoAction", new com.mirinix.wunderkauf.web.Callback() {
			@Override
			public boolean call(Map<String, Object> params) {
				boolean handled = false;
				
				Object actionId = params.get("actionId");
				Object conditionId = params.get("conditionId");
				
				if (actionId != null) {
					fetchCorrectActionFromServer((String) actionId, (String) conditionId);
					handled = true;
				}
				return handled;
			}
		});
		
	}

	/**
	 * setIntent stores the changed intent, so later getIntent calls see the flag as false.
	 * Example: the first call on a flagged intent returns true, and a second call returns false.
	 */
	protected boolean checkAndDisableFromNotification() {
		boolean fromNotification = getIntent().getBooleanExtra(EXTRA_FROM_NOTIF, false);
		if (fromNotification) {
			Intent i = getIntent();
			i.putExtra(EXTRA_FROM_NOTIF, false);
			setIntent(i);
		}
		return fromNotification;
	}

	/**
	 * Either part may be absent; tracking runs before the URL opens, with an empty title.
	 */
	protected void handleNotification(Bundle extras) {
		Bundle track = extras.getBundle(EXTRA_TRACKING);
		if (track != null) {
			trackApn(track);
		}
		
		String action = extras.getString(EXTRA_CALLBACK);
		if (action != null) {
			Uri uri = Uri.parse(action);
			openUrl(uri, "");
		}
	}
	
	/**
	 * Any of the four values may be null. Nothing is tracked while tracker is null.
	 */
	private void trackApn(Bundle bundle) {
		String type = bundle.getString(EXTRA_TRACKING_TYPE);
		String additional1 = bundle.getString(EXTRA_TRACKING_ADDITIONAL1);
		String additional2 = bundle.getString(EXTRA_TRACKING_ADDITIONAL2);
		String term = bundle.getString(EXTRA_TRACKING_TERM);

		if ( tracker != null ) {
			tracker.getEventClient().trackEvent(type, null, additional1, term, additional2, false);
		}
	}
	
	private void triggerAppRatingDialog() {
		// The dialog is shown 2000 ms after creation on the main looper. It is marked as shown
		// only when that delayed run happens, which onDestroy cancels.
		if (AppSettings.getInstance().shouldShowAppRatingDialog()) {
			// Built at once with this activity as both context and delegate, but shown only when
			// the delayed run happens.
			final AppRatingDialog dialog = new AppRatingDialog(this, this);
			
			ratingDialogHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.show();
					AppSettings.getInstance().setAppRatingDialogShown();
				}
			}, 2000);
		}
	}
	
	////
	// AppRatingDialogResponse delegates
	////

	@Override
	public void dialogDidShow(Dialog dialog) {
		// Logged when the dialog reports itself shown, not when it is scheduled.
		tracker.getEventClient().trackEvent("WK_RATEWK_RATE", "SHOW", null, false);
	}

	@Override
	public void dialogDidPressButton(Dialog dialog, AppRatingDialog.ButtonResponse response, String responseValue) {
		// Positive and Negative log the same event with responseValue as its label. Any other
		// response logs nothing, and the dialog is dismissed in every case.
		if(response == AppRatingDialog.ButtonResponse.Positive) {
			tracker.getEventClient().trackEvent("WK_RATEWK_RATE", "CLICK", responseValue, false);
		} else if (response == AppRatingDialog.ButtonResponse.Negative) {
			tracker.getEventClient().trackEvent("WK_RATEWK_RATE", "CLICK", responseValue, false);
		}
		dialog.dismiss();
	}

	@Override
	public void didSelectFeedback(Dialog dialog, AppRatingDialog.FeedbackResponse response) {
		// Next logs and opens the support page. Later only logs. Both then dismiss.
		if(response == AppRatingDialog.FeedbackResponse.Next) {
			tracker.getEventClient().trackEvent("WK_RATEWK_FEEDBACK", "CLICK", "NEXT", false);
			Uri feedbackUri =  Uri.parse("http://www.shop.example/mobile/support?m=android&brand=wunder");
			openUrl(feedbackUri, "Feedback");

		} else if (response == AppRatingDialog.FeedbackResponse.Later) {
			tracker.getEventClient().trackEvent("WK_RATEWK_FEEDBACK", "CLICK", "LATER", false);
		}
		dialog.dismiss();
	}

	@Override
	public void didSelectAppstore(Dialog dialog, AppRatingDialog.AppStoreResponse response) {
		if(response == AppRatingDialog.AppStoreResponse.Next) {
			tracker.getEventClient().trackEvent("WK_RATEWK_APPSTORE", "CLICK", "NEXT", false);
			String appPackageName = getPackageName();
			// Tries the market: scheme first. If no app handles it, ActivityNotFoundException
			// sends the user to the store's web page for the same package.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		} else if (response == AppRatingDialog.AppStoreResponse.Later) {
			tracker.getEventClient().trackEvent("WK_RATEWK_APPSTORE", "CLICK", "LATER", false);
		}
		dialog.dismiss();
	}
	
	
	private void fetchCorrectActionFromServer(final String actionId, String conditionId) {
		
		// Filled with the two ids before the request. The server's trackingExtra entries are
		// merged into it later.
		final HashMap<String, Object> trackingParams = new HashMap<String, Object>();
		
		// request the geo notification for the actionId
		URL url = mUrlFactory.getUrlForPath("/wunderkauf/get_geo_notification?actionId="+actionId);
		Request request = new Request.Builder().url(url).build();

		// add conditionId and actionId to trackingParams
		trackingParams.put("condition_id", conditionId);
		trackingParams.put("action_id", actionId);
		
		// enqueue returns at once, and OkHttp runs these callbacks on its own worker thread. That
		// is why the response path uses only the application context and posts a notification
		// instead of touching views.
		httpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Context ctx = getApplicationContext();
				
				try {
					// get json object from response
					JSONObject obj = new JSONObject(response.body().string());
					String actionUrl = obj.optString("action_url");
					String message = obj.optString("action_message");
					
					if (actionUrl.length() > 0) {
						// show local notification with actionUrl
						Intent intent = new Intent(ctx, ThemesActivity.class);
						intent.putExtra(EXTRA_CALLBACK, actionUrl);
						intent.putExtra(EXTRA_FROM_NOTIF, true);
						Bundle track = new Bundle();
						track.putString(ThemesActivity.EXTRA_TRACKING_ADDITIONAL1, actionUrl);
						track.putString(ThemesActivity.EXTRA_TRACKING_ADDITIONAL2, CimTrackerEventClient.hashmapToAdditional2(trackingParams));
						track.putString(ThemesActivity.EXTRA_TRACKING_TYPE, "GCF_MESSAGE_OPEN");
						intent.putExtra(ThemesActivity.EXTRA_TRACKING, track);

						LocalNotificationHelper.showLocalNotification(ctx, message, intent, null, AppSettings.getInstance());
					}
					
					
					// tracking
					String trackingAction = obj.optString("tracking_action");
					if (tracker != null && trackingAction != null && trackingAction.length() > 0) {
						JSONObject extra = obj.optJSONObject("trackingExtra");
						if (extra != null) {
							// Keys from trackingExtra overwrite same-named entries, including
							// condition_id or action_id, before the event is sent with the
							// combined map.
							Iterator<String> keys = extra.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								String val = extra.getString(key);
								trackingParams.put(key, val);
							}
						}
						tracker.getEventClient().trackEvent(trackingAction, null, null, trackingParams);
					}
					
				} catch (JSONException e) {
					// If the error comes from the tracking part, the notification above may
					// already have been posted.
					CimLogger.e("JSON error when executing geo action "+actionId);
				}
			}
		});
	}
	
}
