/*
 * Loads one page of gates from the master-data service, optionally filtered by a search term and
 * by ids to exclude, and replaces its gate list with the result. The caller's callback is stored
 * on the inherited field. getGates returns an empty list until a successful response arrives.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEGate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEGatesListLoader extends DEServiceCaller {
	private String searchTerm;
	private ArrayList<DEGate> gates = new ArrayList<DEGate>();
	/**
	 * Gate ids the request asks to leave out. A null or empty list sends no ignoreIds key.
	 */
	private ArrayList<Integer> ignoreIds;
	private int pageSize;
	private int pageIndex;

	public DEGatesListLoader(DEServiceFragment.ServiceCallback serviceCallback, Activity activity, String searchTerm, 
			int pageSize, int pageIndex, ArrayList<Integer> ignoreIds) {
		super(activity, "masterDataService", "getGates");
		this.callback = serviceCallback;
		this.searchTerm = searchTerm;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.ignoreIds = ignoreIds;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode",DEUserPreferences.getRegisterCode(super.activity));
		parameters.put("password", DEUserPreferences.getPassword(super.activity));
		JSONObject data = new JSONObject();
		if ((searchTerm != null) && (!searchTerm.isEmpty()))
			data.put("searchTerm", searchTerm);
		data.put("pageSize", pageSize);
		// A pageIndex of zero or less is omitted from the request, while pageSize is always sent.
		if (pageIndex > 0)
			data.put("pageIndex", pageIndex);
		
		if ((ignoreIds != null) && (ignoreIds.size() > 0)) {
			JSONArray jsonIgnoreIds = new JSONArray();
			for (Integer id: ignoreIds)
				jsonIgnoreIds.put(id.intValue());
			data.put("ignoreIds", jsonIgnoreIds);
		}
		
		parameters.put("data", data);
		
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response,
			JSONObject jsonServiceResult) throws Exception {
		if (response.isResponseOk()) {
			// The previous page is dropped only on success, so a failed call keeps the last loaded
			// gates.
			gates.clear();
			JSONArray jsonGates = jsonServiceResult.getJSONObject("data").
				getJSONArray("gates");
			int  length = jsonGates.length();
			for (int i = 0; i < length; i++) {
				DEGate gate = new DEGate();
				// Each entry is parsed with loadListData and kept in server order.
				gate.loadListData(jsonGates.getJSONObject(i));
				gates.add(gate);
			}
		}
	}

	@Override
	protected String getServiceAddress() {
		return "https://school-services.example/services/timeline/masterDataService.php";
	}

	public ArrayList<DEGate> getGates() {
		return gates;
	}
}
