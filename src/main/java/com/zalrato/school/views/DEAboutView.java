/*
 * Shows a fixed about screen from its layout, fills in the app name and the build's version name,
 * and closes itself from the action bar's up button.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.BuildConfig;
import com.zalrato.school.R;

/**
 * About screen: the app's name and version.
 */
public class DEAboutView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_about);

        ActionBar actionBar = getActionBar();
        // getActionBar returns null under a theme without an action bar, and then no up arrow is
        // shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((DETextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((DETextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes the activity, which returns to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
