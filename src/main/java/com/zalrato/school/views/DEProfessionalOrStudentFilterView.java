/*
 * Loads a paged, searchable list of mixed professional and student entries from a remote service
 * into the list that backs the inherited adapter. callLoadService builds one anonymous service
 * caller per request. Its fillServiceParameters sends the search text, page size and offset, and
 * its onResponseOk turns each JSON entry into a professional or student model and appends it. A
 * generation counter, shared between the view and its callbacks, makes any response belonging to
 * an older first-page load be ignored. Page 0 must be requested before later pages, since only a
 * page-0 request clears the list.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This View shows professionals and students.
 */
public class DEProfessionalOrStudentFilterView extends DEFilterView {

	/**
	 * Backing list returned by getItems; a page-0 request clears it, and each accepted response
	 * appends to it, so pages pile up in arrival order.
	 */
	ArrayList<iDEFilterItem> items = new ArrayList<iDEFilterItem>();
	/**
	 * Incremented on every page-0 request; each callback compares it with the value captured when
	 * its own request was made.
	 */
	int loadGeneration = 0;
	
	public DEProfessionalOrStudentFilterView(Context context) {
		super(context);
	}

	public DEProfessionalOrStudentFilterView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public DEProfessionalOrStudentFilterView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	void callLoadService(final String searchText, final int pageIndex) {
		// Reset list when loading the first page
		if (pageIndex == 0) {
			// Bumping the generation before clearing makes any in-flight response from the
			// previous search skip its append, so old rows never land in the new list.
			loadGeneration++;
			items.clear();
		}
		// Captured as a final copy for the callback, e.g. a search starts at generation 3, the
		// user types again making it 4, and the late response for 3 returns without touching
		// items.
		final int generation = loadGeneration;
		
		DEServiceGenericSchool service = new DEServiceGenericSchool((Activity)getContext()) {
			
			@Override
			public void onResponseOk(JSONObject dataObject) throws JSONException {
				if (generation != loadGeneration)
					return;
				JSONArray jsonArray = dataObject.getJSONObject("data").getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);

					// Any scope other than "PROFESSIONAL" becomes a student; getString and getInt
					// throw JSONException when a key is missing.
					if (item.getString("scope").equals("PROFESSIONAL")) {

						DEProfessional professional = new DEProfessional();
						professional.setName(item.getString("name"));
						professional.setIdReference(item.getInt("idReference"));
						professional.setGender(item.getString("gender"));
						professional.setThumbnailURL(item.getString("thumbnailUrl"));
						professional.getImage().setIdMedia(item.getInt("idMediaContent"));

						items.add(professional);

					} else {

						DEStudent student = new DEStudent();
						student.setIdReference(item.getInt("idReference"));
						student.setName(item.getString("name"));
						student.setGender(item.getString("gender"));
						student.setThumbnailURL(item.getString("thumbnailUrl"));
						student.getImage().setIdMedia(item.getInt("idMediaContent"));

						items.add(student);
					}
				}

				// Notifies once after the whole page is appended rather than once per item.
				itemsAdapter.notifyDataSetChanged();
			}

			@Override
			public void onResponseError(DEServiceError serviceError) {
				super.onResponseError(serviceError);
			}
			
			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress = "https://school-services.example/services/healthProtocol/healthProtocolService.php";
				serviceClassName = "healthProtocolService";
				serviceMethodName = "getStudentsAndProfessionals";
				serviceParameters.put("searchTerm", searchText);
				serviceParameters.put("pageSize", getPageSize());
        // The offset counts items, not pages: page 2 with a page size of 20 asks for offset 40.
        serviceParameters.put("pageOffset", pageIndex * getPageSize());
			}
		};
		
		service.doExecute();
	}

	@Override
	int getPageSize() {
		// Fixed page size, used both as the request size and in the offset calculation.
		return 20;
	}

	/**
	 * Left empty because results are delivered through onResponseOk.
	 */
	@Override
	public void onServiceFinish(DEServiceCaller service) {
	}
	
	@Override
	public ArrayList<iDEFilterItem> getItems() {
		return items;
	}
}
