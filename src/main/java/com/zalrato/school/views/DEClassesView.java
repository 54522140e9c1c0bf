/*
 * An Android screen that lists a school's classes and edits one class at a time: its name, level,
 * professionals and students. Loader services page classes, students and professionals into one
 * shared school model, and the service callbacks update the matching list adapter and the detail
 * panels. Edits stay in the widgets until saveClass copies them into the model and runs a
 * recorder. isDataChanged compares the widgets with the model. When it finds changes, creating,
 * selecting or quitting goes through a save prompt that parks the interrupted step in nextAction.
 * executeNextAction runs that step once the save succeeds or the edits are discarded.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEClassStudentsAdapter;
import com.zalrato.school.adapters.DEClassesAdapter;
import com.zalrato.school.adapters.DEProfessionalsSearchAdapter;
import com.zalrato.school.adapters.DESearchAndLoadAdapter;
import com.zalrato.school.controlers.DEClassProfessionalsLoader;
import com.zalrato.school.controlers.DEClassRecorder;
import com.zalrato.school.controlers.DEClassRemover;
import com.zalrato.school.controlers.DEClassesLoader;
import com.zalrato.school.controlers.DEStudentsLoader;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEClassTeacher;
import com.zalrato.school.models.DELevel;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the callback target for every service caller it starts and the search holder for
 * its three search adapters. Both roles dispatch on the caller's class or on the adapter's
 * identity.
 */
public class DEClassesView extends Activity implements DEServiceFragment.ServiceCallback, DESearchAndLoadAdapter.DESearchHolder {

	/**
	 * The one model shared by all three adapters and every loader. It is replaced as a whole when
	 * restoring state and whenever a page of classes arrives, through setSchool.
	 */
	private DESchool school = new DESchool();

	private ListView classesList = null;
	private EditText className = null;
	private EditText classLevel = null;

	private DEClassesAdapter classesAdapter = new DEClassesAdapter();
	/**
	 * The two components below hold the edited professionals and students of the shown class. They
	 * are the screen side that isDataChanged checks against the model.
	 */
	private DEClassProfessionalsComponent classProfessionals = null;
	private DEStudentPickComponent classStudents = null;

	private ListView professionalsList = null;
	private ListView studentsList = null;
	private DEProfessionalsSearchAdapter professionalsAdapter = new DEProfessionalsSearchAdapter();
	private DEClassStudentsAdapter studentsAdapter = new DEClassStudentsAdapter();

	/**
	 * The sliding pane holds the classes list on one side and the detail panels on the other. In
	 * portrait it behaves as a drawer.
	 */
	private DECustomPane slidingPane = null;

	/**
	 * Index 0 is class data, 1 is the professional picker and 2 is the student picker.
	 * doInitControls fixes this order, and showPannel and hideSelectionPannel rely on it.
	 */
	private ArrayList<View> pannels = new ArrayList<View>();
	/**
	 * The class teacher entry that the next professional pick will fill. It is set by
	 * selectProfessionalForClassTeacher.
	 */
	private DEClassTeacher professionalClassTeacher = null;

	/**
	 * These codes are stored in nextAction, so a step interrupted by the save prompt can still run
	 * after the save finishes or the changes are discarded.
	 */
	private final static int ACTION_NONE = 0;
	private final static int ACTION_CREATE = 1;
	private final static int ACTION_REMOVE = 2;
	private final static int ACTION_SELECT = 3;
	private final static int ACTION_QUIT = 4;

