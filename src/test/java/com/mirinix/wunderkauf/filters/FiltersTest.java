package com.mirinix.wunderkauf.filters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.models.CimOfferAdapter;
import com.mirinix.radar.models.CimSliderAdapter;
import com.mirinix.radar.models.CimThemeAdapter;
import com.mirinix.radar.models.CimTileAdapter;
import com.mirinix.wunderkauf.AppSettings;
import com.mirinix.wunderkauf.Host;
import com.mirinix.wunderkauf.R;
import com.mirinix.wunderkauf.radars.BaseRadarActivity;
import com.mirinix.wunderkauf.radars.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    @Test
    public void deselectingAShopAndSavingSendsItAndTheReloadedRadarHasNoneOfItsOffers() throws Exception {
        ThemesActivity home = Host.home();
        // Rewe offers are confirmed before filtering, so their absence after the reload is down to
        // the filter.
        assertTrue(offerShops(home).contains("Rewe"));

        ActivityController<ShopFilterActivity> filter = openFilter(home, R.id.action_shop_filter, ShopFilterActivity.class);
        // The screen goes to the background and comes back before the user toggles.
        filter.pause().resume();
        Host.idle();
        tapRow(filter.get(), "Rewe");
        saveAndReturn(home, filter.get());

        // The non-empty check keeps a radar that is still empty while it reloads from passing as
        // one without Rewe.
        Host.await("the radar reloaded without Rewe", () -> Host.calls("/wunderkauf/shop_filter").size() == 1
                && !offerShops(home).isEmpty() && !offerShops(home).contains("Rewe"));
        assertEquals("2", Host.calls("/wunderkauf/shop_filter").get(0).query.get("unselected[]").get(0));
        assertTrue(Host.user().deselectedShops.contains(2L));
        assertFalse(AppSettings.getInstance().getShopsManager().get(1).selected);
    }

    @Test
    public void deselectingAThemeAndSavingSendsItAndTheReloadedRadarHasNoTileOfIt() throws Exception {
        ThemesActivity home = Host.home();
        assertTrue(themeTitles(home).contains("Grillen"));

        ActivityController<ThemeFilterActivity> filter = openFilter(home, R.id.action_theme_filter, ThemeFilterActivity.class);
        tapRow(filter.get(), "Grillen");
        saveAndReturn(home, filter.get());

        Host.await("the radar reloaded without Grillen", () -> Host.user().deselectedThemes.contains(1L)
                && !themeTitles(home).isEmpty() && !themeTitles(home).contains("Grillen"));
        assertEquals(1, Host.calls("/wunderkauf/theme_filter").size());
    }

    @Test
    public void xAfterAToggleAsksFirstAndLeavesTheSavedListAsItWas() throws Exception {
        ThemesActivity home = Host.home();
        ActivityController<ShopFilterActivity> filter = openFilter(home, R.id.action_shop_filter, ShopFilterActivity.class);
        tapRow(filter.get(), "Edeka");

        // With an unsaved toggle, the up button opens a confirmation dialog instead of finishing.
        shadowOf(filter.get()).clickMenuItem(android.R.id.home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertFalse(filter.get().isFinishing());
        // Confirming drops the toggle and ends the screen with RESULT_CANCELED.
        dialog.findViewById(R.id.positive_button).performClick();

        assertTrue(filter.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter.get()).getResultCode());
        // The toggle lived only in the screen: the manager's first shop is still selected and no
        // filter call went out.
        assertTrue(AppSettings.getInstance().getShopsManager().get(0).selected);
        assertTrue(Host.calls("/wunderkauf/shop_filter").isEmpty());
    }

    @Test
    public void filterItemListsKeepTheirSubclassThroughParcelAndGson() {
        Shop shop = new Shop();
        shop.shopChainId = 7;
        shop.displayName = "Laden";
        shop.imageUrl = "http://127.0.0.1/x.png";
        Theme theme = new Theme();
        theme.themeId = 9;
        theme.selected = true;

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("shops", new ArrayList<>(Collections.singletonList(shop)));
        intent.putParcelableArrayListExtra("themes", new ArrayList<>(Collections.singletonList(theme)));
        // Writing the whole intent to a Parcel and reading it back sends each Shop and Theme
        // through its Parcelable code, as an intent crossing processes would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras need a class loader that knows Shop and Theme to rebuild them from the
        // parcel.
        back.setExtrasClassLoader(Shop.class.getClassLoader());
        ArrayList<Shop> shops = back.getParcelableArrayListExtra("shops");
        ArrayList<Theme> themes = back.getParcelableArrayListExtra("themes");
        assertEquals(7, shops.get(0).shopChainId);
        assertEquals("Laden", shops.get(0).displayName);
        // selected was never set on the shop, so false checks that the default survives; the
        // theme's true checks that the flag is written as well.
        assertFalse(shops.get(0).selected);
        assertEquals(9, themes.get(0).themeId);
        assertTrue(themes.get(0).selected);

        // The managers keep the lists as Gson JSON in the settings and read them back.
        FilterItemsManager<Shop> shopsManager = AppSettings.getInstance().getShopsManager();
        FilterItemsManager<Theme> themesManager = AppSettings.getInstance().getThemesManager();
        shopsManager.setItems(shops);
        shopsManager.save();
        themesManager.setItems(themes);
        themesManager.save();
        // Emptying the lists before resetChanges shows that resetChanges reads back what save
        // stored, not what is in memory.
        shopsManager.setItems(new ArrayList<Shop>());
        themesManager.setItems(new ArrayList<Theme>());
        shopsManager.resetChanges();
        themesManager.resetChanges();
        // assertSame on the class checks that the JSON comes back as the subclass, with its own
        // fields such as imageUrl and themeId.
        assertSame(Shop.class, shopsManager.get(0).getClass());
        assertEquals(7, shopsManager.get(0).shopChainId);
        assertEquals("http://127.0.0.1/x.png", shopsManager.get(0).imageUrl);
        assertSame(Theme.class, themesManager.get(0).getClass());
        assertEquals(9, themesManager.get(0).themeId);
        assertTrue(themesManager.get(0).selected);
    }

    /**
     * Robolectric only records the started intent, so this checks which filter was asked for and
     * builds that activity by hand from the same intent.
     */
    private static <T extends FilterActivity> ActivityController<T> openFilter(ThemesActivity home, int menuId, Class<T> type) {
        shadowOf(home).clickMenuItem(menuId);
        // Only peeks, leaving the request queued for saveAndReturn to take.
        ShadowActivity.IntentForResult started = shadowOf(home).peekNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible, so its list has rows
        // to tap.
        ActivityController<T> filter = Robolectric.buildActivity(type, started.intent).setup();
        Host.idle();
        return filter;
    }

    private static void tapRow(FilterActivity filter, String name) {
        // Only rows the ListView has laid out are its children, so a name below the visible rows
        // is not found and the helper fails.
        ListView list = (ListView) filter.findViewById(R.id.item_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.itemText)).getText().toString())) {
                boolean before = ((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked();
                row.performClick();
                // The click on the row, not on the box itself, must flip the checkbox.
                assertEquals(!before, ((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked());
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    /** Taps Save and hands the result to the radar, as the system does when the filter finishes. */
    private static void saveAndReturn(ThemesActivity home, FilterActivity filter) {
        shadowOf(filter).clickMenuItem(R.id.action_save);
        assertTrue(filter.isFinishing());
        // Takes the request that openFilter peeked at, so its intent can be matched to the right
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // receiveResult delivers the filter's code and intent to the radar's onActivityResult.
        shadowOf(home).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    private static List<String> offerShops(BaseRadarActivity radar) {
        List<String> shops = new ArrayList<>();
        addOfferShops(Host.tiles(radar), shops);
        return shops;
    }

    /**
     * Recurses into sliders so offers inside a slider count too; a null list adds nothing.
     */
    private static void addOfferShops(CimTilesList tiles, List<String> shops) {
        for (int i = 0; tiles != null && i < tiles.size(); i++) {
            CimTileAdapter tile = tiles.getAdapterAtIndex(i);
            if (tile instanceof CimOfferAdapter) {
                shops.add(((CimOfferAdapter) tile).getShopName());
            } else if (tile instanceof CimSliderAdapter) {
                addOfferShops(((CimSliderAdapter) tile).getTilesList(), shops);
            }
        }
    }

    private static List<String> themeTitles(BaseRadarActivity radar) {
        List<String> titles = new ArrayList<>();
        CimTilesList tiles = Host.tiles(radar);
        // Unlike offerShops, only top-level theme tiles count here; sliders are not searched.
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.getAdapterAtIndex(i) instanceof CimThemeAdapter) {
                titles.add(((CimThemeAdapter) tiles.getAdapterAtIndex(i)).getTitle());
            }
        }
        return titles;
    }
}
