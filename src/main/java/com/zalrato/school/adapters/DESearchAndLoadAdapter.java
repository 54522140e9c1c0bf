/*
 * Base adapter for lists whose first row is a search button and which can end with a loading row.
 * Subclasses supply the content rows and call getSearchView and getLoadingView from their getView;
 * setLoading changes the row count by calling notifyDataSetChanged. The search row forwards the
 * query to the hosting context through DESearchHolder. When the row is bound again, it restores
 * its state from the school's stored search for searchType, or else from isSearchActive.
 */
package com.zalrato.school.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrato.school.R;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.views.DESearchButton;

public abstract class DESearchAndLoadAdapter extends BaseAdapter
{
    // The interface the holder should implement, so that this adapter can communicate
    public interface DESearchHolder {
        void search(String text, DESearchAndLoadAdapter adapter);
    }

    /**
     * Starts true, so a new adapter shows a loading row until setLoading(false) is called.
     */
    protected boolean isLoading = true;
    /**
     * Key passed to DESchool.getCurrentSearch to choose which stored search this list restores.
     */
    protected int     searchType;

    /**
     * Records that the search button is open with no submitted text, so a recycled search row can
     * be reopened.
     */
    protected boolean isSearchActive = false;

    protected DESchool school = new DESchool();

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        // Skips the refresh when the value is unchanged, so repeated calls cause no redraw.
        if (this.isLoading != loading) {
            this.isLoading = loading;
            this.notifyDataSetChanged();
        }
    }

    protected View getLoadingView(View view, ViewGroup parent, LayoutInflater inflater) {
        if (view == null) {
            int id = R.layout.row_notification_progress;
            view = inflater.inflate(id, parent, false);
        }
        return view;
    }

    protected View getSearchView(View view, ViewGroup parent, LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_search_button, parent, false);
        }
        // Cast the parent's context into the DESearchHolder interface
        final DESearchHolder searchHolder = (DESearchHolder)parent.getContext();
        // The root of the row_search_button layout must be a DESearchButton.
        final DESearchButton searchButton = (DESearchButton)view;
        // A new listener replaces the old one on every bind, so a recycled button reports to this
        // adapter.
        searchButton.setSearchListener(new DESearchButton.SearchListener() {

            @Override
            public void onCancelSearch() {
                // Cancelling sends an empty query, which the holder receives like any other
                // search.
                searchHolder.search("", DESearchAndLoadAdapter.this);
                isSearchActive = false;
            }

            @Override
            public void onSearch(String searchText) {
                searchHolder.search(searchText, DESearchAndLoadAdapter.this);
                isSearchActive = false;
            }

            @Override
            public void onActivateSearch() {
                isSearchActive = true;
            }

            @Override
            public void onDeactivateSearch() {
                isSearchActive = false;
            }
        });

        // If we have an active search, set up the search button with the search:
        final String currentSearch = this.school.getCurrentSearch(this.searchType);
        // A stored non-empty search takes precedence over the open-but-empty state.
        if (currentSearch != null && !currentSearch.isEmpty()) {
            searchButton.activateSearchWithText(currentSearch);
        }
        // Activate the correct search button
        else if (this.isSearchActive) {
            searchButton.activateSearch();
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0, the search row, is reported as disabled, which matches areAllItemsEnabled
        // returning false.
        return (position > 0);
    }
}
