/*
 * Runs a questionnaire screen that loads health protocol items from the health protocol service,
 * shows them in one list through DEProtocolQuestionsAdapter, and sends the answered measurements
 * back to the same service. loadProtocol clears the list, calls the service method named by the
 * subclass's getLoadMethod, and hands the reply to loadProtocolData, which fills adapter.items
 * with professionals, their measurements and link rows. The accept menu item runs saveProtocol,
 * which validates, blocks double submission with isSaving and posts the measurements through
 * callSaveService. When a reply allows reporting for others but yields an empty list, a paged,
 * searchable dialog of professionals lets the user pick whose protocol to load.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEProtocolQuestionsAdapter;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DEProtocolBatch;
import com.zalrato.school.models.DEProtocolLink;
import com.zalrato.school.models.DEProtocolMeasurement;
import com.zalrato.school.models.DEProtocolQuestion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DEHealthProtocolQuestionnaire extends Activity implements
		DEServiceFragment.ServiceCallback {
	/**
	 * Set by saveProtocol just before the save call and cleared in both the success and error
	 * callbacks, so repeated taps on accept do nothing while a save is in flight.
	 */
	public boolean isSaving = false;
	/**
	 * Created anew each time the professional picker opens; its professionals list backs
	 * professionalsAdapter, and the list's size serves as the page offset for the next request.
	 */
	ProfessionalsLoader professionalsLoader;
	/**
	 * Shows the loader's professionals in the picker dialog, reusing convertView when the list
	 * recycles a row.
	 */
	BaseAdapter professionalsAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return professionalsLoader.professionals.size();
		}

		@Override
		public Object getItem(int position) {
			return professionalsLoader.professionals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_professional_select, null);
			}
			// The row layout carries a selection control that this single-tap picker hides,
			// leaving only image and name visible.
			convertView.findViewById(R.id.professional_select).setVisibility(View.GONE);
			ImageView image = ((ImageView)convertView.findViewById(R.id.professional_image));
			DEProfessional professional = (DEProfessional) getItem(position);
			professional.putInImageView(image, true);
			DETextView name = (DETextView) convertView.findViewById(R.id.professional_name);
			name.setText(professional.getName());
			return convertView;
		}
	};
	/**
	 * Reset to false at the start of every load and set from the reply;
	 * showSelectProfessionalDialog does nothing unless it is true.
	 */
	boolean canReportOthers = false;
	/**
	 * Read from the force.checkin intent extra; when true the up button is not shown and back only
	 * shows a toast, so the user must finish the check-in.
	 */
	boolean forceCheckin = false;

	public boolean isCanReportOthers() {
		return canReportOthers;
	}

	/**
	 * Holds a mixed list of professionals, classes, batches, measurements and link rows; only the
	 * DEProtocolMeasurement entries are validated and saved.
	 */
	DEProtocolQuestionsAdapter adapter = new DEProtocolQuestionsAdapter();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_health_checkin);

		// Subclasses can return false from shouldLoadOnCreate to defer the first load; passing 0
		// means no forProfessionalId parameter is sent.
		if (shouldLoadOnCreate()) {
			loadProtocol(0);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			forceCheckin = extras.getBoolean("force.checkin");
		}

		if (!forceCheckin) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		((ListView) findViewById(R.id.questionsList)).setAdapter(adapter);

	}

	
	@Override
	public void onBackPressed() {
		if (forceCheckin) {
			Toast.makeText(this, R.string.confirm_mandatory_checkin, Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu_health_checkin, menu);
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
				// Up leaves with RESULT_CANCELED and discards any unsaved answers.
				case android.R.id.home:
					setResult(RESULT_CANCELED);
					finish();
					break;
				case R.id.menu_accept:
					saveProtocol();
					break;
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		// Returning true marks every item as handled, including ids not matched by the switch.
		return true;
	}
	
	/**
	 * Returns false at the first measurement whose isEmpty is true; other item types never block
	 * saving, and saveProtocol rejects an empty list before this runs.
	 */
	protected boolean validateItems() {
		for (Object o: adapter.items) {
			if (o instanceof DEProtocolMeasurement) {
				DEProtocolMeasurement measurement = (DEProtocolMeasurement) o;
				if (measurement.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	public void showSelectProfessionalDialog() {
		if (canReportOthers) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view = getLayoutInflater().inflate(R.layout.view_timeline_list, null);
			builder.setTitle(getResources().getString(R.string.select_professional));
			builder.setView(view);
			final AlertDialog dialog = builder.create();

			DESearchButton searchButton = (DESearchButton)view.findViewById(R.id.search_timeline_button);
			// A fresh loader has no professionals yet, so its first request asks for page offset
			// 0.
			professionalsLoader = new ProfessionalsLoader(this);
			searchButton.setSearchListener(new DESearchButton.SearchListener() {
				@Override
				public void onActivateSearch() {

				}

				@Override
				public void onDeactivateSearch() {

				}

				@Override
				public void onCancelSearch() {
					// Clearing the list before refilling parameters resets pageOffset to 0, and
					// the empty term drops the searchTerm parameter, so the unfiltered list is
					// fetched again from its start.
					try {
						professionalsLoader.professionals.clear();
						professionalsLoader.searchTerm = "";
						professionalsLoader.fillServiceParameters();
						professionalsLoader.doExecute();
						professionalsAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onSearch(String searchTerm) {
					try {
						// Same restart as cancelling, but with the new term, so results page from
						// offset 0 for that term.
						professionalsLoader.professionals.clear();
						professionalsLoader.searchTerm = searchTerm;
						professionalsLoader.fillServiceParameters();
						professionalsLoader.doExecute();
						professionalsAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			ListView timelineList = (ListView)view.findViewById(R.id.timeline_list);
			timelineList.setAdapter(professionalsAdapter);
			timelineList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
				@Override
				protected void onReachTop() {

				}

				@Override
				protected void onReachBottom() {
					// Keeps the current list and term, so pageOffset equals the number already
					// loaded; after 20 rows the next request asks for offset 20 and the reply is
					// appended.
					try {
						professionalsLoader.fillServiceParameters();
						professionalsLoader.doExecute();
						professionalsAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});

			timelineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Closes the picker and reloads the questionnaire for that professional; the
					// id is sent as forProfessionalId only when it is above 0.
					DEProfessional professional = (DEProfessional)professionalsAdapter.getItem(position);
					dialog.dismiss();
					loadProtocol(professional.getId());
				}
			});

			dialog.show();

			// The first page is requested after the dialog is shown; rows appear when onResponseOk
			// notifies professionalsAdapter.
			professionalsLoader.doExecute();
		}
	}

	/**
	 * Clears the list and canReportOthers before the request, so a failed load leaves an empty
	 * list and the picker stays unavailable.
	 */
	protected void loadProtocol(final int forProfessionalId) {
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setVisibility(View.VISIBLE);
		adapter.items.clear();
		adapter.notifyDataSetChanged();
		canReportOthers = false;
        DEServiceGenericSchool serviceCaller = new DEServiceGenericSchool(this) {
			@Override
			public void onResponseError(DEServiceError error) {
				super.onResponseError(error);
				progress.setVisibility(View.GONE);
			}

			@Override
			public void onResponseOk(JSONObject jsonResult) throws JSONException {
				// The progress bar is hidden on both outcomes so it never stays visible once the
				// call ends.
				progress.setVisibility(View.GONE);
				DEHealthProtocolQuestionnaire.this.loadProtocolData(jsonResult);
			}

			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress = "https://health-service.example/services/healthProtocol/healthProtocolService.php";
				serviceClassName = "healthProtocolService";
				// The service method comes from the subclass, which lets one screen load different
				// protocols.
				serviceMethodName = getLoadMethod();
				if (forProfessionalId > 0) {
					serviceParameters.put("forProfessionalId", forProfessionalId);
				}
				// Subclasses append their own parameters after forProfessionalId through this
				// hook.
				DEHealthProtocolQuestionnaire.this.fillServiceParameters(serviceParameters);
			}
        };
		serviceCaller.doExecute();
	}

	/**
	 * Expects data.canReportOthers and data.items; getBoolean and getJSONArray throw JSONException
	 * when either is missing. Each professional is added, then one measurement row per question
	 * unless the professional is on health absence, then a link row once an external link has been
	 * seen.
	 */
	protected void loadProtocolData(final JSONObject jsonResult) throws JSONException {
		JSONObject data = jsonResult.getJSONObject("data");
		canReportOthers = data.getBoolean("canReportOthers");
		JSONArray array = data.getJSONArray("items");
		String externalLink = "";
		boolean isAbsent = false;
		for (int professionalIndex = 0; professionalIndex < array.length(); professionalIndex++) {
			JSONObject jsonProfessional = array.getJSONObject(professionalIndex);
			DEProfessional professional = new DEProfessional();
			professional.load(jsonProfessional);
			if (jsonProfessional.has("externalLink")) {
				externalLink = jsonProfessional.getString("externalLink");
			}

			adapter.items.add(professional);
			// Absent professionals get no measurement rows, and their questions array is not read.
			if (!professional.isHealthAbsence()) {
				JSONArray jsonQuestions = jsonProfessional.getJSONArray("questions");
				for (int questionIndex = 0; questionIndex < jsonQuestions.length(); questionIndex++) {
					JSONObject question = jsonQuestions.getJSONObject(questionIndex);
					DEProtocolQuestion protocolQuestion = new DEProtocolQuestion();
					protocolQuestion.load(question);
					DEProtocolMeasurement measurement = new DEProtocolMeasurement(professional,
							protocolQuestion);
					// idMeasurement and value come from the stored record, so earlier answers
					// appear pre-filled.
					measurement.setIdMeasurement(question.getInt("idMeasurement"));
					measurement.setValue(question.getString("value"));
					adapter.items.add(measurement);
				}
			} else {
				isAbsent = true;
			}
			if (!externalLink.isEmpty()) {
				DEProtocolLink link = new DEProtocolLink();
				link.url = externalLink;
				adapter.items.add(link);
			}
		}
		adapter.notifyDataSetChanged();

		// A user allowed to report for others who gets an empty list is sent straight to the
		// professional picker.
		if (canReportOthers && adapter.items.size() == 0) {
			showSelectProfessionalDialog();
		}
		// The absence notice is shown once per load, however many professionals are absent.
		if (isAbsent) {
			showHealthAbsentMessage();
		}
	}

	/**
	 * The OK button only closes the dialog; with setCancelable(false) the back key does not
	 * dismiss it.
	 */
	private void showHealthAbsentMessage() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getApplicationContext().getString(R.string.app_name));
		dialog.setMessage(getString(R.string.msg_professional_health_absent));
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
	}

	/**
	 * Used when the save reply carries a message; the activity finishes only after the user taps
	 * OK.
	 */
	private void showSaveAlertAndFinish(String message) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getApplicationContext().getString(R.string.app_name));
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Toast.makeText(DEHealthProtocolQuestionnaire.this,
								R.string.health_protocol_saved, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
	}


	private void callSaveService() {
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
		DEServiceGenericSchool serviceCaller = new DEServiceGenericSchool(this) {
			@Override
			public void onResponseError(DEServiceError error) {
				super.onResponseError(error);
				progress.setVisibility(View.GONE);
				DEHealthProtocolQuestionnaire.this.isSaving = false;
			}

			@Override
			public void onResponseOk(final JSONObject jsonResult) throws JSONException {
				// isSaving is cleared on the callback thread, and the UI work is then posted to
				// the UI thread with runOnUiThread.
				DEHealthProtocolQuestionnaire.this.isSaving = false;
				DEHealthProtocolQuestionnaire.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						try {
							JSONObject data = null;
							if(jsonResult.has("data")) {
								data = jsonResult.getJSONObject("data");
							}
							// A non-empty server message takes the dialog path that finishes the
							// activity; otherwise a toast is shown and the screen stays open.
							if (data!= null && data.has("message") && !data.getString("message").isEmpty()) {
								showSaveAlertAndFinish(data.getString("message"));
							} else {
								Toast.makeText(DEHealthProtocolQuestionnaire.this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
							}
							JSONArray measurements = null;
							if(data != null && data.has("measurements")) {
								measurements = data.getJSONArray("measurements");
							}
							// Matches each local measurement against every saved entry by question
							// id, reference id and value, then copies in the server's batch name
							// and idMeasurement; n measurements and m saved entries mean n times m
							// comparisons.
							if (measurements != null) {
								for (Object o : DEHealthProtocolQuestionnaire.this.adapter.items) {
									if (o instanceof DEProtocolMeasurement) {
										DEProtocolMeasurement measurement = (DEProtocolMeasurement) o;
										for (int i = 0; i < measurements.length(); i++) {
											JSONObject savedMeasurement = measurements.getJSONObject(i);
											if (measurement.getQuestion().getIdQuestion() == savedMeasurement.getInt("idQuestion") &&
													measurement.getStudent().getIdReference() == savedMeasurement.getInt("idReference") &&
													measurement.getValue().equals(savedMeasurement.getString("value"))) {
												DEProtocolBatch protocolBatch = new DEProtocolBatch();
												protocolBatch.setName(savedMeasurement.getString("batch"));
												measurement.setBatch(protocolBatch);
												measurement.setIdMeasurement(savedMeasurement.getInt("idMeasurement"));
											}

										}
									}
								}
							}
							// Runs after the merge, so a subclass overriding onSaveComplete sees
							// the updated ids and batches.
							DEHealthProtocolQuestionnaire.this.onSaveComplete();
						} catch (JSONException e) {
							Toast.makeText(DEHealthProtocolQuestionnaire.this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
							DEHealthProtocolQuestionnaire.this.finish();
						}
					}
				});
			}

			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress = "https://health-service.example/services/healthProtocol/healthProtocolService.php";
				serviceClassName = "healthProtocolService";
				serviceMethodName = "saveMeasurements";

				// Filled with each measurement's save output in list order and sent as the data
				// parameter.
				JSONArray array = new JSONArray();

				for (Object o : DEHealthProtocolQuestionnaire.this.adapter.items) {
					if (o instanceof DEProtocolMeasurement) {
						DEProtocolMeasurement measurement = (DEProtocolMeasurement) o;
						JSONObject jsonMeasurement = new JSONObject();
						measurement.save(jsonMeasurement);
						// Measurements whose reference id is Integer.MAX_VALUE are not sent
						if (measurement.getStudent() != null) {
							if (measurement.getStudent().getIdReference() == Integer.MAX_VALUE) {
								continue;
							}
						}
						array.put(jsonMeasurement);
					}
				}

				serviceParameters.put("data", array);
			}
		};
		serviceCaller.doExecute();
	}

	/**
	 * A save in flight ignores the tap, an empty list shows the no-selection toast, and failed
	 * validation turns on adapter.isValidating for 3000 ms; further taps in that window show no
	 * second toast.
	 */
	protected void saveProtocol() {
		if (!isSaving) {
			if (!adapter.items.isEmpty()) {
				if (validateItems()) {
					isSaving = true;
					callSaveService();
				} else if (!adapter.isValidating) {
					adapter.isValidating = true;
					Toast.makeText(this, R.string.error_empty_checkin_items, Toast.LENGTH_SHORT)
							.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							adapter.isValidating = false;
						}
					}, 3000);
					// Redraws the list right away so the rows reflect isValidating being on.
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.msg_err_health_no_selected, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Hook for subclasses, run on the UI thread after a successful save reply has been merged into
	 * the list.
	 */
	protected void onSaveComplete() {

	}

	@Override
	public void onServiceStart(DEServiceCaller service) {

	}

	@Override
	public void onServiceFinish(DEServiceCaller service) {
		// Redraws the question list whenever any service call reports that it finished.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceCancel(DEServiceCaller service) {

	}

	/**
	 * Hook for subclasses to add load request parameters; the base adds none.
	 */
	protected void fillServiceParameters(JSONObject serviceParameters) throws JSONException {
	}

	/**
	 * Names the service method that loadProtocol calls.
	 */
	protected abstract String getLoadMethod();
	protected boolean shouldLoadOnCreate() {
		return true;
	}

	/**
	 * Pages through professionals available for check-in; results are appended to professionals,
	 * and the list size doubles as pageOffset, so callers clear the list to start over.
	 */
	class ProfessionalsLoader extends DEServiceGenericSchool {
		public ArrayList<DEProfessional> professionals;
		public String searchTerm = "";

		public ProfessionalsLoader(Activity activity) {
			super(activity);
		}

		@Override
		public void onResponseError(DEServiceError error) {
			super.onResponseError(error);
		}

		@Override
		public void onResponseOk(JSONObject jsonResult) throws JSONException {
			JSONArray array = jsonResult.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				DEProfessional item = new DEProfessional();
				item.load(json);
				professionals.add(item);
			}
			DEHealthProtocolQuestionnaire.this.professionalsAdapter.notifyDataSetChanged();
		}

		@Override
		public void fillServiceParameters() throws JSONException {
			// The list is created lazily here, so professionals stays null until the first
			// fillServiceParameters call.
			if (professionals == null) {
				professionals = new ArrayList<>();
			}
			serviceAddress = "https://health-service.example/services/healthProtocol/healthProtocolService.php";
			serviceClassName = "healthProtocolService";
			serviceMethodName = "getProfessionalsForCheckin";
			// A null or empty term sends no searchTerm parameter and so requests the unfiltered
			// list.
			if(searchTerm != null && !searchTerm.isEmpty()) {
				serviceParameters.put("searchTerm", searchTerm);
			}
			serviceParameters.put("pageOffset", professionals.size());
		}
	}
}
