/*
 * Provides the screen for browsing, editing, creating and removing students of a school, with a
 * student list in a sliding left pane and a detail form on the right. Lists load page by page
 * through loader services. Every service reports back through onServiceStart, onServiceFinish and
 * onServiceCancel, which dispatch on the caller's type. Saving copies the form into the selected
 * DEStudent, uploads any pending picker images one at a time, and only then runs
 * DEStudentRecorder. When unsaved edits would be lost, the requested action is parked in
 * nextAction and replayed by executeNextAction once the save finishes or the edits are discarded.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrato.common.adapters.DEPickersAdapter;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEResponsiblesListAdapter;
import com.zalrato.school.adapters.DESearchAndLoadAdapter;
import com.zalrato.school.adapters.DEStudentsLeftListAdapter;
import com.zalrato.school.controlers.DEResponsiblesLoader;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.controlers.DEStudentRecorder;
import com.zalrato.school.controlers.DEStudentRemover;
import com.zalrato.school.controlers.DEStudentsLoader;
import com.zalrato.school.models.DECustomField;
import com.zalrato.school.models.DECustomFieldGroup;
import com.zalrato.school.models.DEKinship;
import com.zalrato.school.models.DEResponsible;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEStudentsView extends DEImagePickActivity implements DEServiceFragment.ServiceCallback,DESearchAndLoadAdapter.DESearchHolder {

	/**
	 * Actions that may be deferred until a pending save ends. executeNextAction acts on each value
	 * except ACTION_NONE, which means nothing is waiting.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_CREATE = 1;
	private static final int ACTION_REMOVE = 2;
	private static final int ACTION_SELECT = 3;
	private static final int ACTION_QUIT = 4;

	/**
	 * Holds the loaded students and responsibles. It is replaced by the loader's school whenever a
	 * DEStudentsLoader finishes, so the adapters are rebound to it at that point.
	 */
	private DESchool school = new DESchool();

	private ListView studentsList = null;

	private DEStudentsLeftListAdapter studentsAdapter = new DEStudentsLeftListAdapter();

	private ImageView studentImage;
	private EditText studentName;
	private EditText studentGender;
	private EditText studentBirth;
	private EditText studentHealthPlanName;
	private EditText studentHealthPlanNumber;
	private EditText studentComments;
	private EditText studentExternalReference;
	private DEStudentClassPick studentClasses;
	private DEPickersAdapter pickersAdapter;
	private ListView studentPickers;
	private Button studentPickerAdd;
	private DEListInputDataComponent studentAlergies;
	private DEResponsibleKinshipPick studentResponsibles;
	private DECustomPane slidingPane = null;
	private ProgressDialog progressDialog;
	/**
	 * Panels toggled by showPannel. Index 0 is the student data form and index 1 the responsible
	 * chooser, in the order doInitControls adds them.
	 */
	private ArrayList<View> pannels;
	private ListView responsiblesList;
	private DEResponsiblesListAdapter responsiblesAdapter;

	/**
	 * Pending action and target list index. They are set before a confirm-save dialog and consumed
	 * by executeNextAction, which then resets nextAction to ACTION_NONE.
	 */
	private int nextAction;
	private int nextIndex;
	/**
	 * Kinship whose responsible is being chosen in panel 1. It is set by
	 * selectResponsibleForKinship and read by selectResponsible and onBackPressed.
	 */
	private DEKinship responsibleKinship = null;
	
	/**
	 * Image shown in the form. It differs from the student's own image only after a new pick,
	 * which is how isDataChanged and screenToStudent detect a replaced photo.
	 */
	private DEImage currentImage = null;

	/**
	 * Only adapters and plain state are created here; views are looked up later in doInitControls,
	 * once the layout is set.
	 */
	public DEStudentsView() {
		super();
		pickersAdapter = new DEPickersAdapter();
		responsiblesAdapter = new DEResponsiblesListAdapter(R.layout.row_responsible_black);
		pannels = new ArrayList<View>();

		nextAction = ACTION_NONE;
		responsiblesList = null;
		this.slidingPane = null;
	}
	
	@Override
	protected void onPickedImage(DEImage anImage)
	{
		// The pick only updates the preview; the student receives the image when screenToStudent
		// copies the form.
		currentImage = anImage;
		this.studentImage.setImageBitmap(anImage.getBitmapImage());
	}
	
	@Override
	protected void onPickedVideo(DEVideo anVideo)
	{
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout must be set before doInitControls looks up views by id.
		setContentView(R.layout.view_students);
		DEFileManager.setContext(this);
		doInitControls();
		// After a configuration change, the student list and selection are rebuilt from the JSON
		// written by onSaveInstanceState instead of being fetched again. A parse failure is
		// reported and shown as an unexpected error.
		if (savedInstanceState != null) {
			String jsonStudents = savedInstanceState.getString("jsonStudents");
			JSONObject objStudents;
			try {
				objStudents = new JSONObject(jsonStudents);
				school.loadStudents(objStudents);
				studentsAdapter.setSchool(school);
				int selStudent = savedInstanceState.getInt("selectedStudent");
				studentsAdapter.setSelectedIndex(selStudent);
				putOnScreen();
			} catch (JSONException e) {
				new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}

		} else {
			// On a fresh start the empty school is bound first, so the adapter can show its
			// loading state while the first page is fetched.
			this.studentsAdapter.setSchool(school);
			loadNextStudents();
		}
		super.onCreate(savedInstanceState);
	}

	private boolean isLandscape() {
		return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * In portrait the action bar shows a pane logo instead of the up arrow, and the home item
	 * toggles the sliding pane. In landscape, home behaves as back (see onOptionsItemSelected).
	 */
	private void doInitControls() {
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		if (!isLandscape()) {
			bar.setLogo(R.drawable.ic_action_pane_toolbar);
			bar.setDisplayUseLogoEnabled(true);
			bar.setDisplayHomeAsUpEnabled(false);
		}
		this.slidingPane = new DECustomPane(this, R.id.students_sliding_panel, R.id.left_panel,R.id.right_panel);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		studentsList = (ListView) findViewById(R.id.students_list);
		studentsList.setAdapter(studentsAdapter);
		studentsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Switching away from an edited student asks first. The target index is kept in
				// nextIndex so the selection can happen after the save or discard.
				if (isDataChanged())
				{
					// Positions are shifted down by one before use as a student index, so position
					// 1 selects index 0.
					nextIndex = position - 1;
					showConfirmSave(ACTION_SELECT);
				} else
				{
					selectStudent(position-1);
				}
				// In portrait the pane covers the form, so it is closed after a pick to reveal the
				// details.
				if (!isLandscape()) {
					if (slidingPane.isOpen()) {
						slidingPane.closePane();
					}
				}
				school.setCurrentSearch("", 3);
			}
		});
		studentsList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			protected void onReachTop() {

			}

			// Reaching the bottom of the list fetches the next page of students.
			protected void onReachBottom() {
				loadNextStudents();
			}
		});

		studentImage = (ImageView) findViewById(R.id.student_image);
		studentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				doPickImage("com.zalrato.school.fundamental");
			}
		});
		studentName = (EditText) findViewById(R.id.student_name);
		studentName.requestFocus();
		studentGender = (EditText) findViewById(R.id.student_gender);
		studentGender.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showGenderSelect();
			}
		});
		studentBirth = (EditText) findViewById(R.id.student_birth);
		studentBirth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickBirth();

			}
		});
		studentHealthPlanName = (EditText) findViewById(R.id.student_health_plan_name);
		studentHealthPlanNumber = (EditText) findViewById(R.id.student_health_plan_nb);
		studentComments = (EditText) findViewById(R.id.student_comments);
		studentExternalReference = (EditText) findViewById(R.id.external_reference);

		studentPickers = (ListView) findViewById(R.id.pickers_list);
		studentPickerAdd = (Button) findViewById(R.id.picker_add);
		studentAlergies = (DEListInputDataComponent) findViewById(R.id.student_alergies);

		studentResponsibles = (DEResponsibleKinshipPick) findViewById(R.id.student_responsibles);
		studentResponsibles.setAddButtonText(R.string.add_responsible);
		
		studentClasses = (DEStudentClassPick) findViewById(R.id.student_classes);
		studentClasses.setAddButtonText(R.string.add_class);
		
		// Setup failures of the allergy list and the pickers list are ignored, leaving those
		// components uninitialised rather than stopping the screen.
		try {
			studentAlergies.hideTitle();
			studentPickers.setAdapter(pickersAdapter);
			studentAlergies.doInitComponent("alergies", "", this.getResources().getString(R.string.add_alergy),
					this.getResources().getString(R.string.alergy), DEListInputDataComponent.ListInputType.TEXT);
		} catch (Exception e) {

		}

		responsiblesList = (ListView) findViewById(R.id.responsibles_list);
		responsiblesList.setAdapter(responsiblesAdapter);
		responsiblesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				selectResponsible(position - 1);
			}
		});
		responsiblesList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			protected void onReachTop() {

			}

			// Same paging as the student list, for responsibles in the selection panel.
			protected void onReachBottom() {
				loadNextResponsibles();
			}
		});

		this.pannels.clear();
		this.pannels.add(findViewById(R.id.student_data_panel));
		this.pannels.add(findViewById(R.id.responsible_select_panel));
		// The form panel is shown first; the responsible chooser appears only through
		// selectResponsibleForKinship.
		showPannel(0);

	}

	/**
	 * Starts an asynchronous fetch that fills this.school; the result arrives in onServiceFinish.
	 * The adapter is flagged as loading straight away, so its loading state shows before the
	 * service starts.
	 */
	private void loadNextStudents() {
		DEStudentsLoader loader = new DEStudentsLoader(this, this.school);
		loader.doExecute();
		studentsAdapter.setLoading(true);
	}

	/**
	 * The current text is parsed into tmpDate so the dialog opens on the date already entered. The
	 * listener writes the picked date back in the locale format.
	 */
	private void pickBirth() {
		final DEDate tmpDate = new DEDate();
		tmpDate.setDateFormatLocale(this, studentBirth.getText().toString());
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				tmpDate.setYear(year);
				tmpDate.setMonth(monthOfYear);
				tmpDate.setDay(dayOfMonth);
				studentBirth.setText(tmpDate.getDateFormatLocale(view.getContext()));
			}
		};
		DatePickerDialog dialog = new DatePickerDialog(this, listener, tmpDate.getYear(), tmpDate.getMonth(),
				tmpDate.getDay());
		dialog.show();
	}

	/**
	 * Item 0 is male and item 1 female. genderFromScreen later maps the displayed text back to M
	 * or F.
	 */
	private void showGenderSelect() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] opts = { getResources().getString(R.string.gender_male), getResources().getString(R.string.gender_female) };
		builder.setTitle(R.string.select_gender).setItems(opts, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				studentGender.setText(which == 0 ? R.string.gender_male : R.string.gender_female);
			}
		});
		builder.show();
	}

	/**
	 * Shows only the panel at idx. An index outside the list, such as Integer.MAX_VALUE, hides
	 * every panel.
	 */
	private void showPannel(int idx) {
		for (int i = 0; i < pannels.size(); i++) {
			View pannel = pannels.get(i);
			pannel.setVisibility(i == idx ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The chosen responsible is attached to the pending kinship only when it is a different
	 * object, so picking the same one again does not set the changed flag. With no pending
	 * kinship, the call just returns to the form.
	 */
	private void selectResponsible(int idx) {
		if (responsibleKinship != null) {
			DEResponsible responsible = responsiblesAdapter.getResponsible(idx);
			if (responsibleKinship.getResponsibleReference() != responsible) {
				responsibleKinship.setResponsibleReference(responsible);
				responsibleKinship.setChanged(true);
			}
			studentResponsibles.refreshViews();
		}
		showPannel(0);
	}

	/**
	 * Fills the form from the selected student. With no selection, all panels are hidden and a
	 * no-students alert is shown.
	 */
	private void putOnScreen() {
		final DEStudent student = currentStudent();
		if (student != null)
		{
			clearErrors();
			showPannel(0);
			currentImage = student.getImage();
			student.putHighResInImageView(studentImage);
			studentName.setText(student.getName());

			// Any gender other than M is shown as female.
			if (student.getGender().equals("M")) {
				studentGender.setText(R.string.gender_male);
			} else {
				studentGender.setText(R.string.gender_female);
			}
			studentBirth.setText(student.getBirth().getDateFormatLocale(this));
			studentHealthPlanName.setText(student.getHealthPlanName());
			studentHealthPlanNumber.setText(student.getHealthPlanNumber());
			studentComments.setText(student.getComments());
			studentExternalReference.setText(student.getExternalReference());

			try {
				studentClasses.setValues(student.getClasses());
				pickersAdapter.setInitialValues(student.getNewPickers(), studentPickers);
				// The listener is set again on each display so that new pickers take the kinship
				// types of the student now shown.
				studentPickerAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DEPicker picker = new DEPicker();
						picker.setKinshipTypes(student.getKinshipTypes());
						pickersAdapter.addPicker(picker);
					}
				});

				studentAlergies.setInitialValues(student.getAlergies());
				studentResponsibles.setValues(student.getKinships());
			} catch (Exception e) {
				new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}

			
			// Custom fields are rebuilt from scratch each time: a header per group, then one row
			// per field whose school access is not hide. A row is editable only when the access is
			// edit.
			LinearLayout llCustomFields = (LinearLayout)findViewById(R.id.customFields);
			llCustomFields.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ArrayList<DECustomFieldGroup> fieldGroups = student.getCustomFieldGroups();
			for (DECustomFieldGroup group : fieldGroups) {
				DETextView customFieldTitle = (DETextView) inflater.inflate(R.layout.row_student_custom_field_header, llCustomFields, false);
				customFieldTitle.setText(group.getName());
				llCustomFields.addView(customFieldTitle);
				boolean hasVisibleField = false;
				for (final DECustomField field : group.getFields()) {
					if (!field.getAccessSchool().equals("hide")) {
						hasVisibleField = true;
						LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_student_custom_field_text, llCustomFields, false);
						DETextView tvDescription = (DETextView) row.findViewById(R.id.description);
						tvDescription.setText(field.getDescription());
						final DEEditText deValues = (DEEditText) row.findViewById(R.id.editValue);
						deValues.setEnabled(field.getAccessSchool().equals("edit"));
						deValues.setText(field.getValue());
						deValues.setHint(field.getDescription());
						deValues.setTag(field);
						// Typing writes straight into the field object, so custom field edits
						// reach the student without going through screenToStudent.
						deValues.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								field.setValue(s.toString());
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});
						llCustomFields.addView(row);
					}
				}
				// A group header stays visible only if at least one of its fields produced a row.
				customFieldTitle.setVisibility(hasVisibleField ? View.VISIBLE : View.GONE);
			}
		}
		else
		{
			// No panel has this index, so both the form and the responsible chooser are hidden.
			showPannel(Integer.MAX_VALUE);
			String msg = getString(R.string.msg_no_students);
			DEWindowHelper.showDialogAlert(this, msg,null);
		}
	}
	
	/**
	 * Reverse of the display mapping in putOnScreen. Only the exact male label yields M, so an
	 * empty or different text yields F.
	 */
	private String genderFromScreen()
	{
		if (this.studentGender.getText().toString().equals(getResources().getString(R.string.gender_male)))
		{
			return "M";
		}
		else
		{
			return "F";
		}
	}

	/**
	 * Copies the form into student. Returns true only when the name is non-empty and the list
	 * components were read without an exception. On false, the student may already hold the scalar
	 * fields copied before the check.
	 */
	private Boolean screenToStudent(DEStudent student) {
		if (student != null) {
			student.setName(studentName.getText().toString());
			String genero = genderFromScreen();
			student.setGender(genero);
			DEDate date = new DEDate();
			date.setDateFormatLocale(this, studentBirth.getText().toString());

			student.setBirth(date);
			student.setHealthPlanName(studentHealthPlanName.getText().toString());
			student.setHealthPlanNumber(studentHealthPlanNumber.getText().toString());
			student.setComments(studentComments.getText().toString());
			student.setExternalReference(studentExternalReference.getText().toString());
			// A newly picked image replaces the student's image, with its media id reset to 0.
			// When the image is the student's own object, it is left untouched.
			if ((currentImage != null) && (currentImage != student.getImage()))
			{
			   currentImage.setIdMedia(0);
			   student.setImage(currentImage);
			}
			clearErrors();
			if (student.getName().isEmpty()) {
				studentName.setError(getString(R.string.msg_err_no_name_student));
				return false;
			}
			try {
				student.setClasses(studentClasses.getValues());
				student.setNewPickers(pickersAdapter.getValues());
				// Removed pickers are cleared once the new list has been taken, so the adapter's
				// removal record starts empty for the next edit.
				pickersAdapter.clearRemovedPickers();
				student.setAlergies(studentAlergies.getValues());
				student.setKinships(studentResponsibles.getValues());
				// The responsibles component's own changed flag is reset because its values are
				// now in the student.
				studentResponsibles.setDataChanged(false);
				return true;
			} catch (Exception e) {
				new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}
		}
		return false;
	}

	private void clearErrors() {
		studentName.setError(null);
	}

	private void selectStudent(int idx) {
		// Changing the adapter's selection first makes currentStudent return the new student for
		// putOnScreen.
		studentsAdapter.setSelectedIndex(idx);
		putOnScreen();
	}

	/**
	 * Returns null when nothing is selected (index -1) or the index is beyond the adapter's count,
	 * as can happen after a list reload.
	 */
	public DEStudent currentStudent() {
		int idx = studentsAdapter.getSelectedIndex();
		if ((idx >= 0) && (idx < studentsAdapter.getCount())) {
			return studentsAdapter.getStudent(idx);
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (school != null) {
			JSONObject objStudents = new JSONObject();
			try {
				school.saveStudents(objStudents);
				outState.putString("jsonStudents", objStudents.toString());
				outState.putInt("selectedStudent", this.studentsAdapter.getSelectedIndex());

			} catch (Exception e) {
				new DEBug(this.getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}
		}
	}

	/**
	 * Only the loaders flag their adapters as loading; other callers start silently.
	 */
	public void onServiceStart(DEServiceCaller caller) {
		if (caller instanceof DEStudentsLoader) {
			studentsAdapter.setLoading(true);
		} else if (caller instanceof DEResponsiblesLoader) {
			responsiblesAdapter.setLoading(true);
		}
	}

	/**
	 * A cancel clears every loading flag and the progress dialog, then reports the caller like a
	 * failed response.
	 */
	public void onServiceCancel(DEServiceCaller caller) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		studentsAdapter.setLoading(false);
		responsiblesAdapter.setLoading(false);
		onServiceError(caller);
	}

	/**
	 * Errors are handled by caller type. A students load failure ends the screen when the server
	 * gave a mapped message, and otherwise offers a retry. A save failure shows the mapped message
	 * or offers a retry. An image download failure just redraws the list. Any other caller shows a
	 * mapped message if there is one.
	 */
	private void onServiceError(DEServiceCaller caller) {
		DEServiceResponse response = (caller != null) ? caller.getServiceResponse() : null;
		DEServiceError error = null;

		if (response != null)
			error = response.getServiceError();
		if (caller instanceof DEStudentsLoader) {
			if ((error != null) && (error.isErrorMapped())) {
				String msg = error.getMappedErrorMessage(this);
				DEWindowHelper.showDialogAlert(this, msg, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DEStudentsView.this.setResult(RESULT_OK);
						DEStudentsView.this.finish();
					}
				});
			} else {
				String msg = getResources().getString(R.string.msg_err_students_load);
				retryService(msg, caller);
			}
		} else if (caller instanceof DEStudentRecorder) {

			if ((error != null) && (error.isErrorMapped())) {
				String msg = error.getMappedErrorMessage(this);
				DEWindowHelper.showDialogAlert(this, msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			} else {
				String msg = getResources().getString(R.string.msg_err_save_data);
				retryService(msg, caller);
			}
		} else if (caller instanceof DEServiceCallerURLImageGet)
		{
			studentsAdapter.notifyDataSetChanged();
		} else if ((error != null) && (error.isErrorMapped())) {
			String msg = error.getMappedErrorMessage(this);
			DEWindowHelper.showDialogAlert(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}

	}

	/**
	 * Confirming runs the same caller object again; declining closes the screen with RESULT_OK.
	 */
	private void retryService(String msg, final DEServiceCaller tmpCaller) {

		DEWindowHelper.showDialogConfirm(this, msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tmpCaller.doExecute();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DEStudentsView.this.setResult(RESULT_OK);
				DEStudentsView.this.finish();
			}
		});

	}

	/**
	 * Loading and progress indicators are cleared first for every caller, then the result is
	 * handled by caller type. A response that is not OK goes to onServiceError.
	 */
	public void onServiceFinish(DEServiceCaller caller) {
		studentsAdapter.setLoading(false);
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (caller.getServiceResponse().isResponseOk()) {
			if (caller instanceof DEStudentsLoader) {
				// The loader returns the school to use, so both adapters are rebound to it before
				// the form is refreshed.
				this.school = ((DEStudentsLoader) caller).getSchool();
				studentsAdapter.setSchool(this.school);
				this.responsiblesAdapter.setSchool(this.school);
				putOnScreen();
			} else if (caller instanceof DEResponsiblesLoader) {
				DEResponsiblesLoader respLoader = (DEResponsiblesLoader) caller;
				responsiblesAdapter.setLoading(false);
				
				responsiblesAdapter.setSchool(this.school);
			}
			else if (caller instanceof DEServiceCallerURLImageGet)
			{
				DEServiceCallerURLImageGet callerImage = (DEServiceCallerURLImageGet)caller;
				DEImage downloadedImage = callerImage.getImage();
				// The downloaded image is stored either at full resolution or as a thumbnail,
				// depending on which one it was fetched for.
				if (downloadedImage.isShowHighResImage())
				{
				   downloadedImage.saveImage();
				} else
				{
					downloadedImage.saveImageThumbnail();
				}
				studentsAdapter.notifyDataSetChanged();
				putOnScreen();
			} else if (caller instanceof DEStudentRecorder) {
				DEStudent savedStudent = currentStudent();
				// Marking the student as saved and clearing each kinship's changed flag makes
				// isDataChanged report no changes. executeNextAction relies on this when it
				// selects, creates or quits.
				savedStudent.setNew(false);
				for (DEKinship k : savedStudent.getKinships()) {
					k.setChanged(false);
				}

				// Refreshing the list may move the student, so it is reselected by object rather
				// than by its old index.
				studentsAdapter.refreshInternalList();

				if (savedStudent != null) {
					studentsAdapter.setSelectedStudent(savedStudent);
				}

				putOnScreen();
				Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();

				// Runs the action parked by showConfirmSave, if any, now that the save has
				// completed.
				this.executeNextAction();

			} else if (caller instanceof DEStudentRemover) {
				Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
				refreshStudentsListAfterRemoval();

			}
		} else {
			onServiceError(caller);
		}
	}

	/**
	 * Performs the parked action and then resets it to ACTION_NONE, so it runs only once.
	 * ACTION_QUIT in portrait with the pane closed opens the pane instead of finishing, matching
	 * onBackPressed.
	 */
	private void executeNextAction() {

		switch (nextAction) {
		case ACTION_SELECT:
			selectStudent(nextIndex);
			break;
		case ACTION_CREATE:
			createStudent();
			break;
		case ACTION_REMOVE:
			deleteStudent();

			break;
		case ACTION_QUIT:
            if (slidingPane.isPortrait()&&!slidingPane.isOpen()){
               slidingPane.openPane();			
            } else{
               setResult(RESULT_OK);
			   finish();
            }
			break;
		}
		nextAction = ACTION_NONE;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {

			case android.R.id.home:
				if (isLandscape()) {
					onBackPressed();
				} else {
					if (slidingPane.isOpen()) {
						slidingPane.closePane();
					} else {
						slidingPane.openPane();
					}
				}
				break;

			case R.id.menu_confirm:
				saveStudent();
				break;
			case R.id.menu_remove:
				confirmDeleteStudent();

				break;
			case R.id.menu_new:
				if (slidingPane.isOpen()) {
					slidingPane.closePane();
				}
				createStudent();
			}
		} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return true;
	}

	/**
	 * Deletion runs only after the user confirms; the negative button does nothing.
	 */
	private void confirmDeleteStudent() {
		if (this.currentStudent() != null) {
			DEWindowHelper.showDialogConfirm(this, this.getResources().getString(R.string.msg_confirm_student_remove),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteStudent();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	}

	/**
	 * Keeps the same list index after a removal when it is still in range, and otherwise moves to
	 * the one before it. Example: removing the fifth of five students at index 4 leaves four, so 4
	 * is not below 4 and index 3 is selected. An empty list resets the student search and reloads
	 * from the server.
	 */
	private void refreshStudentsListAfterRemoval() {
		int idx = this.studentsAdapter.getSelectedIndex();
		this.studentsAdapter.refreshInternalList();
		if (school.getStudents().size() > 0) {
			if (idx < this.studentsAdapter.getStudents().size()) {
				selectStudent(idx);
			} else {
				selectStudent(idx - 1);
			}
			if (!slidingPane.isOpen()) {
				slidingPane.openPane();
			}
		} else {
			school.setCurrentSearch("", DESchool.SEARCH_STUDENT);
			loadNextStudents();
			if (!slidingPane.isOpen()) {
				slidingPane.openPane();
			}
		}
	}

	private void deleteStudent() {
		DEStudent student = currentStudent();
		if (student != null) {

			// Nothing happens while the student's own service is executing.
			if (student.getServiceStatus() != DEServiceStatus.EXCECUTING) {
				// An id of Integer.MAX_VALUE matches the key createStudent uses for an unsaved
				// student. In that case the entry is removed locally by that key and no server
				// call is made.
				if (student.getId() == Integer.MAX_VALUE) {
					school.getStudents().remove(Integer.MAX_VALUE);
					refreshStudentsListAfterRemoval();
				} else {
					new DEStudentRemover(this, student, this.school).doExecute();
					this.showSaveProgress();
				}
			}
		}
	}

	/**
	 * A save starts only when the form differs from the stored student and passes screenToStudent.
	 * nextAction is cleared here, so callers that want a follow-up action must set it after this
	 * call, as showConfirmSave does.
	 */
	private void saveStudent() {
		if (this.isDataChanged()) {
			DEStudent student = currentStudent();
			if (student != null) {
				if (screenToStudent(student)) {
					nextAction = ACTION_NONE;
					getUploadUrls(student);
					showSaveProgress();
				}
			}
		}
	}

	private void showSaveProgress() {
		progressDialog.setMessage(getString(R.string.msg_data_saving));
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Asks whether to save before running actionAfter, with one button to save and one to discard.
	 */
	private void showConfirmSave(final int actionAfter) {
		String msg = getResources().getString(R.string.msg_confirm_save_changes);
		String msgLong = getResources().getString(R.string.msg_confirm_student_save_changes);
		String exit = getResources().getString(R.string.report_card_exit_without_save);
		String save = getResources().getString(R.string.report_card_save_and_exit);
		DEWindowHelper.showDialog(this, msg, msgLong, save, exit,R.id.action_icon, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// saveStudent clears nextAction, so actionAfter is stored only afterwards and then
				// waits for onServiceFinish to run it.
				DEStudentsView.this.saveStudent();
				nextAction = actionAfter;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Discarding reloads the form from the model, drops a new unsaved student from the
				// school, and runs the action at once.
				DEStudentsView.this.putOnScreen();
				DEStudent student = currentStudent();

				if ((student != null) && (student.isNew())) {
					int idx = school.getStudents().indexOfValue(student);
					if (idx >= 0) {
						school.getStudents().removeAt(idx);
						studentsAdapter.setSchool(school);
						studentsAdapter.setSelectedIndex(-1);
					}
				}

				nextAction = actionAfter;
				executeNextAction();
			}
		});
	}

	/**
	 * With unsaved edits, creation is deferred through showConfirmSave. Otherwise a new student is
	 * added under the key Integer.MAX_VALUE and selected by its position in the refreshed list.
	 */
	private void createStudent() {
		if (this.isDataChanged()) {
			showConfirmSave(ACTION_CREATE);

		} else {
			DEStudent newStudent = new DEStudent();
			for (DECustomFieldGroup group: school.getDefaultCustomFields()) {
				// The school's default custom field groups are added through getCopy(), giving the
				// student its own group objects to fill in.
				newStudent.getCustomFieldGroups().add(group.getCopy());
			}
			newStudent.setNew(true);
			school.getStudents().append(Integer.MAX_VALUE, newStudent);
			studentsAdapter.refreshInternalList();
			selectStudent(this.studentsAdapter.getStudents().indexOf(newStudent));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_professionals, menu);

		} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Compares two lists element by element: two entries match when they are the same reference or
	 * the first equals the second. Example: [a, null] and [a, null] match because the nulls are
	 * the same reference, while [null] and [b] do not. Lists of different size never match.
	 */
	private Boolean arrayListEquals(ArrayList<?> l1, ArrayList<?> l2) {
		if (l1.size() == l2.size()) {
			for (int i = 0; i < l1.size(); i++) {
				if (l1.get(i) != l2.get(i)) {
					if ((l1.get(i) == null) || (!l1.get(i).equals(l2.get(i)))) {
						return false;
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares each form value with the stored student and returns true at the first difference; a
	 * new student always counts as changed. An exception while comparing makes the method report
	 * no changes.
	 */
	private Boolean isDataChanged() {
		DEStudent student = currentStudent();
		if (student != null) {
			if (student.isNew()) {
				return true;
			} else {
				try {

					if ((currentImage != null) && (currentImage != student.getImage()))
					{
						return true;
					}

					if (!studentName.getText().toString().equals(student.getName())) {
						return true;
					}

					String genero = genderFromScreen();
					
					if (!genero.equals(student.getGender())) {
						return true;
					}
					DEDate date = new DEDate();
					date.setDateFormatLocale(this, studentBirth.getText().toString());
					if (!student.getBirth().toString().equals(date.toString())) {
						return true;
					}
					if (!studentHealthPlanName.getText().toString().equals(student.getHealthPlanName())) {
						return true;
					}
					if (!studentHealthPlanNumber.getText().toString().equals(student.getHealthPlanNumber())) {
						return true;
					}
					if (!studentComments.getText().toString().equals(student.getComments())) {
						return true;
					}
					if (!studentExternalReference.getText().toString().equals(student.getExternalReference())) {
						return true;
					}
					if (!arrayListEquals(studentClasses.getValues(), student.getClasses())) {
						return true;
					}
					ArrayList<DEPicker> pickers = pickersAdapter.getValues();
					// Pickers are compared only when the form has some: first by count, then by
					// each picker's toString in order.
					if (pickers.size() > 0) {
						if (student.getNewPickers().size() != pickers.size()) {
							return true;
						} else {
							for (int i = 0; i < pickers.size(); i++) {
								if (!pickers.get(i).toString().equals(student.getNewPickers().get(i).toString())) {
									return true;
								}
							}
						}
					}
					if (!arrayListEquals(studentAlergies.getValues(), student.getAlergies())) {
						return true;
					}
					// Besides the component's own check, any kinship flagged as changed counts as
					// a change, such as one given a new responsible in selectResponsible.
					if (studentResponsibles.isChanged(student.getKinships())) {
						return true;
					} else {
						for (DEKinship k : student.getKinships()) {
							if (k.isChanged()) {
								return true;
							}
						}
					}

				} catch (Exception e) {

				}
			}
		}
		return false;
	}

	/**
	 * While choosing a responsible, back cancels the choice and drops a kinship that is new or
	 * still has no responsible. Otherwise it asks to save edits first, opens the pane in portrait
	 * when it is closed, or finishes with RESULT_OK.
	 */
	public void onBackPressed() {

		if (pannels.get(1).getVisibility() == View.VISIBLE) {
			if (responsibleKinship.isNew() || (responsibleKinship.getResponsibleReference() == null)) {
				this.studentResponsibles.removeObject(responsibleKinship);
			}
			showPannel(0);
		} else {

			if (isDataChanged() == true) {
				showConfirmSave(ACTION_QUIT);
			} else {
				if (slidingPane.isPortrait()&&!slidingPane.isOpen()){
				   slidingPane.openPane();
				}else{
				   setResult(RESULT_OK);
				   finish();
				}
			}
		}
	}

	public DESchool getSchool() {
		return school;
	}

	/**
	 * Fetches the next page of responsibles into the school; the result arrives in
	 * onServiceFinish.
	 */
	public void loadNextResponsibles() {
		DEResponsiblesLoader loader = new DEResponsiblesLoader(this, this.school);
		loader.doExecute();
		responsiblesAdapter.setLoading(true);
	}

	/**
	 * Starts choosing a responsible for kinship. The responsibles are cleared and reloaded from
	 * the top, and the chooser panel replaces the form until selectResponsible or back.
	 */
	public void selectResponsibleForKinship(DEKinship kinship) {
		this.responsibleKinship = kinship;
		this.school.getResponsibles().clear();
		this.responsiblesList.setSelection(0);
		loadNextResponsibles();
		this.responsiblesAdapter.setSchool(school);
		showPannel(1);
	}

	/**
	 * The adapter that raised the search decides which list is cleared and reloaded with the new
	 * term. Clearing the students also clears the selection, so currentStudent returns null until
	 * the load ends.
	 */
	public void search(String term, DESearchAndLoadAdapter adapter) {

		if (adapter == this.studentsAdapter) {
			school.getStudents().clear();
			school.setCurrentSearch(term, DESchool.SEARCH_STUDENT);
			this.studentsAdapter.setSelectedIndex(-1);
			this.studentsAdapter.setSchool(school);
			loadNextStudents();

		} else if (adapter == this.responsiblesAdapter) {
			school.getResponsibles().clear();
			school.setCurrentSearch(term, DESchool.SEARCH_RESPONSIBLE);
			this.responsiblesList.setSelection(0);
			this.responsiblesAdapter.setSchool(school);
			loadNextResponsibles();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is handled here: its picked file becomes the current picker image.
		if (requestCode==3)
		{
			if (resultCode != Activity.RESULT_CANCELED)
			{
			  // The file is described by JSON that the pickers adapter stores as its current
			  // image. An empty filePath marks it as not yet given an upload address, and the
			  // uploadFile entry marks it as still to be uploaded; these are the keys
			  // getUploadUrls and nextUpload check.
			  Uri fileUri = data.getData();
			  String path = fileUri.toString();   
				
			  String mime = this.getMimeType(fileUri);
			  String fileName = this.getFileName(fileUri);
			  JSONObject imageJSON = new JSONObject();
				
			  try
			  {
			    imageJSON.put("idAttachment", 0);
			    imageJSON.put("idMedia", 0);
			    imageJSON.put("originalFileName", fileName);
			    imageJSON.put("mimeType", mime);
			    imageJSON.put("filePath", "");
			    imageJSON.put("fileUri", path);
			    imageJSON.putOpt("uploadFile", new DEUploadFile(fileUri,mime));
			  } catch (JSONException e) {
				  Toast.makeText(this, Resources.getSystem().getText (R.string.msg_err_unknown),Toast.LENGTH_SHORT).show();
			  }
			  
			  pickersAdapter.setCurrentImage(imageJSON);
			}
		}
	}

	/**
	 * Looks up the MediaStore data column for uri and returns null when the query yields no row.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	    String path = null;

	    if(cursor.moveToFirst()) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        path = cursor.getString(column_index);
	    }

	    cursor.close();
	    return path;
	}
	
	/**
	 * When some pickers have images waiting for upload, first asks the upload service for
	 * addresses, sending one MIME type per pending image, and then starts the upload chain.
	 * Otherwise the student is recorded directly.
	 */
	private void getUploadUrls(final DEStudent student)
	{
		final JSONArray mimeTypes = this.getPickersImageMimeTypes(student);
		if (mimeTypes.length()>0)
		{
		  new DEServiceGenericSchool(this){
			
	         public void onResponseOk(JSONObject jsonResult) throws JSONException
	         {
	      	   if (jsonResult.has("data"))
	      	   {
	      		   JSONObject data = jsonResult.getJSONObject("data");
	      		   JSONArray uploadURLS = data.getJSONArray("uploadURLs");
	      		   JSONObject uploadURL;
	      		   ArrayList<DEPicker> pickers = student.getNewPickers();
	      		   
	      		   // Each returned address goes to the first picker whose filePath is still empty.
	      		   // Setting j to the size ends the inner loop, so one address fills one picker.
	      		   // Example: with two pending pickers and two addresses, the first address fills
	      		   // picker 0 and the second fills picker 1, since picker 0's filePath is no
	      		   // longer empty.
	      		   for (int i=0;i<uploadURLS.length();i++)
	    		   {
	      		     uploadURL = uploadURLS.getJSONObject(i);
	    			 for (int j=0;j<pickers.size();j++)
	    			 {
	    				JSONObject imageJSON = pickers.get(j).getImageUpload();
	    				if (imageJSON.has("filePath"))
	    				{
	    					String filePath = imageJSON.getString("filePath");
	    					if (filePath.isEmpty())
	    			    	{
	    			    	   DEUploadFile uploadFile = (DEUploadFile) imageJSON.get("uploadFile");
	    			    	   uploadFile.setUploadAddress(uploadURL.getString("uploadUrl"));
	    			    	   imageJSON.put("filePath", uploadURL.getString("filePath"));
	    			    	   j = pickers.size();
	    			    	}
	    				}
	    			 }
	    		   }
	      	   }
	      	   // The upload chain starts whether or not the response held a data entry.
	      	   nextUpload(student);
	         }

			public void fillServiceParameters() throws JSONException 
			{
				this.serviceAddress = "https://uploads.example/services/uploadService.php";
				this.serviceClassName = "uploadService";
				this.serviceMethodName = "getUploadURLs";
				this.serviceParameters.put("uploadMimeTypes", mimeTypes);
			}
		  }.doExecute();
		} else
		{
		  new DEStudentRecorder(this, student, this.school).doExecute();
		}
	}
	
	/**
	 * Collects the MIME type of each picker that still has an uploadFile entry, in picker order.
	 * This is the same order in which the returned upload addresses are handed out. An exception
	 * ends the scan early and returns what was collected so far.
	 */
	private JSONArray getPickersImageMimeTypes(DEStudent student)
	{
		JSONArray mimeTypes = new JSONArray();
		try
		{
		  ArrayList<DEPicker> pickers = student.getNewPickers();
		  for (int i=0;i<pickers.size();i++) 
		  {
		    JSONObject imageJSON = pickers.get(i).getImageUpload();
		    if (imageJSON.has("uploadFile"))
		  	{
		  		String mimeType = imageJSON.getString("mimeType");
		  		mimeTypes.put(mimeType);
		    } 
		  }
		} catch (Exception e)
		{
		  e.printStackTrace();	
		}
	    return mimeTypes;	
	}

	/**
	 * Returns the first picker image JSON that still has an uploadFile entry, or null when all
	 * have been uploaded.
	 */
	private JSONObject getNextUploadAttachment(DEStudent student)
	{
		JSONObject nextAttachment = null;
		try
		{
			
			  ArrayList<DEPicker> pickers = student.getNewPickers();
			  for (int i=0;i<pickers.size();i++) 
			  {
			    JSONObject imageJSON = pickers.get(i).getImageUpload();
			    if (imageJSON.has("uploadFile"))
			  	{
			    	  return imageJSON;
			    }
			  }
		}catch (Exception e){e.printStackTrace();}
	    return nextAttachment;
	}
	
	/**
	 * Uploads pending picker images one by one. Each finish removes that image's uploadFile entry
	 * and calls this method again, so the next lookup finds the following image. When none remain,
	 * DEStudentRecorder saves the student, so the record is sent only after every upload has
	 * finished. A cancelled upload stops the chain through onUploadFailed.
	 */
	private void nextUpload(final DEStudent student)
	{		
		try
		{
			final JSONObject imageUpload = getNextUploadAttachment(student);	
		  if (imageUpload != null)
		  {  
		      DEServiceCaller serviceCaller = null;
			  DEUploadFile uploadFile =(DEUploadFile) imageUpload.get("uploadFile");
	          serviceCaller = new DEServiceCallerFileSet(		
				new DEServiceFragment.ServiceCallback()
				{
  		            public void onServiceStart(DEServiceCaller caller) 
  	                {

	                }
  	            
  	                public void onServiceFinish(DEServiceCaller caller) 
  	                {
  	                	imageUpload.remove("uploadFile");
  	                	nextUpload(student);
	                }
  	            
  	                public void onServiceCancel(DEServiceCaller caller) 
  	                {
  	                	onUploadFailed();
	                }
			  	}, this, uploadFile);
	          uploadFile.setProgressObserver(new DEConnectionProgressObserver()
	  	      {
	  	    	public void onDownloadProgress(int percentage){}  
	            public void onUploadProgress(int percentage)
	            {

			    }
	  	      });
	          serviceCaller.doExecute();
	      } else
	      {
	    	new DEStudentRecorder(this, student, this.school).doExecute();
	      }
	    }catch (JSONException e){e.printStackTrace();}
	}

	/**
	 * Ends a failed upload chain by closing the save progress and showing the save error; the
	 * student is not recorded.
	 */
	private void onUploadFailed()
	{
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		DEWindowHelper.showDialogAlert(this, getString(R.string.msg_err_save_data), null);
	}
	
}
