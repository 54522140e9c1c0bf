/*
 * Pages a mixed list of classes and students from a remote search service into one item list that
 * the inherited adapter displays. Each call to callLoadService sends one request. The isLoading
 * flag drops any load call made while a request is in flight, and both response callbacks clear
 * it. Page 0 empties the list before its request; later pages append to it.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClassOrStudentFilterView extends DEFilterView {
	
	/**
	 * Backing list returned by getItems; it holds DEClass and DEStudent entries side by side, in
	 * the order the responses listed them.
	 */
	ArrayList<iDEFilterItem> items = new ArrayList<iDEFilterItem>();
	/**
	 * Set before a request starts and cleared in both response callbacks; while it is true,
	 * further load calls are ignored rather than queued.
	 */
	boolean isLoading = false;

	public DEClassOrStudentFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DEClassOrStudentFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DEClassOrStudentFilterView(Context context) {
		super(context);
	}

	@Override
	public void onServiceFinish(DEServiceCaller serviceCaller) {
	}
	
	@Override
	int getPageSize() {
		return 20;
	}

	@Override
	void callLoadService(final String filterText, final int pageNumber) {
		if (! isLoading) {
			isLoading = true;
			
			// The list is cleared before the request goes out, so it stays empty while page 0
			// loads and also if that request fails.
			if (pageNumber == 0)
				items.clear();
			
			new DEServiceGenericSchool((Activity) getContext()) {
				
				@Override
				public void onResponseError(DEServiceError serviceError) {
					super.onResponseError(serviceError);
					isLoading = false;					
				}			
				
				@Override
				public void onResponseOk(JSONObject jsonResult) throws JSONException {
					JSONObject data = jsonResult.getJSONObject("data");
					JSONArray itemsResult = data.getJSONArray("items");
					
					for (int i=0; i<itemsResult.length(); i++) {
						JSONObject nextItem = itemsResult.getJSONObject(i);
						
						// Any scope other than "CLASS" is read as a student, so such an entry must
						// carry all five student fields or the getInt/getString calls throw
						// JSONException.
						if (nextItem.getString("scope").equals("CLASS")) {
							DEClass nextClass = new DEClass();
							nextClass.setName(nextItem.getString("name"));
							nextClass.setClassId(nextItem.getInt("idClass"));
							items.add(nextClass);
						} else {
							DEStudent nextStudent = new DEStudent();
							nextStudent.setIdReference(nextItem.getInt("idReference"));
							nextStudent.setName(nextItem.getString("name"));
							nextStudent.setGender(nextItem.getString("studentGender"));
							nextStudent.setThumbnailURL(nextItem.getString("thumbnailUrl"));
							nextStudent.getImage().setIdMedia(nextItem.getInt("idStudentMedia"));
							items.add(nextStudent);
						}
					}
					
					itemsAdapter.notifyDataSetChanged();
					isLoading = false;
				}
				
				@Override
				public void fillServiceParameters() throws JSONException {
					serviceAddress="https://backend.example/services/healthProtocol/healthProtocolService.php";
					serviceClassName="healthProtocolService";
					serviceMethodName="getStudentControlMaintainList";
					
					serviceParameters.put("searchTerm", filterText);
					serviceParameters.put("pageSize", getPageSize());
					// The offset counts rows, not pages: with a page size of 20, page 2 asks for
					// rows starting at 40.
					serviceParameters.put("pageOffset", getPageSize() * pageNumber);
				}
			}.doExecute();
		}
	}

	@Override
	public ArrayList<iDEFilterItem> getItems() {
		return items;
	}

}