	/**
	 * executeNextAction resets it to ACTION_NONE, and so does the confirm menu item.
	 */
	private int nextAction = ACTION_NONE;
	private ProgressDialog progressDialog;
	/**
	 * The target class index, kept while the save prompt for ACTION_SELECT is open.
	 */
	int newIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before doInitControls, because that method looks up its views.
		setContentView(R.layout.view_classes);
		DEFileManager.setContext(this);
		doInitControls();
		// On restore, the school is rebuilt from the JSON that onSaveInstanceState wrote under the
		// same keys, and no loader is started. The selected index is set before putOnScreen so the
		// same class reappears.
		if (savedInstanceState != null) {
			String jsonStudents = savedInstanceState.getString("jsonStudents");
			try {
				JSONObject jsonObj = new JSONObject(jsonStudents);
				school = new DESchool();
				school.loadStudents(jsonObj);
				classesAdapter.setSchool(school);

				int selectedClassIndex = savedInstanceState.getInt("selectedClass");
				classesAdapter.setSelectedIndex(selectedClassIndex);
				putOnScreen();
			} catch (JSONException e) {
				new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}
		} else {

			// On a fresh start, only the first page of classes is requested. The screen is filled
			// later, when onServiceFinish handles the DEClassesLoader.
			loadNextClasses();
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each loader method builds a new loader on the shared school and marks its adapter as
	 * loading. The service callbacks clear that flag again.
	 */
	private void loadNextClasses() {
		DEClassesLoader l = new DEClassesLoader(this, school);
		l.doExecute();
		classesAdapter.setLoading(true);
	}

	private void loadNextStudents() {
		DEStudentsLoader l = new DEStudentsLoader(this, school);
		l.doExecute();
		studentsAdapter.setLoading(true);
	}

	private void loadNextProfessionals() {
		DEClassProfessionalsLoader l = new DEClassProfessionalsLoader(this, school);
		l.doExecute();
		professionalsAdapter.setLoading(true);
	}

	/**
	 * The chosen level lives in the field's tag; the text is for display only.
	 */
	public DELevel getSelectedLevel() {
		return (DELevel) classLevel.getTag();
	}

	/**
	 * Copies the selected class into the widgets. The professionals list is sorted in place on the
	 * model first, so the list handed to the component is in sorted order. If no class is
	 * selected, Integer.MAX_VALUE matches no panel index, so every panel is hidden and an alert is
	 * shown.
	 */
	private void putOnScreen() {
		DEClass disciplineClass = currentClass();
		if (disciplineClass != null) {
			showPannel(0);
			className.setText(disciplineClass.getName());
			DELevel lev = disciplineClass.getLevel();
			if (lev != null) {
				classLevel.setText(lev.getName());
				classLevel.setTag(lev);
			} else {
				classLevel.setText("");
				classLevel.setTag(null);
			}
			// Sorting the model's own list means arrayListEquals in isDataChanged compares both
			// sides in the same order.
			Collections.sort(disciplineClass.getProfessionals());
			classProfessionals.setValues(disciplineClass.getProfessionals());
			classStudents.setValues(disciplineClass.getSortedStudentsList());
		} else {
			showPannel(Integer.MAX_VALUE);
			DEWindowHelper.showDialogAlert(this, getString(R.string.msg_no_classes), null);
		}
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * In portrait, the home button shows a pane logo and home-as-up is turned off. In landscape,
	 * home-as-up stays on and onOptionsItemSelected treats home as back.
	 */
	private void doInitControls() {
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		if (!isLandscape()) {
			bar.setLogo(R.drawable.ic_action_pane_toolbar);
			bar.setDisplayUseLogoEnabled(true);
			bar.setDisplayHomeAsUpEnabled(false);
		}
		slidingPane = new DECustomPane(this, R.id.classes_sliding_panel, R.id.left_panel, R.id.right_panel);
        progressDialog = new ProgressDialog(this);
        // The progress dialog is not cancelable, so it stays up until a save or removal callback
        // dismisses it.
        progressDialog.setCancelable(false);
		classesList = (ListView) findViewById(R.id.classes_list);
		classesList.setAdapter(classesAdapter);
		classesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is shifted down by one before it is used as an index, so
				// position 1 maps to class 0.
				selectClass(position - 1);
				// In portrait the drawer is closed after a pick so the chosen class's details
				// become visible.
				if (!isLandscape() && slidingPane.isOpen()) slidingPane.closePane();
			}
		});
		classesList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			@Override
			protected void onReachTop() {
			}

