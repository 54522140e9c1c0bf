/*
 * Filter view that lists a school's calendar destinations for selection and shows each picked
 * destination as a token with an avatar. The base DEFilterView calls callLoadService with the
 * search text and page number. That method clears the list for page 0, then searches when there is
 * text, otherwise loads the first page or the next one. onServiceFinish then refills destinations
 * from the school and tells the items adapter to redraw.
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

public class DECalendarDestinationsFilterView extends DEFilterView{

	DESchool school = new DESchool();
	ArrayList<iDEFilterItem> destinations = new ArrayList<>();
	
	public DECalendarDestinationsFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DECalendarDestinationsFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DECalendarDestinationsFilterView(Context context) {
		super(context);
	}
	
	/**
	 * Token position i is assumed to match getSelectedItems().get(i), and each selected item must
	 * be a DECalendarDestination for the avatar to be filled.
	 */
	protected void fillTokens() {
		tokenList.removeAllViews();
		for (int i = 0; i < tokensAdapter.getCount(); i++) {
			View view = tokensAdapter.getView(i, null, tokenList);
			
			ImageView avatar = (ImageView) view.findViewById(R.id.token_avatar);
			avatar.setVisibility(View.VISIBLE);
			
			((DECalendarDestination) getSelectedItems().get(i)).putInView(avatar);
			
			tokenList.addView(view);
		}
	}

	@Override
	public void onServiceFinish(DEServiceCaller aDEServiceCaller) {
		// On success the list is replaced with the school's whole calendar destination list; any
		// other response is handled as a cancel.
		if(aDEServiceCaller.getServiceResponse().isResponseOk()){
			if (aDEServiceCaller instanceof DECalendarDestinationsLoader){
				destinations.clear();
				DECalendarDestinationsLoader loader = (DECalendarDestinationsLoader) aDEServiceCaller;
				destinations.addAll(loader.getSchool().getCalendarDestinations());
				
				itemsAdapter.notifyDataSetChanged();
				
			}
		}else{
			onServiceCancel(aDEServiceCaller);
		}
		
	}
	@Override
	void callLoadService(String filter, int page)
	{
		if (page == 0){
			destinations.clear();
		}
		DECalendarDestinationsLoader loader = new DECalendarDestinationsLoader((Activity) getContext(), school);
		loader.setServiceCallback(this);
		if (filter != null && !filter.isEmpty()){
			loader.search(filter);
		}else{
			if (page == 0){
				loader.load();
			}else{
				loader.nextPage();
			}
		}
	}

	@Override
	public ArrayList<iDEFilterItem> getItems() {
		return destinations;
	}

	@Override
	int getPageSize() {
		return 30;
	}
}
