/*
 * A DEFilterView that searches notification contacts in pages of 20 items. callLoadService runs a
 * DENotificationContactsLoader into its own DESchool. When the load succeeds, the loaded contacts
 * are copied into localItems on the UI thread and the adapter is refreshed. getItems returns
 * localItems, and failed responses go to onServiceCancel.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.controlers.DENotificationContactsLoader;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

public class DENotificationForwardFilterView 
	extends DEFilterView
{
	/**
	 * Loaded contacts go into this instance of DESchool, separate from any other school object.
	 */
	DESchool localSchool = new DESchool();
	ArrayList<iDEFilterItem> localItems = new ArrayList<iDEFilterItem>();
	
	public DENotificationForwardFilterView(Context context)
	{
		super(context);
	}

	public DENotificationForwardFilterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public DENotificationForwardFilterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	

	@Override
	public void onServiceFinish(DEServiceCaller fragment)
	{
		if (fragment.getServiceResponse().isResponseOk())
		{
			if (fragment instanceof DENotificationContactsLoader) 
			{
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						refreshLocalItems();
						DENotificationForwardFilterView.this.itemsAdapter.notifyDataSetChanged();
					}
				});
			}
		}
		else
		{
			onServiceCancel(fragment);
		}
	}

	private void refreshLocalItems()
	{
		// localItems is replaced entirely by the contact list in localSchool.
		localItems.clear();
		localItems.addAll(localSchool.getNotificationContacts());
	}

	@Override
	int getPageSize()
	{
		return 20;
	}

	@Override
	void callLoadService(String searchText, int page)
	{
		// Page 0 starts a new search by clearing earlier results; later pages keep the contacts
		// already loaded.
		if (page == 0)
		{
			localSchool.getNotificationContacts().clear();
		}
		localSchool.setMessagesFilter("all");
		localSchool.setCurrentSearch(searchText, DESchool.SEARCH_NOTIFICATION_CONTACT);
		// Inside a DENotificationView, classic mode and the favorites filter come from that view;
		// in any other context they default to true and false, and the context must be an
		// Activity.
		if (this.getContext() instanceof DENotificationView){
			DENotificationView im = (DENotificationView)this.getContext();
			boolean classicMode = im.isClassicMode();
			boolean bookmarks = im.isFilterFavorites(); 
			new DENotificationContactsLoader(this, im, localSchool, false, classicMode, bookmarks).doExecute();
		}
		else
			new DENotificationContactsLoader(this, (Activity)this.getContext(), localSchool, false, true, false).doExecute();
	}

	@Override
	public ArrayList<iDEFilterItem> getItems()
	{
		return localItems;
	}

}