			@Override
			protected void onReachBottom() {
				// Reaching the bottom asks for the next page with the current search; reaching the
				// top does nothing.
				loadNextClasses();
			}
		});

		classStudents = (DEStudentPickComponent) findViewById(R.id.class_students);
		classStudents.setAddButtonText(R.string.add_student);
		classProfessionals = (DEClassProfessionalsComponent) findViewById(R.id.class_professionals);
		classProfessionals.setAddButtonText(R.string.add_professional);
		className = (EditText) findViewById(R.id.class_name);
		classLevel = (EditText) findViewById(R.id.class_level);
		classLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLevelSelect();
			}
		});
		// The order of these three adds defines the panel indexes 0, 1 and 2.
		pannels.add(findViewById(R.id.class_data_panel));
		pannels.add(findViewById(R.id.professional_select_panel));
		pannels.add(findViewById(R.id.student_select_panel));

		professionalsList = (ListView) findViewById(R.id.professionals_list);
		professionalsList.setAdapter(professionalsAdapter);
		professionalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectProfessional(position - 1);
			}
		});
		professionalsList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			@Override
			protected void onReachTop() {
			}

			@Override
			protected void onReachBottom() {
				loadNextProfessionals();
			}
		});
		studentsList = (ListView) findViewById(R.id.students_list);
		studentsList.setAdapter(studentsAdapter);
		studentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectStudent(position - 1);
			}
		});
		studentsList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			@Override
			protected void onReachTop() {
			}

			@Override
			protected void onReachBottom() {
				loadNextStudents();
			}
		});
		showPannel(0);
	}

	/**
	 * Level names are read by position with valueAt. The dialog's "which" therefore maps straight
	 * back to the same level; for example, picking the third name reads valueAt(2). Nothing opens
	 * if the school has no levels.
	 */
	private void showLevelSelect() {
		if (school != null) {
			int count = school.getLevels().size();
			if (count > 0) {
				String[] levNames = new String[count];
				for (int i = 0; i < count; i++) {
					levNames[i] = school.getLevels().valueAt(i).getName();
				}
				if (levNames.length > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.select_level).setItems(levNames, new DialogInterface.OnClickListener() {
			               @Override
						public void onClick(DialogInterface dialog, int which) {
			            	   DELevel lev = school.getLevels().valueAt(which);
			            	   if (lev != null) {
			            		   classLevel.setText(lev.getName());
			            		   classLevel.setTag(lev);
			            	   }
			               }
			        });
			        builder.show();
				}
			}
		}
	}

	/**
	 * Does nothing when the screen matches the model. Otherwise it copies the screen into the
	 * model, starts the recorder and shows progress. The outcome arrives in onServiceFinish or
	 * onServiceError.
	 */
	private void saveClass() {
		if (isDataChanged()) {
			DEClass disciplineClass = currentClass();
			if (disciplineClass != null) {
				screenToClass(disciplineClass);
				DEClassRecorder recorder = new DEClassRecorder(this, disciplineClass);
				recorder.doExecute();
				showSaveProgress();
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
	 * The student map is cleared and refilled from the component, keyed by student id. Each
	 * student gains this class's id in its own class list only if it is missing, so repeated saves
	 * add no duplicates. The professionals are replaced by the component's list.
	 */
	private void screenToClass(DEClass disciplineClass) {
		if (disciplineClass != null) {
			disciplineClass.setName(className.getText().toString());
			disciplineClass.setLevel((DELevel) classLevel.getTag());
			disciplineClass.getStudents().clear();
			for (DEStudent stu : classStudents.getValues()) {
				disciplineClass.getStudents().append(stu.getId(), stu);
				if (stu.getClasses().indexOf(disciplineClass.getClassId()) < 0) {
					stu.getClasses().add(disciplineClass.getClassId());
				}
			}
			disciplineClass.setProfessionals(classProfessionals.getValues());
		}
	}

	/**
	 * Hands the picked row's student to the students component, then returns to the class data
	 * panel.
	 */
	private void selectStudent(int index) {
		DEStudent stu = studentsAdapter.getStudents().get(index);
		if (stu != null) {
			classStudents.setPickedStudent(stu);
		}
		showPannel(0);
	}

	/**
	 * Fills the pending class teacher entry with the picked professional. The index points into
	 * the school's professionals list, which professionalsAdapter shows after setSchool.
	 */
	private void selectProfessional(int index) {
		DEProfessional prof = school.getProfessionals().get(index);
		if (prof != null) {
			professionalClassTeacher.setProfessionalReference(prof);
			classProfessionals.refreshViews();
		}
		showPannel(0);
	}

	/**
	 * Opens the professional picker for one class teacher entry. It empties the loaded
	 * professionals, sets an empty search term, requests the first page and shows panel 1.
	 */
	public void selectProfessionalForClassTeacher(DEClassTeacher classTeacher) {
		professionalClassTeacher = classTeacher;
		school.getProfessionals().clear();
		school.setCurrentSearch("", DESchool.SEARCH_PROFESSIONAL);
		loadNextProfessionals();
		showPannel(1);
	}

	/**
	 * Opens the student picker in the same way: it clears the students, sets an empty search,
	 * loads the first page and shows panel 2.
	 */
	public void showSelectStudent() {
		school.getStudents().clear();
		studentsAdapter.setSchool(school);
		school.setCurrentSearch("", DESchool.SEARCH_STUDENT);
		loadNextStudents();
		showPannel(2);
	}

	/**
	 * Clicking the already selected class changes nothing. With unsaved changes, the target index
	 * is parked in newIndex and the save prompt is shown with ACTION_SELECT; otherwise the switch
	 * happens at once. The list is redrawn in every case.
	 */
	private void selectClass(int index) {
		if (index != classesAdapter.getSelectedIndex()) {
			if (isDataChanged()) {
				newIndex = index;
				showConfirmSave(ACTION_SELECT);
			} else {
				classesAdapter.setSelectedIndex(index);
            	putOnScreen();
			}
		}
		classesAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu_classes, menu);
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void showMoveStudents() {
		Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.view_move_students);
		dialog.setTitle(R.string.move_students);
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			// In landscape, home acts like back. In portrait it toggles the drawer.
			case android.R.id.home:
				if (isLandscape()) {
					this.onBackPressed();
				} else {
					if (slidingPane.isOpen()) {
						slidingPane.closePane();
					} else {
						slidingPane.openPane();
					}
				}
				break;
			case R.id.menu_move_students:
				showMoveStudents();
				break;
			case R.id.menu_new:
				// Any open picker is closed first, so an unfilled class teacher entry is dropped
				// before the new class is created.
				hideSelectionPannel();
				if (slidingPane.isOpen()) slidingPane.closePane();

				createClass();
				break;
			case R.id.menu_remove:
				hideSelectionPannel();
				confirmDeleteClass();
				break;
			case R.id.menu_confirm:
				hideSelectionPannel();
				saveClass();
				// This clears any parked action, so a plain save runs no follow-up step once the
				// recorder finishes.
				nextAction = ACTION_NONE;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return true;
	}

	/**
	 * Asks only when a class is selected. The negative button does nothing.
	 */
	private void confirmDeleteClass() {
		DEClass disciplineClass = currentClass();
		if (disciplineClass != null) {
			DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_confirm_class_remove), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteClass();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
		}
	}

	/**
	 * Stores the school as a JSON string together with the selected index, under the keys that
	 * onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (school != null) {
			try {
				JSONObject jsonObj = new JSONObject();
				school.saveStudents(jsonObj);
				outState.putString("jsonStudents", jsonObj.toString());
				outState.putInt("selectedClass", classesAdapter.getSelectedIndex());
			} catch (Exception e) {
				new DEBug(getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}
		}
	}

	/**
	 * Returns null when the selected index is -1 or beyond the loaded list, for example right
	 * after a search has cleared the classes.
	 */
	public DEClass currentClass() {
		DEClass disciplineClass = null;
		int index = classesAdapter.getSelectedIndex();
		if (index >= 0 && index < school.getClasses().size()) {
			disciplineClass = school.getClasses().get(index);
		}
		return disciplineClass;
	}

	public DESchool getSchool() {
		return school;
	}

	@Override
	public void onServiceStart(DEServiceCaller caller) {
		if (caller instanceof DEStudentsLoader) {
			studentsAdapter.setLoading(true);
		} else if (caller instanceof DEClassesLoader) {
			classesAdapter.setLoading(true);
		} else if (caller instanceof DEClassProfessionalsLoader) {
			professionalsAdapter.setLoading(true);
		}
	}

	/**
	 * The positive button reruns the same caller object. The negative button finishes the screen
	 * with RESULT_OK.
	 */
	private void retryService(String message, final DEServiceCaller tmpCaller) {
		DEWindowHelper.showDialogConfirm(this, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				tmpCaller.doExecute();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * The service error is taken from the caller's response when one exists. A failed load with a
	 * mapped error shows it and then finishes the screen; any other failed load offers a retry. A
	 * failed image download only refreshes the components. A failed save or removal keeps the
	 * screen open: a mapped error is shown, and otherwise a retry is offered while the progress
	 * dialog stays up.
	 */
	public void onServiceError(DEServiceCaller caller) {
        DEServiceError error = null;
        DEServiceResponse serviceResponse = null;
        if (caller != null) {
            serviceResponse = caller.getServiceResponse();
        }
        if (serviceResponse != null) {
        	error = serviceResponse.getServiceError();
        }
		if (caller instanceof DEClassesLoader) {
			classesAdapter.setLoading(false);
		} else if (caller instanceof DEClassProfessionalsLoader) {
			professionalsAdapter.setLoading(false);
		}
		if (caller instanceof DEStudentsLoader || caller instanceof DEClassesLoader || caller instanceof DEClassProfessionalsLoader) {
		    if (error != null && error.isErrorMapped()) DEWindowHelper.showDialogAlert(this, error.getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setResult(RESULT_OK);
						finish();
					}
				});
		    else retryService(getResources().getString(R.string.msg_err_students_load), caller);
		} else if (caller instanceof DEServiceCallerURLImageGet) {
			classStudents.refreshViews();
			classProfessionals.refreshViews();
		} else if (caller instanceof DEClassRecorder || caller instanceof DEClassRemover) {
		    if (error != null && error.isErrorMapped()) DEWindowHelper.showDialogAlert(this, error.getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// For save and remove errors the activity stays open; the progress dialog
						// is closed and the result is set.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						setResult(RESULT_OK);
					}
				});
		    else retryService(getResources().getString(R.string.msg_err_save_data), caller);
		}
	}

	/**
	 * The caller could be any service, so all three loading flags are cleared before the cancel is
	 * handled like an error.
	 */
	@Override
	public void onServiceCancel(DEServiceCaller caller) {
		classesAdapter.setLoading(false);
		studentsAdapter.setLoading(false);
		professionalsAdapter.setLoading(false);
		onServiceError(caller);
	}

	/**
	 * A response that is not OK is routed to onServiceError. An OK response closes any progress
	 * dialog and is then handled by caller type.
	 */
	@Override
	public void onServiceFinish(DEServiceCaller caller) {
		if (caller.getServiceResponse().isResponseOk()) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (caller instanceof DEClassProfessionalsLoader) {
				professionalsAdapter.setLoading(false);
				professionalsAdapter.setSchool(school);
				classesAdapter.notifyDataSetChanged();
			} else if (caller instanceof DEStudentsLoader) {
				studentsAdapter.setLoading(false);
				studentsAdapter.setSchool(school);
				classesAdapter.notifyDataSetChanged();
			} else if (caller instanceof DEClassesLoader) {
				// The selection and whether a class is shown are read before setSchool, because
				// the swap replaces the list that currentClass reads.
				classesAdapter.setLoading(false);
				DEClassesLoader loader = (DEClassesLoader) caller;
				int selected = classesAdapter.getSelectedIndex();
				boolean wasShown = currentClass() != null;
				setSchool(loader.getSchool());
				// A later page keeps the shown class selected and its unsaved edits on screen.
				if (wasShown)
					classesAdapter.setSelectedIndex(selected);
				else
					putOnScreen();
			} else if (caller instanceof DEServiceCallerURLImageGet) {
				((DEServiceCallerURLImageGet) caller).getImage().saveImageThumbnail();
				classStudents.refreshViews();
				classProfessionals.refreshViews();
			} else if (caller instanceof DEClassRecorder) {
				((DEClassRecorder) caller).getClassReference().setIsNew(false);
				classProfessionals.setDataChanged(false);
				Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
				classesAdapter.refresh();
				executeNextAction();
			} else if (caller instanceof DEClassRemover) {
				Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
				refreshClassesListAfterRemoval();
			}

		} else {
			onServiceError(caller);
		}
	}

	/**
	 * Example: with 3 classes and index 2 removed, 2 classes remain, index 2 is not below 2, so
	 * index 1 is selected. After removing index 0, the index stays 0, which selectClass treats as
	 * unchanged. That is why landscape calls putOnScreen explicitly. An empty list triggers a
	 * fresh unfiltered class load and opens the drawer.
	 */
	private void refreshClassesListAfterRemoval() {
		int index = classesAdapter.getSelectedIndex();
		if (school.getClasses().size() > 0) {
			// If the old index is no longer below the class count, the last row was removed, so
			// step back one.
			if (index < school.getClasses().size()) {
				selectClass(index);
			} else {
				selectClass(--index);
			}
			if (isLandscape()) {
				putOnScreen();
			} else {
				if (!slidingPane.isOpen()) slidingPane.openPane();
			}
		} else {
			school.setCurrentSearch("", DESchool.SEARCH_CLASS);
			loadNextClasses();
			if (!slidingPane.isOpen()) slidingPane.openPane();
		}
	}

	/**
	 * All three adapters are repointed to the new model, so none keeps reading the old one.
	 */
	private void setSchool(DESchool sch) {
		school = sch;
		classesAdapter.setSchool(sch);
		professionalsAdapter.setSchool(sch);
		studentsAdapter.setSchool(sch);
	}

	/**
	 * Any index outside 0 to 2 hides every panel.
	 */
	private void showPannel(int index) {
		for (int i = 0; i < pannels.size(); i++) {
			pannels.get(i).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Two lists are equal when they have the same size and each pair is either the same reference
	 * or equal by equals. A null in the first list facing a non-null value makes them unequal.
	 * Example: [a, b] against [a, b] gives true; [a] against [a, b] gives false.
	 */
	private Boolean arrayListEquals(ArrayList<?> first, ArrayList<?> second) {
		Boolean test = false;
		if (first.size() == second.size()) {
			for (int i = 0, li = first.size(); i < li; i++) {
				if (first.get(i) == second.get(i)) continue;
				if (first.get(i) == null || !first.get(i).equals(second.get(i))) {
					return test;
				}
			}
			test = true;
		}
		return test;
	}

	/**
	 * The counts must match, and each screen student, looked up by id in the model's map, must be
	 * the very same instance. A different object with the same id therefore counts as a change.
	 */
	private boolean isStudentsChanged() {
		DEClass disciplineClass = currentClass();
		if (disciplineClass != null) {
			int size = disciplineClass.getStudents().size();
			if (size != classStudents.getValues().size()) return true;
			for (int i = 0; i < size; i++) {
				DEStudent stuS = classStudents.getValues().get(i);
				DEStudent stuC = disciplineClass.getStudents().get(stuS.getId());
				if (stuS != stuC) return true;
			}
		}
		return false;
	}

	/**
	 * A new class always counts as changed, so leaving a freshly created class always brings up
	 * the prompt. The level is compared by reference. The professionals are checked both as a list
	 * and by the component's own change test.
	 */
	private boolean isDataChanged() {
		DEClass disciplineClass = currentClass();
		if (disciplineClass != null) {
			if (disciplineClass.isNew()) return true;
			if (!className.getText().toString().equals(disciplineClass.getName())) return true;
			if (classLevel.getTag() != disciplineClass.getLevel()) return true;
			if (!arrayListEquals(classProfessionals.getValues(), disciplineClass.getProfessionals())) return true;
			if (classProfessionals.isChanged(disciplineClass.getProfessionals())) return true;
			if (isStudentsChanged()) return true;
		}
		return false;
	}

	/**
	 * True only when a class is shown and its name, professionals and students are all empty.
	 * createClass uses this to avoid stacking a second blank class.
	 */
	private boolean isEmptyClass() {
		DEClass disciplineClass = currentClass();
		return (disciplineClass != null) && className.getText().toString().isEmpty() &&
				classProfessionals.getValues().isEmpty() &&
				classStudents.getValues().isEmpty();
	}

	/**
	 * Closing the professional picker without a pick removes the still-empty class teacher entry.
	 * The return value tells whether a picker was closed, so back closes a picker before doing
	 * anything else.
	 */
	private Boolean hideSelectionPannel() {
		if (pannels.get(1).getVisibility() == View.VISIBLE) {
			if (professionalClassTeacher.getProfessionalReference() == null) {
				classProfessionals.removeObject(professionalClassTeacher);
			}
			showPannel(0);
			return true;
		} else if (pannels.get(2).getVisibility() == View.VISIBLE) {
			showPannel(0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In portrait with the drawer closed, back opens the classes list instead of leaving. Unsaved
	 * changes first go through the save prompt with ACTION_QUIT.
	 */
	@Override
	public void onBackPressed() {
		if (!hideSelectionPannel()) {
			if (isDataChanged()) {
				showConfirmSave(ACTION_QUIT);
			} else {
				if (slidingPane.isPortrait()) {
					if (slidingPane.isOpen()) {
						setResult(RESULT_OK);
						finish();
					} else {
						slidingPane.openPane();
					}
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	/**
	 * A class id of Integer.MAX_VALUE marks a class that createClass made locally. Such a class is
	 * only removed from the list; any other class is removed through the remover service.
	 */
	private void deleteClass() {
		DEClass disciplineClass = currentClass();
		if (disciplineClass != null) {
			if (disciplineClass.getClassId() == Integer.MAX_VALUE) {
				school.getClasses().remove(disciplineClass);
				refreshClassesListAfterRemoval();
			} else {
				DEClassRemover classRemover = new DEClassRemover(this, disciplineClass, school);
				classRemover.doExecute();
				showSaveProgress();
			}
		}
	}

	/**
	 * With unsaved changes, the prompt runs first and calls createClass again afterwards. The new
	 * class is flagged as new, gets the Integer.MAX_VALUE id and takes the first level by position
	 * as its default. It is appended to the list and selected; the old class has no changes at
	 * that point, so it switches directly.
	 */
	private void createClass() {
		if (isDataChanged()) {
			showConfirmSave(ACTION_CREATE);
		} else {
			if (!isEmptyClass()) {
				DEClass disciplineClass = new DEClass();
				disciplineClass.setIsNew(true);
				disciplineClass.setClassId(Integer.MAX_VALUE);
				if (school.getLevels() != null && school.getLevels().size() > 0) {
					disciplineClass.setLevel(school.getLevels().valueAt(0));
				}
				school.getClasses().add(disciplineClass);
				selectClass(school.getClasses().size()-1);
			}
		}
	}

	/**
	 * The target adapter is picked by identity. For that adapter, the loaded list is cleared, the
	 * search term is set, the selection is reset to -1 and the first page is requested.
	 */
	@Override
	public void search(String term, DESearchAndLoadAdapter adapter) {
		if (adapter == classesAdapter) {
			school.setCurrentSearch(term, DESchool.SEARCH_CLASS);
			school.getClasses().clear();
			classesAdapter.setSelectedIndex(-1);
			classesAdapter.setSchool(school);
			loadNextClasses();
		} else if (adapter == studentsAdapter) {
			school.getStudents().clear();
			school.setCurrentSearch(term, DESchool.SEARCH_STUDENT);
			studentsAdapter.setSelectedIndex(-1);
			studentsAdapter.setSchool(school);
			loadNextStudents();
		} else if (adapter == professionalsAdapter) {
			school.getProfessionals().clear();
			school.setCurrentSearch(term, DESchool.SEARCH_PROFESSIONAL);
			professionalsAdapter.setSelectedIndex(-1);
			professionalsAdapter.setSchool(school);
			loadNextProfessionals();
		}
	}

	/**
	 * The positive button saves and parks the action, which runs when the recorder succeeds. The
	 * negative button restores the widgets from the model, which discards the edits. It then drops
	 * a new unsaved class, clears the selection and runs the action at once.
	 */
	private void showConfirmSave(final int actionAfter) {
		String title = getResources().getString(R.string.msg_confirm_save_changes);
		String message = getResources().getString(R.string.msg_confirm_class_save_changes);
		String negativeText = getResources().getString(R.string.report_card_exit_without_save);
		String positiveText = getResources().getString(R.string.report_card_save_and_exit);
		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveClass();
				nextAction = actionAfter;
			}
		};
		DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				putOnScreen();
				DEClass tmpClass = currentClass();
				if (tmpClass != null && tmpClass.isNew()) {
					school.getClasses().remove(tmpClass);
					classesAdapter.setSchool(school);
					classesAdapter.setSelectedIndex(-1);
				}
				nextAction = actionAfter;
				executeNextAction();
			}
		};
		DEWindowHelper.showDialog(this, title, message, positiveText, negativeText, R.id.action_icon, positiveButtonListener, negativeButtonListener);
	}

	/**
	 * The quit branch mirrors the no-changes path of onBackPressed. The parked action is reset in
	 * every case, so each action runs at most once.
	 */
	private void executeNextAction() {
		switch (nextAction) {
		case ACTION_CREATE:
			createClass();
			break;
		case ACTION_REMOVE:
			deleteClass();
			break;
		case ACTION_SELECT:
	    	classesAdapter.setSelectedIndex(newIndex);
	    	putOnScreen();
			break;
		case ACTION_QUIT:
			if (slidingPane.isPortrait()) {
				if (slidingPane.isOpen()) {
					setResult(RESULT_OK);
					finish();
				} else {
					slidingPane.openPane();
				}
			} else {
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
		nextAction = ACTION_NONE;
	}
}
