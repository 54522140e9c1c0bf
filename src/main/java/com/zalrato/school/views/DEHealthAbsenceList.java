/*
 * Shows a paged, searchable list of absences fetched from the health protocol service, and opens
 * the detail screen for a tapped row or for a new entry. loadListData asks for 40 rows from a
 * given offset, builds them off the UI thread and appends them to absences on it, then the adapter
 * redraws. loadGeneration and pendingOffset are shared by the search listener, the scroll handler
 * and the response callbacks. A new search or cancel bumps the generation and clears the list, so
 * replies to earlier requests are dropped, and pendingOffset stops the same page being requested
 * twice.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEAbsence;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthAbsenceList extends Activity implements DEServiceFragment.ServiceCallback {

	/**
	 * Reason list from the latest successful reply, null until one arrives; while null, detail
	 * screens start without the reasonsJson extra.
	 */
	JSONArray jsonReasons;
	DESearchButton searchButton;
	ArrayList<DEAbsence> absences = new ArrayList<DEAbsence>();
	String searchTerm = "";
	/**
	 * Bumped each time the list is reset. Each request captures the value when it starts, and its
	 * reply is applied only if the value still matches.
	 */
	int loadGeneration = 0;
	/**
	 * Offset of the request in flight for the current generation, or -1 when none. Example: with
	 * 40 rows shown, a scroll sets it to 40, so a second trigger before the reply sees 40 ==
	 * absences.size() and returns.
	 */
	int pendingOffset = -1;

	/**
	 * Reads absences directly, so any change to that list must be followed by notifyDataSetChanged
	 * on the UI thread.
	 */
	BaseAdapter listAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return absences.size();
		}

		@Override
		public Object getItem(int position) {
			return absences.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A row is inflated only when no recycled view is given; every field is rewritten
			// below, so a reused row shows no stale data.
			if (v == null) {

				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.row_absence, parent, false);

			}

			DEAbsence absence = absences.get(position);
			DETextView textView = (DETextView) v.findViewById(R.id.personName);
			textView.setText(absence.getPerson().getName());

			ImageView iv = (ImageView) v.findViewById(R.id.personImage);
			absence.getPerson().putInImageView(iv, DEHealthAbsenceList.this);

			textView = (DETextView) v.findViewById(R.id.start_date);
			textView.setText(absence.getStartDate().getDateFormat() + " " + absence.getStartTime().toString());

			String s = absence.getEndDate().getDateFormat() + " " + absence.getEndTime().toString();
			textView = (DETextView) v.findViewById(R.id.end_date);
			textView.setText(s);

			return v;

		}
	};

	/**
	 * Starts an asynchronous page request. Rows are appended, not replaced, so a new search must
	 * empty absences and bump loadGeneration before calling this.
	 */
	void loadListData(final String searchTerm, final int offset) {

		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setVisibility(View.VISIBLE);
		// Captured so both callbacks can tell whether the list was reset while the request ran.
		final int generation = loadGeneration;
		pendingOffset = offset;

		new DEServiceGenericSchool(this) {

			@Override
			public void onResponseError(DEServiceError error) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A stale error must not clear the marker of a newer request, but the
						// spinner is hidden either way.
						if (generation == loadGeneration)
							pendingOffset = -1;
						progress.setVisibility(View.GONE);
					}
				});
				super.onResponseError(error);
			}

			@Override
			public void onResponseOk(JSONObject serverResult) throws JSONException {

				JSONObject ret = serverResult.getJSONObject("data");

				// Overwritten by every successful reply, including ones later dropped as stale.
				jsonReasons = ret.getJSONArray("reasons");

				JSONArray jsonAbsences = ret.getJSONArray("absences");
				final ArrayList<DEAbsence> page = new ArrayList<DEAbsence>();

				for (int i = 0; i < jsonAbsences.length(); i++) {

					JSONObject jsonAbsence = jsonAbsences.getJSONObject(i);
					DEAbsence absence = new DEAbsence();
					absence.load(jsonAbsence);
					// Rows are only appended, on the UI thread through runOnUiThread, and the
					// adapter is told of them there.
					page.add(absence);
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Drops the page when a search or cancel has reset the list since this
						// request started, so old rows never mix with new results.
						if (generation != loadGeneration)
							return;
						pendingOffset = -1;
						absences.addAll(page);
						progress.setVisibility(View.GONE);
						listAdapter.notifyDataSetChanged();
					}
				});

			};

			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress = "https://health-services.example/services/healthProtocol/healthProtocolService.php";
				serviceClassName = "healthProtocolService";
				serviceMethodName = "getAbsences";
				// The next offset is the count of rows already held, so pages follow on from each
				// other in steps of 40.
				serviceParameters.put("pageSize", 40);
				serviceParameters.put("pageOffset", offset);
				// Sent only when non-empty, so a cleared search asks for the unfiltered list.
				if ((searchTerm != null) && !searchTerm.isEmpty())
					serviceParameters.put("searchTerm", searchTerm);

			}

		}.doExecute();
	};

	@Override
	protected void onResume() {
		// Resets the search button each time the screen returns to the front; onCreate itself
		// makes no load request.
		searchButton.cancelSearch();
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.view_health_abence_list);

		ListView listView = (ListView) findViewById(R.id.absenceList);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detailIntent = new Intent(DEHealthAbsenceList.this, DEHealthAbsenceDetailView.class);
				// Reasons are passed only once loaded; the tapped absence travels as its source
				// JSON.
				if (jsonReasons != null)
					detailIntent.putExtra("reasonsJson", jsonReasons.toString());
				detailIntent.putExtra("absenceJson", absences.get(position).getSource().toString());
				startActivity(detailIntent);
			}
		});

		listView.setOnScrollListener(new DEProgressiveLoadScrollHandler() {

			@Override
			protected void onReachTop() {
				// Skips a second request for an offset that is already in flight.
				if (pendingOffset == absences.size())
					return;
				// Loads the next page, starting right after the rows already held.
				loadListData(searchTerm, absences.size());

			}

			@Override
			protected void onReachBottom() {

			}

		});

		searchButton = (DESearchButton) findViewById(R.id.searchButton);
		searchButton.setSearchListener(new DESearchButton.SearchListener() {

			@Override
			public void onActivateSearch() {

			}

			@Override
			public void onDeactivateSearch() {

			}

			@Override
			public void onCancelSearch() {
				// Clearing the term, bumping the generation and emptying the list before loading
				// make the reload start at offset 0 and ignore replies to earlier queries.
				searchTerm = "";
				loadGeneration++;
				absences.clear();
				loadListData(searchTerm, 0);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onSearch(String searchText) {
				// Same reset as cancel, but the new term stays in the field, so later pages from
				// onReachTop are filtered by it too.
				searchTerm = searchText;
				loadGeneration++;
				absences.clear();
				loadListData(searchTerm, 0);
				listAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_absence_list, menu);
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case android.R.id.home:
					// Leaving by the home button reports RESULT_CANCELED to the caller.
					this.setResult(RESULT_CANCELED);
					this.finish();
					break;
				case R.id.menu_new:
					// Starts the detail screen with no absenceJson extra, passing only the reasons
					// when they are loaded.
					Intent detailIntent = new Intent(DEHealthAbsenceList.this, DEHealthAbsenceDetailView.class);
					if (jsonReasons != null)
						detailIntent.putExtra("reasonsJson", jsonReasons.toString());
					startActivity(detailIntent);
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		// Always reports the item as handled, even when an error was caught.
		return true;
	}

	@Override
	public void onServiceStart(DEServiceCaller caller) {

	}

	@Override
	public void onServiceFinish(DEServiceCaller caller) {
		// Redraws the list whenever a service call reports it has finished.
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceCancel(DEServiceCaller caller) {

	}

}
