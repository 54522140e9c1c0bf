/*
 * Runs a school calendar screen. A scrolling list of month, week and day rows shows events, and
 * beside it sit a month grid for picking a date, a text search over a date range and a sliding
 * pane of destinations that filter the events. All calendar state lives in school: the loaded
 * weeks, the flattened list the events adapter shows, the destinations and the selected ones.
 * Loaders are built on demand from this activity and school, and their results come back through
 * onServiceFinish, which takes the loader's school, refreshes the adapters and restores the scroll
 * position. viewType and pauseLoad decide when reaching either end of the list loads more dates.
 * onCreate must run the init methods in its order, because later steps read views and adapters
 * that earlier steps create.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DECalendarAdapter2;
import com.zalrato.school.adapters.DECalendarDestinationsAdapter;
import com.zalrato.school.adapters.DECalendarEventsAdapter2;
import com.zalrato.school.controlers.DECalendarDestinationsLoader;
import com.zalrato.school.controlers.DECalendarLoader2;
import com.zalrato.school.models.DECalendarDay;
import com.zalrato.school.models.DECalendarDestination;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarMonth;
import com.zalrato.school.models.DECalendarWeek;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.StatusArrayList;

import org.json.JSONObject;

public class DECalendarView2 extends Activity implements DEServiceFragment.ServiceCallback {

    /**
     * Request code for the event editor, started from the new-event menu item; onActivityResult
     * acts only on results carrying this code.
     */
    public static final int REQUEST_MAINTAIN_EVENT = 900;

    /**
     * Holds every piece of calendar and filter state. onServiceFinish replaces it with the school
     * object the finished loader returns.
     */
    private DESchool school = new DESchool();

    DECalendarEventsAdapter2 eventsAdapter = new DECalendarEventsAdapter2();
    /**
     * Created in initCalendarList. initCalendarBar reads its current date, so initCalendarList
     * must run first.
     */
    DECalendarAdapter2 calendarAdapter = null;
    ListView eventsList;

    LinearLayout searchBar = null;
    LinearLayout calendarBar;

    DESearchButton searchButton;
    DETextView searchTermDisplay;
    RelativeLayout searchCancelBar;
    DEDateSelectButton dateFromButton;
    DEDateSelectButton dateToButton;

    SlidingPaneLayout pane = null;

    DECalendarDestinationsAdapter destinationsAdapter;
        
    /**
     * Stays null until the options menu is inflated, and updateFilterCount does nothing while it
     * is null.
     */
    DETextView filterCountText = null;

    /**
     * On the newer branch of getScreenSize these hold the screen size in density-independent
     * units; on the older branch they hold raw pixels.
     */
    int measuredWidth;
    int measuredHeight;

    private TextView currentMonth = null;
    private static final String dateTemplate = "MMMM yyyy";

    /**
     * True on wide screens (see onCreate). Each filter change then reloads events at once, and
     * destinations load at start-up; otherwise the reload waits until the pane closes with
     * filterChanged set.
     */
    boolean autoRefreshFilters = false;

    /**
     * True from eventsListScrollToIndex until its posted selection runs, so the jump does not fire
     * the list-end loads.
     */
    private boolean pauseLoad = false;

    DEButton clearFilterButton;

    /**
     * Cleared when the pane opens, set by any change to the destination selection, and checked
     * when the pane closes to decide on a reload.
     */
    private boolean filterChanged;

    /**
     * SEARCH_RESULTS stops the scroll listener from loading earlier or later dates into a list
     * that holds search hits.
     */
    public enum ViewType {CALENDAR, SEARCH_RESULTS}
    ViewType viewType = ViewType.CALENDAR;

    /**
     * Returns to calendar mode and empties the loaded weeks, then rebuilds the list so old rows
     * disappear at once, and loads around today. Callers pass true for useReset after a
     * destination filter change, and false for the first load and when a search is cancelled.
     */
    private void doCallLoader(boolean useReset)
    {
        viewType = ViewType.CALENDAR;
        searchCancelBar.setVisibility(View.GONE);
        school.getCalendarWeeks().clear();
        school.buildCalendarList();
        DECalendarLoader2 calendarLoader = new DECalendarLoader2(this, school, useReset);
        calendarLoader.loadReferenceDate(new DEDate());
        // Refreshes the list now so it shows the emptied state while the loader works.
        eventsAdapter.notifyDataSetChanged();
    }

    /**
     * The search bar and the date bar are never shown together: opening search hides the date bar
     * and closes the destinations pane, and closing it cancels the search.
     */
    private void toggleSearchBar() {
        if (searchBar.getVisibility() == View.GONE) {
            calendarBar.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            searchButton.activateSearch();
            if (pane.isOpen()) pane.closePane();
        }
        else {
            searchButton.cancelSearch();
            searchBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opening the date bar cancels any active search and closes the destinations pane, the same
     * way toggleSearchBar does.
     */
    private void toggleCalendarBar() {
        if (calendarBar.getVisibility() == View.GONE) {
            searchButton.cancelSearch();
            searchBar.setVisibility(View.GONE);
            calendarBar.setVisibility(View.VISIBLE);
            if (pane.isOpen()) pane.closePane();
        }
        else {
            calendarBar.setVisibility(View.GONE);
        }
    }

    /**
     * The pane is opened only after both bars are hidden and any search is cancelled, so only one
     * of the three panels is active at a time.
     */
    private void toggleDestinations() {
        if (pane.isOpen())
            pane.closePane();
        else {
            calendarBar.setVisibility(View.GONE);
            searchButton.cancelSearch();
            searchBar.setVisibility(View.GONE);
            pane.openPane();
        }
    }

    /**
     * Hides only the search input row. The caller decides separately whether searchCancelBar
     * should show.
     */
    private void hideSearchBar() {
        LinearLayout regularSearch = (LinearLayout) findViewById(R.id.search_bar);
        regularSearch.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.event_new:
                    Intent i = new Intent(getApplicationContext(), DEEventMaintain.class);
                    // The "newEvent" action asks the editor for a blank event. Its result comes
                    // back in onActivityResult under REQUEST_MAINTAIN_EVENT.
                    i.putExtra("action", "newEvent");
                    startActivityForResult(i, REQUEST_MAINTAIN_EVENT);
                    break;
                case R.id.event_search:
                    toggleSearchBar();
                    break;
                case R.id.menu_change_date:
                    toggleCalendarBar();
                    break;
                case R.id.menu_change_filter:
                    toggleDestinations();
                    break;
                case android.R.id.home:
                    // Up in the action bar behaves like the back button.
                    onBackPressed();
                    break;
            }
        }
        catch (Exception e)
        {
            (new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // Returns true for every item, including ids no case matches, so no item is handed on to
        // the default handling.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_calendar2, menu);

            // The filter item uses a custom action view carrying a count badge. A custom action
            // view does not trigger onOptionsItemSelected by itself, so the click listener below
            // forwards taps to it.
            final MenuItem filterItem = menu.findItem(R.id.menu_change_filter);
            View view = filterItem.getActionView();
            filterCountText = (DETextView) view.findViewById(R.id.filter_count);
            // The badge view exists only from here on, so the count is set now from the current
            // selection.
            updateFilterCount();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(filterItem);
                }
            });
        }
        catch (Exception e)
        {
            (new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e)).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the number of selected destinations on the badge, capped for space: 3 shows "3" and 12
     * shows "+9". With no selection, both the badge and the clear button are hidden.
     * clearFilterButton must already be set, which initCalendarDestinations does in onCreate.
     */
    private void updateFilterCount() {
        if (filterCountText != null) {
            int selectedDestinations = school.getCalendarSelectedDestinations().size();
            if (selectedDestinations > 0) {
                clearFilterButton.setVisibility(View.VISIBLE);
                filterCountText.setVisibility(View.VISIBLE);
                if (selectedDestinations > 9) filterCountText.setText("+9");
                else filterCountText.setText(Integer.toString(selectedDestinations));
            }
            else {
                filterCountText.setVisibility(View.GONE);
                clearFilterButton.setVisibility(View.GONE);
            }
        }
    }

    private void initCalendarList ()
    {

        // Builds the flattened list before the adapter gets school, so the first draw has rows to
        // read.
        school.buildCalendarList();
        eventsAdapter.setSchool(school);

        final Activity activity = this;

        eventsList = findViewById(R.id.calendar_events_list);
        // Reaching the top loads earlier dates and reaching the bottom loads later ones. Each time
        // a new loader without reset is used, and only in calendar mode with no programmatic
        // scroll pending.
        eventsList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {

            @Override
            protected void onReachTop() {
                if (viewType == ViewType.CALENDAR && !pauseLoad) {
                    DECalendarLoader2 calendarLoader = new DECalendarLoader2(activity, school, false);
                    calendarLoader.loadPreviousDates();
                }
            }

            @Override
            protected void onReachBottom() {
                if (viewType == ViewType.CALENDAR && !pauseLoad) {
                    DECalendarLoader2 calendarLoader = new DECalendarLoader2(activity, school, false);
                    calendarLoader.loadNextDates();
                }
            }
        });
        eventsList.setAdapter(eventsAdapter);

        GridView gridView = findViewById(R.id.gridViewCalendar);
        // Creates the grid adapter and stores it in the field in one step. The listeners below and
        // initCalendarBar use that field.
        gridView.setAdapter(calendarAdapter = new DECalendarAdapter2(this));

        pane = findViewById(R.id.calendar_sliding_panel);
        pane.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelOpened(View panel) {
                filterChanged = false;
                // Destinations are fetched lazily on the first pane open, only while the list is
                // empty and has never started loading. Later pages and searches go through the
                // scroll and search listeners.
                if (school.getCalendarDestinations().getStatus() == DECalendarDestination.STATUS_NONE &&
                        school.getCalendarDestinations().isEmpty()) {
                    new DECalendarDestinationsLoader(activity, school).load();
                    destinationsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                // Reloads events with reset only when the selection changed while the pane was
                // open. With autoRefreshFilters on, the reload has already happened on each
                // change.
                if (filterChanged) {
                    doCallLoader(true);
                }
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                calendarAdapter.selectDayByPosition(i);
                // In portrait a day pick also closes the pane; in landscape the pane is left as it
                // is.
                if (!isLandscape() && pane.isOpen()) pane.closePane();
            }
        });

        calendarAdapter.setDateChangeListener(new DECalendarAdapter2.DEDateChangeListener() {
            @Override
            public void onCurrentDateChanged(DEDate temp) {
                int eventsListIndex = getListIndexForDate(temp);
                if (eventsListIndex >= 0) {
                    // setSelection jumps at once, and the short smooth scroll that follows lines
                    // the row up with the top of the list.
                    eventsList.setSelection(eventsListIndex);
                    eventsList.smoothScrollToPositionFromTop(eventsListIndex, 0, 100);
                }
                else {
                    school.getCalendarWeeks().clear();
                    school.buildCalendarList();
                    DECalendarLoader2 calendarLoader = new DECalendarLoader2(activity, school, false);
                    calendarLoader.loadReferenceDate(temp);
                    eventsAdapter.notifyDataSetChanged();
                }
                calendarBar.setVisibility(View.GONE);
            }

            @Override
            public void onDisplayDateChanged(DEDate temp) {
                currentMonth.setText(DateFormat.format(dateTemplate, temp.toCalendar().getTime()));
                int eventsListIndex  = getMonthIndexForDate(temp);
                if (eventsListIndex >= 0) {
                    eventsList.smoothScrollToPositionFromTop(eventsListIndex, 0, 100);
                }
                else {
                    school.getCalendarWeeks().clear();
                    school.buildCalendarList();
                    DECalendarLoader2 calendarLoader = new DECalendarLoader2(activity, school, false);
                    calendarLoader.loadReferenceDate(temp);
                    eventsAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Styles the month title and the previous and next buttons with a font from the app assets.
     * The buttons only move calendarAdapter's month; the title starts from the adapter's current
     * date.
     */
    private void initCalendarBar() {

        Typeface typeface = Typeface.createFromAsset(getAssets(), "GothamRnd-Book.otf");

        Button nextMonth = findViewById(R.id.nextMonth);
        nextMonth.setTypeface(typeface);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarAdapter.nextMonth();
            }
        });

        Button prevMonth = findViewById(R.id.prevMonth);
        prevMonth.setTypeface(typeface);
        prevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarAdapter.prevMonth();
            }
        });

        currentMonth = findViewById(R.id.currentMonth);
        currentMonth.setTypeface(typeface);
        currentMonth.setText(DateFormat.format(dateTemplate, calendarAdapter.getCurrentDate().toCalendar().getTime()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_MAINTAIN_EVENT) {
            if (resultCode == Activity.RESULT_OK) {

                try
                {
                    // The editor sends the event back as JSON under "eventData". A missing extra
                    // or bad JSON falls into the catch below and is only printed.
                    JSONObject jo = new JSONObject(intent.getExtras().getString("eventData"));
                    DECalendarEvent calendarEvent = new DECalendarEvent();
                    calendarEvent.load2(jo);

                    // Every loaded week is asked to drop the event, and it is offered back only
                    // while active. An edit that moves the event to other dates, or deactivates
                    // it, therefore lands where it belongs.
                    for (DECalendarWeek calendarWeek : school.getCalendarWeeks()) {
                        calendarWeek.checkAndRemoveEvent(calendarEvent);
                        if (calendarEvent.isActive()) {
                            calendarWeek.checkAndAddEvent(calendarEvent);
                        }
                    }

                    // Rebuilds the flattened list from the updated weeks, then scrolls to the row
                    // of the event's start date.
                    school.buildCalendarList();
                    eventsAdapter.notifyDataSetChanged();
                    eventsListScrollToIndex(getListIndexForDate(calendarEvent.getStartDate()));

                    // "save" and "remove" each show a short confirmation. Any other value, or none
                    // at all, shows nothing.
                    String operation = intent.getExtras().getString("operation");
                    if (operation != null) {
                        switch (operation) {
                            case "save":
                                Toast.makeText(this, R.string.msg_event_saved, Toast.LENGTH_SHORT).show();
                                break;
                            case "remove":
                                Toast.makeText(this, R.string.msg_event_removed, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Wires the text search together with its default date range and the bar that shows the active
     * search term.
     */
    private void initSearchBar() {

        final Activity activity = this;

        searchButton = (DESearchButton) findViewById(R.id.de_search_button);
        searchTermDisplay = (DETextView) findViewById(R.id.search_term_display);

        searchCancelBar = (RelativeLayout) findViewById(R.id.cancel_search_bar);
        searchButton.setSearchListener(new DESearchButton.SearchListener() {

            @Override
            public void onCancelSearch() {
                hideSearchBar();
            }

            @Override
            public void onActivateSearch() {

            }

            @Override
            public void onDeactivateSearch() {

            }

            // Runs a search limited to the two chosen dates and shows the term in the cancel bar.
            // It also switches to SEARCH_RESULTS so that scrolling to either end does not mix
            // calendar dates into the hits.
            @Override
            public void onSearch(String text) {
                DECalendarLoader2 calendarLoader = new DECalendarLoader2(activity, school, false);
                calendarLoader.search(text, dateFromButton.getDate(), dateToButton.getDate());
                searchTermDisplay.setText(text);
                searchCancelBar.setVisibility(View.VISIBLE);
                viewType = ViewType.SEARCH_RESULTS;
                hideSearchBar();
            }
        });

        dateFromButton = (DEDateSelectButton) findViewById(R.id.date_from);
        // The default range runs from month index 0, day 1 to month index 11, day 31 of the
        // current year.
        DEDate yearStart = new DEDate();
        yearStart.setMonth(0);
        yearStart.setDay(1);
        dateFromButton.setDate(yearStart);

        dateToButton = (DEDateSelectButton) findViewById(R.id.date_to);
        DEDate yearEnd = new DEDate();
        yearEnd.setMonth(11);
        yearEnd.setDay(31);
        dateToButton.setDate(yearEnd);

        calendarBar = (LinearLayout) findViewById(R.id.calendar_bar);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);

        // A tap on the bar itself brings back the search input to refine the term, and the results
        // stay in search mode.
        searchCancelBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCancelBar.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
            }
        });

        ImageView cancelImage = (ImageView) findViewById(R.id.search_cancel_image);
        // The cancel image leaves search: it returns to calendar mode and loads around today
        // without reset.
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewType = ViewType.CALENDAR;
                searchButton.hideSearchField();
                searchCancelBar.setVisibility(View.GONE);

                school.getCalendarWeeks().clear();
                school.buildCalendarList();
                eventsAdapter.notifyDataSetChanged();
                doCallLoader(false);

            }
        });

        searchBar.setVisibility(View.GONE);

    }

    /**
     * Builds the destinations pane: the clear button, the paged list, the selection adapter and
     * the destination search.
     */
    private void initCalendarDestinations() {

        final Activity activity = this;

        DESearchButton searchDestination = (DESearchButton) findViewById(R.id.calendar_destination_search);
        ListView calendarDestinationList = (ListView) findViewById(R.id.calendar_destinations);

        clearFilterButton = (DEButton) findViewById(R.id.clear_filter);
        // Drops every selected destination and marks the filter as changed, so the event list
        // reloads now on wide screens or when the pane closes.
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                school.getCalendarSelectedDestinations().clear();
                destinationsAdapter.notifyDataSetChanged();
                filterChanged = true;
                updateFilterCount();
                if (autoRefreshFilters) {
                    doCallLoader(true);
                }
            }
        });

        // Asks for the next page when the bottom is reached, unless a load is already running, so
        // a page is not requested twice.
        calendarDestinationList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
            @Override
            protected void onReachBottom() {
                if (school.getCalendarDestinations().getStatus() != DECalendarDestination.STATUS_LOADING) {
                    (new DECalendarDestinationsLoader(activity, school)).nextPage();
                    destinationsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onReachTop() {

            }
        });


        // Reads the list and selection state from school on each call, so it still works after
        // onServiceFinish swaps in a new school.
        destinationsAdapter = new DECalendarDestinationsAdapter() {
            @Override
            public boolean isSelected(DECalendarDestination destination) {
                return school.isSelectedCalendarDestination(destination);
            }


            @Override
            public StatusArrayList<DECalendarDestination> getDestinationsList() {
                return school.getCalendarDestinations();
            }


            @Override
            public void onDestinationSelected(DECalendarDestination destination) {
                // A tap on a destination toggles it in and out of the selection.
                if (school.isSelectedCalendarDestination(destination)) {
                    school.removeCalendarSelectedDestination(destination);
                }
                else {
                    school.addCalendarSelectedDestination(destination);
                }
                destinationsAdapter.notifyDataSetChanged();
                filterChanged = true;
                updateFilterCount();

                if (autoRefreshFilters) {
                    doCallLoader(true);
                }
            }

        };

        // Wide screens load destinations right away instead of waiting for the first pane open.
        if (autoRefreshFilters) {
            new DECalendarDestinationsLoader(activity, school).load();
            destinationsAdapter.notifyDataSetChanged();
        }

        searchDestination.setSearchListener(new DESearchButton.SearchListener() {
            @Override
            public void onSearch(String searchTerms) {
                // A new destination search reloads the list. With a selection in place the filter
                // is marked as changed, so closing the pane reloads events.
                if (school.getCalendarSelectedDestinations().size() > 0) {
                    filterChanged = true;
                }
                (new DECalendarDestinationsLoader(activity, school)).search(searchTerms);
            }

            @Override
            public void onCancelSearch() {
                // Cancelling the search reloads the full destination list, with the same
                // filterChanged rule as a search.
                if (school.getCalendarSelectedDestinations().size() > 0) {
                    filterChanged = true;
                }
                (new DECalendarDestinationsLoader(activity, school)).load();
            }

            @Override
            public void onActivateSearch() {

            }

            @Override
            public void onDeactivateSearch() {

            }
        });

        calendarDestinationList.setAdapter(destinationsAdapter);

    }

    /**
     * On the newer branch, pixels are divided by density and rounded: 1080 px at density 3.0 gives
     * 360. The older branch stores raw pixels.
     */
    private void getScreenSize() {

        WindowManager wm = getWindowManager();
        float dp = getResources().getDisplayMetrics().density;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            measuredWidth = Math.round(size.x / dp);
            measuredHeight = Math.round(size.y / dp);
        } else { // Older(now Deprecated) method
            Display display = wm.getDefaultDisplay();
            measuredWidth = display.getWidth();
            measuredHeight = display.getHeight();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DEFileManager.setContext(this);
        setContentView(R.layout.view_calendar2);

        getScreenSize();

        // 700 units of width is the wide-screen cut-off: 1280 px at density 1.5 gives 853, which
        // turns auto refresh on.
        if (measuredWidth >= 700) {
            autoRefreshFilters = true;
        }

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Order matters: initCalendarList creates calendarAdapter for initCalendarBar,
        // initSearchBar sets the bars used by doCallLoader, and initCalendarDestinations sets
        // clearFilterButton for updateFilterCount.
        initCalendarList();
        initCalendarBar();
        initSearchBar();
        initCalendarDestinations();

        // The first load is centred on today, without reset.
        doCallLoader(false);
    }

    private boolean isLandscape() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onServiceCancel(DEServiceCaller dsc) {
        onServiceError(dsc);
    }

    /**
     * Returns the list position of the first month header covering the date, or -1 when that month
     * is not loaded.
     */
    private int getMonthIndexForDate(DEDate date) {
        for (Object o: school.getCalendarList()) {
            if (o instanceof DECalendarMonth) {
                DECalendarMonth calendarMonth = (DECalendarMonth) o;
                if (calendarMonth.isMonthOfDate(date)) {
                    return school.getCalendarList().indexOf(o);
                }
            }
        }
        return -1;
    }

    /**
     * A day row whose date string matches exactly wins over a week row that contains the date, and
     * within each kind the last match is kept. In the list [month, week containing D, day D], D
     * gives 2; with no day row for D it gives 1; if nothing matches it gives -1.
     */
    private int getListIndexForDate(DEDate date) {
        int y1 = -1;
        int y2 = -1;
        for (Object o: school.getCalendarList()) {
            if (o instanceof DECalendarWeek) {
                DECalendarWeek week = (DECalendarWeek) o;
                if (week.contains(date)) {
                    y2 = school.getCalendarList().indexOf(o);
                }
            }
            else if (o instanceof DECalendarDay) {
                DECalendarDay calendarDay = (DECalendarDay) o;
                if (calendarDay.getDate().toString().equals(date.toString())) {
                    y1 = school.getCalendarList().indexOf(o);
                }
            }
        }
        if (y1 >= 0) return y1;
        if (y2 >= 0) return y2;
        return -1;
    }

    /**
     * Confirming runs the same caller again with its original settings. The other choice leaves
     * the screen through onBackPressed.
     */
    private void showTryAgain (int idMessage, final DEServiceCaller caller) {
        String message = getResources().getString(idMessage);
        DEWindowHelper.showDialogConfirm(this, message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        caller.doExecute();
                    }

                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }

                }
        );
    }

    private void onServiceError(DEServiceCaller caller)
    {
        // Only calendar and destination loaders get a retry dialog. Any other failed caller, such
        // as an image fetch, is ignored.
        if (caller instanceof DECalendarLoader2) {
            showTryAgain(R.string.msg_error_loading_calendar, caller);
        }
        else if (caller instanceof DECalendarDestinationsLoader) {
            showTryAgain(R.string.msg_error_loading_destinations, caller);
        }
    }

    /**
     * The selection is posted so the list can lay out its new rows first. pauseLoad keeps the jump
     * from setting off list-end loads before it lands.
     */
    private void eventsListScrollToIndex (final int index) {
        pauseLoad = true;
        eventsList.clearFocus();
        eventsList.post(new Runnable() {
            @Override
            public void run() {
                eventsList.setSelection(index);
                pauseLoad = false;
            }
        });
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // On success the finished loader's school replaces the field, and the views are refreshed
        // for the kind of caller that finished.
        if (caller.getServiceResponse().isResponseOk()) {
            if (caller instanceof DECalendarLoader2) {
                DECalendarLoader2 calendarLoader = (DECalendarLoader2) caller;
                school = calendarLoader.getSchool();
                eventsAdapter.notifyDataSetChanged();
                // After a reset or a load of earlier dates, the list is put back on the reference
                // date, since rows added above would otherwise push it away. A search goes to the
                // top, and any other mode leaves the position alone.
                if (calendarLoader.getMode() == DECalendarLoader2.LoadMode.RESET || calendarLoader.getMode() == DECalendarLoader2.LoadMode.PREVIOUS) {
                    eventsListScrollToIndex(getListIndexForDate(calendarLoader.getReferenceDate()));
                }
                else if (calendarLoader.getMode() == DECalendarLoader2.LoadMode.SEARCH) {
                    eventsListScrollToIndex(0);
                }
                updateFilterCount();
            }
            else if (caller instanceof DECalendarDestinationsLoader) {
                DECalendarDestinationsLoader destinationsLoader = (DECalendarDestinationsLoader) caller;
                school = destinationsLoader.getSchool();
                updateFilterCount();
                destinationsAdapter.notifyDataSetChanged();
            }
            else if (caller instanceof DEServiceCallerURLImageGet) {
                DEServiceCallerURLImageGet imageGetter = (DEServiceCallerURLImageGet) caller;
                DEImage image = imageGetter.getImage();
                // Images tagged with a destination also get a thumbnail saved. Both adapters are
                // then refreshed so the new image shows in either list.
                if (imageGetter.getTag() instanceof DECalendarDestination) {
                    image.saveImageThumbnail();
                }
                eventsAdapter.notifyDataSetChanged();
                destinationsAdapter.notifyDataSetChanged();
            }
        }
        else onServiceError(caller);
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }
}
