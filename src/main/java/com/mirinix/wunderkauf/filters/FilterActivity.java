/*
 * A screen for editing shop or theme filters that hosts one FilterFragment; subclasses supply the
 * fragment type, the tag, the title and the save action. setRootView creates the fragment with its
 * type argument. onResume reloads the stored filter state, which drops any unsaved edits. The
 * toolbar's home button, shown as an X icon, cancels and asks for confirmation first when a
 * checkbox has been changed. The save menu item hands off to saveFilterChanges. Cancelling reloads
 * the stored state and returns RESULT_CANCELED.
 */
package com.mirinix.wunderkauf.filters;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mirinix.wunderkauf.BaseActivity;
import com.mirinix.wunderkauf.R;

/**
 * An activity to manage the filters.
 */
public abstract class FilterActivity extends BaseActivity {

    /**
     * Assigned in setRootView; onResume and the menu handlers dereference it, so setRootView must
     * run before them.
     */
    protected FilterFragment fragment;

    @Override
    protected void setRootView() {
        super.setRootView();

        setContentView(R.layout.activity_filter);

        // setup the fragment
        fragment = new FilterFragment();
        Bundle arguments = new Bundle();
        // FilterFragment.onAttach reads this type to choose the item manager and the row layout.
        arguments.putInt(FilterFragment.FILTER_TYPE, getFilterFragmentType());
        fragment.setArguments(arguments);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_container, fragment, getFragmentTag());
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Makes the manager reread preferences and the adapter recopy its list, so edits that were
        // never stored are lost each time the screen resumes.
        fragment.resetChanges();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Defaults to true, meaning the item was handled; only unknown items defer to the base
        // class.
        boolean retValue = true;
        switch (id) {
            case android.R.id.home:
                // Becomes true after any checkbox change, even one that is toggled back, so a
                // round-trip toggle still asks for confirmation.
                if (fragment.wereChangesMade()) {
                    // confirm their choice to discard changes or not
                    final Dialog alertDialog = new Dialog(this);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.confirm_discard_changes);
                    Drawable drawable = new ColorDrawable(getApplicationContext().getResources().getColor(R.color.wk_blue));
                    alertDialog.getWindow().setBackgroundDrawable(drawable);

                    // setup the buttons
                    TextView button = (TextView) alertDialog.findViewById(R.id.positive_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Dismisses the dialog before cancelling, so the dialog is not left
                            // attached to a finishing activity.
                            cancelFilterChanges();
                        }
                    });
                    button = (TextView) alertDialog.findViewById(R.id.negative_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Keeping the edits only closes the dialog; the screen stays open with
                            // the changes in place.
                            alertDialog.dismiss();
                        }
                    });

                    // display the dialog
                    alertDialog.show();
                }
                else {
                    // just discard the changes and return
                    cancelFilterChanges();
                }

                break;

            case R.id.action_save:
                // save the filters, stuff the selected filters in an intent, and return
                saveFilterChanges();

                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * The adapter's rows are the manager's own item objects, so ticking a box already changed
     * them; rereading preferences replaces those objects with the stored state before the screen
     * closes.
     */
    private void cancelFilterChanges() {
        fragment.resetChanges();
        // Returns the launching intent as the result data, together with RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Implementations must set the result and finish the activity themselves.
     */
    protected abstract void saveFilterChanges();

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Both the title and the X icon are applied only when the base activity provides a
        // toolbar.
        if (toolbar != null) {
            setTitle(getTitleResource());
            toolbar.setNavigationIcon(R.drawable.action_bar_icon_x);
        }
    }

    protected abstract int getTitleResource();

    protected abstract String getFragmentTag();

    /**
     * Must return one of the FilterFragment type constants; any other value makes the fragment
     * show shops.
     */
    protected abstract int getFilterFragmentType();

}
