/*
 * Requests one page of classes from the master-data service and keeps the parsed result for the
 * caller. The constructor stores the search and paging options. getInputServiceParameter turns
 * them into a request that carries the stored credentials plus a nested data object.
 * onServiceFinished replaces the held list with the classes in the reply, which getClasses then
 * returns.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEClassListLoader  extends DEServiceCaller 
{
	/**
	 * Filled only by a successful reply; it starts empty, so getClasses returns an empty list
	 * before any reply arrives.
	 */
	private ArrayList<DEClass> classes = new ArrayList<DEClass>();
	private ArrayList<Integer> ignoreIds;
	private String searchTerm;
	private int pageIndex;
	private int pageSize;
	
	public DEClassListLoader(DEServiceFragment.ServiceCallback serviceCallback, Activity activity, final String searchTerm, final int pageSize, final int pageIndex, final ArrayList<Integer> ignoreIds) 
	{
		super(activity, "masterDataService", "getClasses");
		this.callback = serviceCallback;
		this.searchTerm = searchTerm;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.ignoreIds = ignoreIds;
	}

	@Override
	protected String getServiceAddress() 
	{
		return "https://app-backend.example/services/timeline/masterDataService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception
	{
		JSONObject input = new JSONObject();
		input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
		input.put("password", DEUserPreferences.getPassword(activity));
		
		JSONObject data = new JSONObject();
		
		// Null and empty search terms are both left out of the request rather than sent as blank.
		if (searchTerm != null && !searchTerm.isEmpty())
		{
			data.put("searchTerm", this.searchTerm);
		}
		
		data.put("pageSize", this.pageSize);
		
		// Page index 0 is not sent, so the first page is requested by leaving the index out;
		// negative values are dropped the same way.
		if (this.pageIndex > 0) 
		{
			data.put("pageIndex", this.pageIndex);
		}
		
		// The ignore list is sent only when it holds at least one id; for example, ids 4 and 9
		// become the array [4, 9].
		if ((this.ignoreIds != null) && (this.ignoreIds.size() > 0))
		{
			final JSONArray ignoresIdsArray = new JSONArray();
			
			for (Integer id : this.ignoreIds)
			{
				ignoresIdsArray.put(id.intValue());
			}
			
			data.put("ignoreIds", ignoresIdsArray);
		}
		
		input.put("data", data);
		
		return input;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject responseJSON) throws Exception 
	{
		if (response.isResponseOk())
		{
			// The list is cleared only on success. A failed reply leaves the previous page in
			// place, and a successful one replaces it rather than appending.
			this.classes.clear();
			
			final JSONObject jResponse = responseJSON.getJSONObject("data");
			
			final JSONArray jClasses = jResponse.getJSONArray("classes");
			
			final int total = jClasses.length();
			
			for (int i = 0; i < total; i++)
			{
				final DEClass clas = new DEClass();
				clas.loadListData(jClasses.getJSONObject(i));
				
				this.classes.add(clas);
			}
		}
	}

	public ArrayList<DEClass> getClasses()
	{
		return this.classes;
	}
}
