/*
 * Lists gates in pages of 20 using DEGatesListLoader. Every started loader is recorded in
 * pendingLoaders, and a finished loader's gates are appended only while it is still recorded. A
 * page-0 reset clears both lists, so results from earlier queries are dropped. Failed responses
 * fall back to the base retry dialog.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.controlers.DEGatesListLoader;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

public class DEGatesFilterView extends DEFilterView {

    public DEGatesFilterView(Context context) {
        super(context);
    }

    public DEGatesFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEGatesFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    ArrayList<iDEFilterItem> gates = new ArrayList<iDEFilterItem>();
    /**
     * Loaders still expected to deliver results. Clearing this list makes any late results be
     * ignored.
     */
    private final ArrayList<DEServiceCaller> pendingLoaders = new ArrayList<DEServiceCaller>();


    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        if (caller.getServiceResponse().isResponseOk()) {
            // remove returns true only for a loader still pending, which also stops one loader
            // from adding its gates twice.
            if (caller instanceof DEGatesListLoader && this.pendingLoaders.remove(caller)) {
                DEGatesListLoader loader = (DEGatesListLoader) caller;
                this.gates.addAll(loader.getGates());
                itemsAdapter.notifyDataSetChanged();
            }
        } else {
            onServiceCancel(caller);
        }
    }

    @Override
    void callLoadService(String searchText, int pageOffset) {
        if (pageOffset == 0){
            this.gates.clear();
            this.pendingLoaders.clear();
        }
        // The hosting context must be a DEArrivingView, which also supplies the gate ids passed to
        // the loader.
        DEGatesListLoader service = new DEGatesListLoader(this, (Activity) getContext(), searchText,getPageSize(),pageOffset,((DEArrivingView)getContext()).getSelectedGateIds());
        this.pendingLoaders.add(service);
        service.doExecute();
    }

    @Override
    public ArrayList<iDEFilterItem> getItems(){
        return this.gates;
    }

    @Override
    int getPageSize() {
        // With 20 per page, 40 loaded gates ask for page 2 next, while 35 stop paging.
        return 20;
    }
}
