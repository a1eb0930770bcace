/*
 * Splits a flat tile list into pages for display. setAllTiles must be called first: it rebuilds
 * three lists kept in sortedTiles (the tiles shown now, the offers held back, and the theme
 * tiles), and parseTiles fills them in one pass. getNextTiles and getAllTiles then move held-back
 * offers into the shown list. Each time they strip the trailing banner and themes and re-append
 * them, so themes stay last. Every getter returns a CimTilesList built from the shown list.
 */
package com.mirinix.wunderkauf.radars.utils;

import com.mirinix.radar.CimTileType;
import com.mirinix.radar.CimTilesList;
import com.mirinix.radar.models.CimTextBannerAdapter;
import com.mirinix.radar.models.CimTileAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PaginatedTilesList {
    final static private String KEY_CURRENT = "current";
    final static private String KEY_REMAINING = "remaining";
    final static private String KEY_THEMES = "themes";

    /**
     * Offers and coupons shown before any paging; parseTiles sends the ninth and later ones to the
     * reserve.
     */
    final static private int INITIAL_OFFERS_MAX = 8;
    /**
     * Offers moved from the reserve into the shown list by each getNextTiles call.
     */
    final static private int SUBSEQUENT_OFFERS_MAX = 20;

    /**
     * The last TextBanner tile seen by parseTiles. It is appended as the "more" button while
     * offers remain in reserve.
     */
    private CimTextBannerAdapter moreButtonAdapter;

    private HashMap<String, ArrayList<CimTileAdapter>> sortedTiles;

    private CimTilesList allTiles;
    private int offset = 0;

    /**
     * Until setAllTiles runs this, sortedTiles is null and every getter throws.
     */
    private void resetSortedTiles() {
        sortedTiles = new HashMap<>();

        sortedTiles.put(KEY_CURRENT, new ArrayList<CimTileAdapter>());
        sortedTiles.put(KEY_REMAINING, new ArrayList<CimTileAdapter>());
        sortedTiles.put(KEY_THEMES, new ArrayList<CimTileAdapter>());
    }

    public void setAllTiles(CimTilesList allTiles) {
        this.allTiles = allTiles;
        resetSortedTiles();
        parseTiles();
    }

    public CimTilesList getInitialTiles() {
        return new CimTilesList(sortedTiles.get(KEY_CURRENT));
    }

    public CimTilesList getAllTiles() {
        ArrayList<CimTileAdapter> current = sortedTiles.get(KEY_CURRENT);
        ArrayList<CimTileAdapter> reserve = sortedTiles.get(KEY_REMAINING);
        // Does nothing when no offers are held back, so the getters then just rebuild the current
        // list.
        if (current != null && current.size() > 0 && reserve.size() > 0) {
            // Remove the previous "more" button
            int total = current.size();
            // Walks back from the end, removing banner and theme tiles until it meets any other
            // type. The loop stops above index 0, so the first tile is never removed.
            for (int i = total - 1; i > 0; i--) {
                CimTileType type = current.get(i).getType();
                if (type != CimTileType.Theme && type != CimTileType.TextBanner) {
                    break;
                }
                current.remove(i);
            }
            // Add all the remaining offers
            current.addAll(reserve);
            reserve.clear();

            // No button is appended here because the reserve is now empty; the themes go back to
            // the end.
            current.addAll(sortedTiles.get(KEY_THEMES));
            sortedTiles.put(KEY_CURRENT, current);
        }
        return this.getInitialTiles();
    }

    public CimTilesList getNextTiles() {
        ArrayList<CimTileAdapter> current = sortedTiles.get(KEY_CURRENT);
        ArrayList<CimTileAdapter> reserve = sortedTiles.get(KEY_REMAINING);
        if (current != null && current.size() > 0 && reserve.size() > 0) {
            // Remove the previous "more" button
            int total = current.size();

            for (int i = total - 1; i > 0; i--) {
                CimTileType type = current.get(i).getType();
                if (type != CimTileType.Theme && type != CimTileType.TextBanner) {
                    break;
                }
                current.remove(i);
            }

            // Example: with 25 in reserve this call takes 20, leaving 5 and appending the button;
            // the next call takes the last 5 and adds no button.
            int offersLimit = Math.min(reserve.size(), SUBSEQUENT_OFFERS_MAX);
            ArrayList<CimTileAdapter> newTiles = new ArrayList<CimTileAdapter>(reserve.subList(0, offersLimit));

            // Drops the taken tiles from the reserve, matching them with equals.
            reserve.removeAll(newTiles);

            current.addAll(newTiles);
            // The button is only re-added while offers remain, so the final page ends with the
            // themes alone.
            if (reserve.size() > 0 && moreButtonAdapter != null) {
                current.add(moreButtonAdapter);
            }

            current.addAll(sortedTiles.get(KEY_THEMES));

            sortedTiles.put(KEY_CURRENT, current);
            sortedTiles.put(KEY_REMAINING, reserve);
        }

        return this.getInitialTiles();
    }

    private void parseTiles() {
        int total = this.allTiles.size();
        int initialOffersDisplayed = 0;
        ArrayList<CimTileAdapter> toDisplay = sortedTiles.get(KEY_CURRENT);
        ArrayList<CimTileAdapter> reserve = sortedTiles.get(KEY_REMAINING);
        ArrayList<CimTileAdapter> themes = sortedTiles.get(KEY_THEMES);

        // Each list keeps the input order. Headers stay among the offers where they appear, and
        // types other than these five are dropped.
        for (int i=0; i < total; i++) {
            CimTileAdapter adapter = this.allTiles.getAdapterAtIndex(i);
            CimTileType adapterType = adapter.getType();
            if (adapterType == CimTileType.Offer || adapterType == CimTileType.Coupon) {
                if (initialOffersDisplayed < INITIAL_OFFERS_MAX) {
                    toDisplay.add(adapter);
                } else {
                    reserve.add(adapter);
                }
                // Counts every offer and coupon, including those sent to the reserve, so the limit
                // applies to their position in the input.
                initialOffersDisplayed++;
            } else if (adapterType == CimTileType.Header) {
                toDisplay.add(adapter);
            } else if (adapterType == CimTileType.TextBanner) {
                moreButtonAdapter = (CimTextBannerAdapter) adapter;
            } else if (adapterType == CimTileType.Theme) {
                themes.add(adapter);
            }
        }

        // Example: 12 offers, one banner and two themes give 8 offers, the banner and 2 themes
        // shown, with 4 offers in reserve.
        if (reserve.size() > 0 && moreButtonAdapter != null) {
            toDisplay.add(moreButtonAdapter);
        }

        toDisplay.addAll(themes);

        sortedTiles.put(KEY_CURRENT, toDisplay);
        sortedTiles.put(KEY_REMAINING, reserve);
        sortedTiles.put(KEY_THEMES, themes);
    }
}
