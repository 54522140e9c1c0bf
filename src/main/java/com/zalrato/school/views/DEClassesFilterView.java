/*
 * Pages classes into a shared list through DEClassListLoader requests and receives their results
 * in onServiceFinish. Each request is recorded in pendingLoaders. Its classes are appended only if
 * it is still recorded when it finishes, so results of requests sent before a reset to page 0 are
 * dropped. Inside a DEArrivingView the host's selected class ids go to the loader; otherwise an
 * empty id list does.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.controlers.DEClassListLoader;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

public class DEClassesFilterView extends DEFilterView {

	ArrayList<iDEFilterItem> classes = new ArrayList<iDEFilterItem>();
	/**
	 * Loaders whose results are still wanted. remove() both tests membership and consumes it, so
	 * each loader's classes are added at most once.
	 */
	private final ArrayList<DEServiceCaller> pendingLoaders = new ArrayList<DEServiceCaller>();
	
	public DEClassesFilterView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
	}

	public DEClassesFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DEClassesFilterView(Context context) {
		super(context);
	}

	@Override
	public void onServiceFinish(DEServiceCaller serviceCaller) {
		if (serviceCaller.getServiceResponse().isResponseOk()) {
			if (serviceCaller instanceof DEClassListLoader && pendingLoaders.remove(serviceCaller)) {
				for (DEClass nextClass : ((DEClassListLoader) serviceCaller).getClasses()) {
					classes.add(nextClass);
				}
				
				itemsAdapter.notifyDataSetChanged();
			}
		} else
			onServiceCancel(serviceCaller);
	}

	@Override
	void callLoadService(String filterText, int pageNumber) {
		if (pageNumber == 0) {
			classes.clear();
			pendingLoaders.clear();
		}

		Context callerContext = getContext();
		DEClassListLoader classLoader;
		if (callerContext instanceof DEArrivingView) {
			ArrayList<Integer> classIds = ((DEArrivingView) callerContext).getSelectedClassIds();

			classLoader = new DEClassListLoader(this,(Activity) callerContext, filterText, getPageSize(), pageNumber, classIds);
		}
		else {
			classLoader = new DEClassListLoader(this,(Activity) callerContext, filterText, getPageSize(), pageNumber,new ArrayList<Integer>());
		}

		pendingLoaders.add(classLoader);
		classLoader.doExecute();
	}
		

	@Override
	int getPageSize() {
		return 20;
	}

	@Override
	public ArrayList<iDEFilterItem> getItems() {
		return classes;
	}

}
