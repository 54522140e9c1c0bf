/*
 * Shows a searchable, paged list of filter items in a dialog layout and keeps a set of chosen
 * items, displayed as removable tokens above the list. Subclasses supply the loading through
 * callLoadService, the loaded list through getItems, and the page size. This base class turns a
 * search, a cancelled search or scrolling to the bottom into callLoadService calls with a page
 * index. The selection lives in selectedItems, which the token adapter, isSelected and setSelected
 * all share. Each change rebuilds the tokens, and setSelected also notifies the Listener.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEFilterItemAdapter;
import com.zalrato.school.adapters.DETokensAdapter;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public abstract class DEFilterView extends RelativeLayout implements DEServiceFragment.ServiceCallback {

    /**
     * Receives the whole live selection list after every setSelected call, including calls that
     * left the selection unchanged.
     */
    public static abstract class Listener {
        abstract void onSelectChange(ArrayList<iDEFilterItem> selectedItems);
    }

    Listener listener = null;



    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public DEFilterView(Context context) {
        super(context);
    }

    public DEFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Kept in selection order, and setSelected's contains check keeps duplicates out. The token
     * adapter reads positions straight from this list.
     */
    ArrayList<iDEFilterItem> selectedItems = new ArrayList<iDEFilterItem>();

    ListView filterItemList;
    FlowLayout tokenList;

    DEFilterItemAdapter itemsAdapter;
    DETokensAdapter tokensAdapter;




    /**
     * Controls are wired, and the first load is started, only when the context is an Activity.
     * Otherwise the list, token and adapter fields stay null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.view_filter_dialog, this);
                if (context instanceof Activity) {
                    this.doInitControls();
                }
            }
        }
    }

    /**
     * A pageOffset of 0 starts a fresh query from the first page. Higher values are page indexes
     * computed from the number of items already loaded.
     */
    abstract void callLoadService(String searchText, int pageOffset);

    /**
     * Rebuilds every token view from scratch on each call and hides the flow when nothing is
     * selected. Passing a null convertView makes the adapter build a new view each time.
     */
    protected void fillTokens() {
        this.tokenList.removeAllViews();
        this.tokenList.setVisibility((this.tokensAdapter.getCount() > 0) ? VISIBLE : GONE);
        for (int i = 0; i < this.tokensAdapter.getCount(); i++) {
            View view = this.tokensAdapter.getView(i, null, this.tokenList);
            this.tokenList.addView(view);
        }
    }

    void doInitControls() {
        this.filterItemList = (ListView) findViewById(R.id.item_list);
        this.tokenList = (FlowLayout) findViewById(R.id.tokens_list);

        // This adapter reads its data directly from selectedItems, so its count and positions
        // always match the current selection.
        this.tokensAdapter = new DETokensAdapter() {
            @Override
            public String getTokenName(int position) {
                return selectedItems.get(position).getName();
            }

            @Override
            public void onRemoveToken(int position) {
                // Removing by position bypasses setSelected, so the Listener is not called here.
                // The list is redrawn and the tokens rebuilt by hand instead.
                selectedItems.remove(position);
                itemsAdapter.notifyDataSetChanged();
                fillTokens();
            }

            @Override
            public int getCount() {
                return selectedItems.size();
            }

            @Override
            public Object getItem(int i) {
                return selectedItems.get(i);
            }
        };

        itemsAdapter = new DEFilterItemAdapter(this);

        this.filterItemList.setAdapter(this.itemsAdapter);

        final DESearchButton searchButton = (DESearchButton) findViewById(R.id.filter_search_button);
        searchButton.setSearchListener(new DESearchButton.SearchListener() {
            @Override
            public void onActivateSearch() {

            }

            @Override
            public void onDeactivateSearch() {

            }

            @Override
            public void onCancelSearch() {
                // Cancelling a search reloads the unfiltered list from the first page.
                callLoadService("", 0);
            }

            @Override
            public void onSearch(String query) {
                // Every new query restarts at page 0 and never appends to earlier results.
                callLoadService(query, 0);
            }
        });

        this.filterItemList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {


            public void onReachBottom() {
                // The next page index comes from how many items are already loaded. With 40 items
                // and a page size of 20 this gives page 2. A short last page, such as 45 items,
                // means nothing more is left to load.
                if (getItems().size() % getPageSize() != 0) {
                    return;
                }
                int nextPage = getItems().size() / getPageSize();
                // Uses the search button's current text, so later pages continue the same query.
                callLoadService(searchButton.getSearchText(), nextPage);
            }

            @Override
            public void onReachTop() {

            }
        });
        // Initial load: empty search text, first page.
        callLoadService("", 0);
    }
    public boolean isSelected(iDEFilterItem model){
        return this.selectedItems.contains(model);
    }



    /**
     * Adds or removes the item only when its state actually changes, and rebuilds the tokens only
     * then. For example, selecting an item that is already selected changes nothing, but the
     * listener is still called.
     */
    public void setSelected(iDEFilterItem model, boolean value){

        if (value){
            if (!isSelected(model)){
                this.selectedItems.add(model);
                this.fillTokens();
            }
        } else {
            if (isSelected(model)){
                this.selectedItems.remove(model);
                this.fillTokens();
            }
        }
        if (this.listener != null){
            listener.onSelectChange(this.selectedItems);
        }
    }

    /**
     * Confirm dialog whose positive button reruns the same service caller and whose negative
     * button does nothing.
     */
    private void showTryAgain(int idMessage, final DEServiceCaller caller) {
        String msg = getResources().getString(idMessage);
        DEWindowHelper.showDialogConfirm(getContext(), msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                caller.doExecute();
            }
        }, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {

    }


    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        showTryAgain(R.string.msg_error_loading_data, caller);
    }



    /**
     * Returns the live list, so callers see later changes and can modify the selection directly.
     */
    public ArrayList<iDEFilterItem> getSelectedItems() {
        return selectedItems;
    }
    public abstract ArrayList<iDEFilterItem> getItems();

    abstract int getPageSize();


}
