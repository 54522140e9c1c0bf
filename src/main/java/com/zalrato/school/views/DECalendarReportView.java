/*
 * Shows the confirmations for one calendar event, whose id comes from the "idEvent" extra of the
 * launching intent, in a list with a search bar and a progress bar. Changes to the search term or
 * to one of the three filter flags call callLoader, which starts a new DECalendarEventReportLoader
 * with the current values and hides the list behind the progress bar. The loader reports back
 * through the service callbacks. A successful result hands the "event" JSON object to the adapter
 * and shows the list again, while an error or cancel offers a dialog to retry the same loader or
 * leave. Finished image requests reported through the same callbacks save the image and refresh
 * the adapter.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DECalendarReportConfirmationsAdapter;
import com.zalrato.school.controlers.DECalendarEventReportLoader;

import org.json.JSONObject;

/**
 * DECalendarReportView
 *
 * Displays a list of confirmations to a calendar event.
 * Uses a filtered loader to load confirmations matching the search term and filters.
 *
 */

public class DECalendarReportView extends Activity implements DEServiceFragment.ServiceCallback{

    // Confirmation list view.
    ListView confirmationList;

    // Search bar
    RelativeLayout cancelSearchBar;
    /**
     * Lives inside cancelSearchBar and shows the term that is currently applied.
     */
    DETextView searchTermDisplay;
    DESearchButton searchButton;

    // Progress bar
    ProgressBar progressBar;

    // Current filter parameters.
    boolean filterConfirmed = true;
    /**
     * All three flags start true, so the first load asks for confirmed, declined and unanswered
     * entries alike.
     */
    boolean filterDeclined = true;
    boolean filterNotAnswered = true;
    /**
     * Starts empty and is reset to empty whenever the search is cancelled from either the cancel
     * image or the search button.
     */
    String searchTerm = "";

    /**
     * When filters are changed - reload view using current filters.
     */
    public boolean isFilterConfirmed() {
        return filterConfirmed;
    }

    /**
     * Each setter stores the value and reloads at once, so even setting an unchanged value starts
     * a new load.
     */
    public void setFilterConfirmed(boolean filterConfirmed) {
        this.filterConfirmed = filterConfirmed;
        callLoader();
    }

    public boolean isFilterDeclined() {
        return filterDeclined;
    }

    public void setFilterDeclined(boolean filterDeclined) {
        this.filterDeclined = filterDeclined;
        callLoader();
    }

    public boolean isFilterNotAnswered() {
        return filterNotAnswered;
    }

    public void setFilterNotAnswered(boolean filterNotAnswered) {
        this.filterNotAnswered = filterNotAnswered;
        callLoader();
    }

    // Confirmation list adapter.
    private DECalendarReportConfirmationsAdapter confirmationsAdapter = new DECalendarReportConfirmationsAdapter();

