/*
 * Backs a filter view whose choices are a school's calendar destinations. callLoadService starts a
 * DECalendarDestinationsLoader with this view as its callback. On success, onServiceFinish
 * replaces the shared destinations list with the loader's school destinations and refreshes
 * itemsAdapter. getItems hands out that same list, and fillTokens draws one token with an avatar
 * for each selected item.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DECalendarDestinationsLoader;
import com.zalrato.school.models.DECalendarDestination;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

public class DENotificationScheduleDestinationsFilterView extends DEFilterView
{
	DESchool school = new DESchool();
	ArrayList<iDEFilterItem> destinations = new ArrayList<iDEFilterItem>();
	
	public DENotificationScheduleDestinationsFilterView(Context context)
	{
		super(context);
	}

	public DENotificationScheduleDestinationsFilterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DENotificationScheduleDestinationsFilterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void fillTokens()
	{
		tokenList.removeAllViews();
		
		for (int i = 0; i < tokensAdapter.getCount(); i++)
		{
			View v = tokensAdapter.getView(i, null, tokenList);
			
			ImageView avatar = (ImageView)v.findViewById(R.id.token_avatar); 

			avatar.setVisibility(View.VISIBLE);
			
			// The i-th token view is paired with the i-th selected item, so both must keep the
			// same order. Every selected item must also be a DECalendarDestination, or this cast
			// throws ClassCastException.
			DECalendarDestination dest = (DECalendarDestination)getSelectedItems().get(i);

			dest.putInView(avatar);
			
			tokenList.addView(v);
		}		
	}
	
	@Override
	public void onServiceFinish(DEServiceCaller caller) 
	{
		if (caller.getServiceResponse().isResponseOk())
		{
			if (caller instanceof DECalendarDestinationsLoader)
			{
				// Only a DECalendarDestinationsLoader result updates the list, and it replaces the
				// contents rather than appending, so the list always mirrors the loader's school.
				destinations.clear();
				
				DECalendarDestinationsLoader loader = (DECalendarDestinationsLoader)caller;
				
				destinations.addAll(loader.getSchool().getCalendarDestinations());

				itemsAdapter.notifyDataSetChanged();
			}
		}
		else
			onServiceCancel(caller);
	}


	@Override
	int getPageSize()
	{
		// Number of entries the filter expects per page.
		return 30;
	}

	@Override
	void callLoadService(String param, int nextPage)
	{
		// Page 0 starts a new listing, so old entries are dropped before the request goes out.
		if (nextPage == 0 )
			destinations.clear();
		
		DECalendarDestinationsLoader loader = new DECalendarDestinationsLoader((Activity)getContext(), school);

		loader.setServiceCallback(this);
		
		// Non-empty search text takes precedence over paging: nextPage is ignored while searching.
		if (param != null && !param.isEmpty())
			loader.search(param);
		else
		{
			if (nextPage == 0)
				loader.load();
			else
				loader.nextPage();			
		}
	}

	@Override
	public ArrayList<iDEFilterItem> getItems()
	{
		return destinations;
	}

}
