/*
 * Builds a category's empty-results page from the bundled "error_category.html" asset, with the
 * activity title put in place of its "<ERROR_CATEGORY>" placeholder, and marks tracking with the
 * "category" source. If the asset can't be read, the inherited empty-results page is shown
 * instead.
 */
package com.mirinix.wunderkauf.radars;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mirinix.wunderkauf.utils.AssetUtils;

public class CategoryRadarActivity extends BaseRadarActivity {

    public static final String CONTEXT_CATEGORIES = "categories";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingSource = "category";
    }

    @Override
    protected void showNoTilesPage() {
        final String category = getCategoryName();
        String htmlContent = AssetUtils.getAssetsContent(getApplicationContext(), "error_category.html");
        if (htmlContent != null) {
            // A non-empty title is padded with one space on each side, so "Shoes" becomes " Shoes
            // ". An empty title just removes the placeholder and leaves no stray spaces.
            if (category.length() > 0) {
                htmlContent = htmlContent.replace("<ERROR_CATEGORY>", " " + category + " ");
            } else {
                htmlContent = htmlContent.replace("<ERROR_CATEGORY>", category);
            }

            showHtmlErrorContents(htmlContent, null);
        } else {
            super.showNoTilesPage();
        }
    }

    @NonNull
    private String getCategoryName() {
        // Never returns null: a missing title gives "".
        final CharSequence toolbarTitle = getTitle();
        String category = "";
        if (toolbarTitle != null) {
            category = toolbarTitle.toString();
        }
        return category;
    }
}