    /**
     * Initialize view.
     * Build main layout and bind components.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.view_calendar_event_report);

        // Enable back button.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }

        // Assigned before callLoader runs, because callLoader changes the visibility of this bar.
        progressBar = (ProgressBar)findViewById(R.id.progressbar);

        // Both init methods must run before callLoader, because callLoader hides confirmationList,
        // which initConfirmationList assigns.
        initSearch();
        initConfirmationList();

        // Load first instance of the report.
        callLoader();
    }

    /**
     * Initialize all components in search bar.
     */
    private void initSearch() {

        // Display search term display.
        cancelSearchBar = (RelativeLayout)findViewById(R.id.cancel_search_bar);
        searchTermDisplay = (DETextView)cancelSearchBar.findViewById(R.id.search_term_display);

        // Touch in view bar hides it and shows the search button again.
        cancelSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the bar only swaps it for the search button and keeps searchTerm, so the
                // list stays filtered.
                cancelSearchBar.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });

        // Touch in image cancels search.
        ImageView imageButton = (ImageView)cancelSearchBar.findViewById(R.id.search_cancel_image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the cancel image clears the search completely by resetting the button,
                // hiding both controls and reloading with an empty term.
                cancelSearchBar.setVisibility(View.GONE);
                searchButton.cancelSearch();
                searchButton.setVisibility(View.GONE);
                searchTerm = "";
                callLoader();
            }
        });

        // Bind search button.
        searchButton = (DESearchButton)findViewById(R.id.search_button);
        // The click handlers above read the searchButton field only when tapped, by which time
        // this assignment has run.
        searchButton.setSearchListener(new DESearchButton.SearchListener() {
            @Override
            public void onActivateSearch() {
            }

            @Override
            public void onSearch(String searchTerm) {
                searchButton.setVisibility(View.GONE);
                cancelSearchBar.setVisibility(View.VISIBLE);
                searchTermDisplay.setText(searchTerm);
                // The qualified name is needed because the parameter shadows the field of the same
                // name.
                DECalendarReportView.this.searchTerm = searchTerm;
                callLoader();
            }

            @Override
            public void onCancelSearch() {
                searchButton.setVisibility(View.GONE);
                cancelSearchBar.setVisibility(View.GONE);
                searchTerm = "";
                callLoader();
            }

            @Override
            public void onDeactivateSearch() {
            }
        });
        // The search button starts hidden and is shown only through the menu toggle.
        searchButton.setVisibility(View.GONE);

    }

    /**
     * Initialize confirmation list view.
     */
    private void initConfirmationList() {
        confirmationList = (ListView)findViewById(R.id.confirmations_list);
        confirmationList.setAdapter(confirmationsAdapter);
    }

    /**
     * Call loader to load confirmation data in background.
     * Will also show progress bar while loading.
     */
    private void callLoader() {
        // Requires the intent to carry extras, because getExtras() returns null otherwise.
        // Bundle.getInt gives 0 when the key is absent.
        int idEvent = getIntent().getExtras().getInt("idEvent");
        // Every call builds a fresh loader and nothing here cancels earlier ones, so several loads
        // can be running at once and each one that finishes replaces the adapter content.
        new DECalendarEventReportLoader(
            this, idEvent,
            searchTerm, filterConfirmed, filterDeclined, filterNotAnswered
        ).doExecute();

        // Show progress bar.
        progressBar.setVisibility(View.VISIBLE);
        // The list stays hidden until onServiceFinish handles a successful report.
        confirmationList.setVisibility(View.GONE);
    }

    /************************************************************************************
     * DEServiceFragment call back methods.
     ************************************************************************************/

    @Override
    public void onServiceStart(DEServiceCaller serviceCaller) {

    }

    /**
     * Only report loaders are handled here, so failed image requests are ignored. A retry re-runs
     * the same loader instance with the search term and filters it was built with. The other
     * button leaves the activity.
     */
    public void onServiceError(final DEServiceCaller serviceCaller) {

        if (serviceCaller instanceof DECalendarEventReportLoader) {
            // Error loading calendar data - Ask user to re-try.
            final DECalendarEventReportLoader loader = (DECalendarEventReportLoader)serviceCaller;
            DEWindowHelper.showDialogConfirm(
                this,
                getResources().getString(R.string.msg_err_loading_report),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loader.doExecute();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                }
            );
        }

    }

    @Override
    public void onServiceCancel(DEServiceCaller serviceCaller) {
        // A cancelled call is treated exactly like a failed one.
        onServiceError(serviceCaller);
    }

    @Override
    public void onServiceFinish(DEServiceCaller serviceCaller) {
        try {
            // A response that is not OK goes to onServiceError, which for report loaders shows the
            // retry dialog.
            if (serviceCaller.getServiceResponse().isResponseOk()) {

                if (serviceCaller instanceof DECalendarEventReportLoader) {
                    progressBar.setVisibility(View.GONE);
                    confirmationList.setVisibility(View.VISIBLE);

                    // Get list of confirmations and reload adapter.
                    JSONObject jsonReport = ((DECalendarEventReportLoader)serviceCaller).getResult().getJSONObject("event");
                    // The list is already visible by now, so if the result lacks an "event" object
                    // the exception is caught below and the previous adapter content stays on
                    // screen.
                    confirmationsAdapter.setJSONEvent(jsonReport);
                } else if (serviceCaller instanceof DEServiceCallerURLImageGet) {
                    DEServiceCallerURLImageGet stdServiceCaller = (DEServiceCallerURLImageGet) serviceCaller;
                    // The image is saved first so that the adapter's refreshed rows can pick it
                    // up.
                    stdServiceCaller.getImage().saveImage();
                    confirmationsAdapter.notifyDataSetChanged();
                }
            } else {
                onServiceError(serviceCaller);
            }
        } catch (Exception e) {
            // Failures are only printed, so the screen stays in whatever state it had reached.
            e.printStackTrace();
        }
    }

    /************************************************************************************
     * Menu.
     ************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void toggleSearchBar() {
        // Toggles only the search button. Showing it also activates the search, while the cancel
        // bar is left as it is.
        if (searchButton.getVisibility() == View.GONE) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.activateSearch();
        } else {
            searchButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The action bar's home button acts like the back key, matching the up arrow
                // enabled in onCreate.
                case android.R.id.home: {
                    onBackPressed();
                    break;
                }
                case R.id.search: {
                    toggleSearchBar();
                    break;
                }
            }
        } catch (Exception e) {

        }

        // Returns true for every item, including ones not matched above, and any exception thrown
        // while handling an item is swallowed.
        return true;
    }
}
