/*
 * Shows one class's diary for a chosen date as an expandable list, grouped either by activity or
 * by student, with an optional sliding side list for jumping to a group. Data arrives through
 * service callbacks: DEDiaryLoader fetches the whole school, either replacing it (MODE_RESET) or
 * merging into it. DEDiaryDetailsLoader refreshes one class, and onServiceFinish picks the
 * follow-up by the caller's type. Status edits go through recordStudentStatus, which either starts
 * a DEDiaryRecorder at once or, when okButtonEnabled is set, marks statuses for a batch that the
 * OK menu item sends. The shared state (school, selectedClass, diaryDate, currentViewType) is
 * saved as JSON in the instance-state bundle and in a cache file. That file is written on stop,
 * destroy or back while recordings are unfinished. Push notifications refresh the current class,
 * but wait while a diary text field is being edited.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DiaryActivitiesExpandableAdapter;
import com.zalrato.school.adapters.DiaryActivityLeftListAdapter;
import com.zalrato.school.adapters.DiaryStudentsExpandableAdapter;
import com.zalrato.school.adapters.DiaryStudentsLeftListAdapter;
import com.zalrato.school.controlers.DEDiaryDetailsLoader;
import com.zalrato.school.controlers.DEDiaryLoader;
import com.zalrato.school.controlers.DEDiaryRecorder;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEDiaryActivity;
import com.zalrato.school.models.DEDiaryStatusValue;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Implements four callback interfaces: service lifecycle from loaders and recorders, date set and
 * dialog dismiss from the date picker, and push notifications. They all act on the same diary
 * state held in the fields below.
 */
public class DEDiaryView extends Activity implements DEServiceFragment.ServiceCallback, DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener, DEPushCallback {

	/**
	 * Preference key for the last chosen view type. 0 groups by activity and any other value
	 * groups by student. onCreate reads it and setViewType writes it.
	 */
	private static String DEFAULT_DIARY_VIEW_TYPE = "DEFAULT_DIARY_VIEW_TYPE";
	private Menu menu = null;
	private DESchool school = null;
	private ExpandableListView diaryView = null;
	private ListView diaryLeftMenu = null;
	private DiaryActivityLeftListAdapter activitiesLeftAdapter = null;
	private DiaryActivitiesExpandableAdapter activitiesAdapter = null;
	private DiaryStudentsLeftListAdapter studentsLeftAdapter = null;
	private DiaryStudentsExpandableAdapter studentsAdapter = null;
	private ProgressDialog progressDialog;
	private DEDate diaryDate;
	private DEClass selectedClass = null;
	private SlidingPaneLayout pannel = null;
	/**
	 * Replaced in onServiceFinish by the loader that just finished. onResume checks isExecuting on
	 * it so that a class refresh does not start while a full load is still running.
	 */
	private DEDiaryLoader diaryLoader;
	/**
	 * Set by onDateSet only when the picked date differs from the current one. onDismiss consumes
	 * it, so the reload runs once, after the picker closes.
	 */
	private boolean dateChanged = false;
	/**
	 * Defaults to 1, which is the by-student view in setViewType.
	 */
	private int currentViewType = 1;
	/**
	 * Recorder started by onBackPressed. onServiceFinish and onServiceError compare by identity
	 * against it to choose between leaving the screen and a normal refresh.
	 */
	private DEDiaryRecorder recordAndExit = null;
	/**
	 * Unfiltered class list captured when the class dialog opens. A search puts a filtered list
	 * into school, and this field is what gets restored afterwards.
	 */
	private ArrayList<DEClass> classesListToShow;
	/**
	 * Names array for the class dialog. Its rows are built from school.getClasses(), so this array
	 * only feeds the ArrayAdapter constructor.
	 */
	private String[] classNames;
	/**
	 * Read from the launching intent. When true, edits are batched and sent by the OK menu item
	 * instead of one recorder per change.
	 */
	private boolean okButtonEnabled = false;
	/**
	 * Diary text field being edited, or null. While it is non-null, push refreshes are deferred.
	 */
	private DEDiaryEditText currentInput = null;
	/**
	 * Set by onPushNotification when a refresh arrived during editing. setCurrentInput runs the
	 * deferred refresh.
	 */
	private boolean isPushRefreshPending = false;
	/**
	 * Hides the soft keyboard through the focused view's window token. It does nothing when no
	 * view has focus.
	 */
	private void forceHideKeyboard(){		

	    View view = this.getCurrentFocus();
	    if (view != null) {  
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}  

	public DEDiaryEditText getCurrentInput() {
		return currentInput;
	}

	/**
	 * Any call, including one that clears the field with null, flushes a push refresh that was
	 * deferred while the teacher was typing.
	 */
	public void setCurrentInput(DEDiaryEditText currentInput) {
		this.currentInput = currentInput;
		// enviar atualizações da turma, que chegaram via push, porém, que não foram aplicadas porque o professor estava escrevendo.
		if( isPushRefreshPending ){
			refreshCurrentClass();
		}
		// Cleared after the refresh so that the next push during editing can defer again.
		isPushRefreshPending = false;
	}

	/**
	 * Order matters here: controls and adapters must exist before any restore, because restoring
	 * calls setSelectedClass and setViewType. The restore tries the bundle's JSON first, then the
	 * cache file, then a fresh MODE_RESET load. An exception is reported through DEBug and the
	 * screen stays as far as it got.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// Seeds the user setting to true only the first time, so a later user choice is not
		// overwritten.
		if (!DEUserPreferences.hasSetting(this, "enableDiaryApplyToAll")) {
				DEUserPreferences.setBoolean(this, "enableDiaryApplyToAll",
						true);
		}
		DEFileManager.setContext(this);
		DELogger.infoBegin(getClass().getName(), "onCreate");	    
	    setContentView(R.layout.view_diary);
	    Intent i = getIntent();
	    Bundle bundle = i.getExtras();
	    // Bundle.getBoolean yields false when the key is absent, which means immediate recording.
	    okButtonEnabled = bundle.getBoolean("okButtonEnabled");
	    // Falls back to 1, the by-student view, when no choice has been stored.
	    currentViewType = DEUserPreferences.getInt(this, DEFAULT_DIARY_VIEW_TYPE, 1);
    	try {
    		// Must run before the loader and restore steps, since those bind adapters and scroll
    		// diaryView.
    		doInitControls();
    		diaryLoader = new DEDiaryLoader(this);
    		if (savedInstanceState != null) {
    			String jsonDiary = savedInstanceState.getString("jsonDiary");
    			if( jsonDiary != null ){
	    			loadDiaryFromJSONStr( jsonDiary );
	    			// After restoring from the saved JSON, a merge-mode class refresh picks up
	    			// changes made since the state was saved.
	    			refreshCurrentClass();
    			}
    			else {
    				// loadTmpFile resets diaryDate to a new DEDate before it builds the file name,
    				// so only the file for that date is looked up.
    				if (!loadTmpFile()) {
    					doCallDiaryLoader(DEDiaryLoader.LoadMode.MODE_RESET);
    				}
    				else{
    					refreshCurrentClass();
    				}
    			}
    		} else {
				if (!loadTmpFile()) {
					doCallDiaryLoader(DEDiaryLoader.LoadMode.MODE_RESET);
				}
				else{
					refreshCurrentClass();
				}
    		}
    	} catch (Exception e) {
        	DEBug bug = new DEBug(this.getClass().getSimpleName(), "onCreate", e);
        	bug.doReportBug();
    	}
	}
	
	/**
	 * Loads the selected class at diaryDate in MODE_MERGE. onServiceStart shows no progress dialog
	 * for merge-mode details loads, so this refresh runs quietly, and onServiceFinish then calls
	 * refreshScreen(true).
	 */
	private void refreshCurrentClass(){
		DEDiaryDetailsLoader detailsLoader = new DEDiaryDetailsLoader(this,selectedClass,diaryDate);
		detailsLoader.setLoadMode( DEDiaryLoader.LoadMode.MODE_MERGE );
		detailsLoader.doExecute();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Skipped while the full loader is running, because its finish sets up the selected class
		// and view itself.
		if( !diaryLoader.isExecuting() ){
			refreshCurrentClass();
		}
		// Registers this screen as the static push receiver while it is in the foreground.
		DEMessagingService.currentReceiver = this;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Clears the receiver only if it is still this activity, so a receiver registered by
		// another screen in between is kept.
		if( DEMessagingService.currentReceiver == this ){
			DEMessagingService.currentReceiver = null;
		}
	}
	
	/**
	 * Parses the JSON layout written by onSaveInstanceState and saveTmpFile: diaryDate,
	 * diaryCurrentViewType, diaryIdSelectedClass and diaryPos, plus whatever school.saveDiary
	 * added. It throws when a key is missing or the school has no classes, because get(0) is
	 * called on the class list.
	 */
	private void loadDiaryFromJSONStr(String jsonDiaryStr ) throws Exception{
		school = new DESchool();
		JSONObject jsonDiary = new JSONObject(jsonDiaryStr);
		diaryDate = new DEDate( jsonDiary.getString("diaryDate") );
		// Apply-to-all is on only when both the user setting and the profile setting are true.
		boolean applyToAll = DEUserPreferences.getBoolean(this, "enableDiaryApplyToAll")
				&& DEUserPreferences.getBoolean(this,
						"profileEnableDiaryApplyToAll");
		school.loadDiary(jsonDiary, false, applyToAll );
		// The first class is bound before setViewType so that the by-student scroll has a class to
		// work with. The saved class replaces it below when one was recorded.
		setSelectedClass( school.getClasses().get(0) );
		setViewType( jsonDiary.getInt("diaryCurrentViewType"));
		
		int idClass = jsonDiary.getInt("diaryIdSelectedClass");
		// A value of -1 is written when no class was selected, which skips the class and position
		// restore.
		if( idClass >= 0 ){
			setSelectedClass( school.getClassById(idClass) );
			int pos = jsonDiary.getInt("diaryPos");
			diaryView.setSelectedGroup(pos);
		}
	}
	
	/**
	 * Starts a full school load for a new DEDate. The DEDiaryLoader branch of onServiceFinish
	 * handles the result, and in MODE_RESET it replaces school entirely.
	 */
	private void doCallDiaryLoader(DEDiaryLoader.LoadMode loadMode){
		diaryDate = new DEDate();
		diaryLoader.setParameters(diaryDate);
		diaryLoader.setLoadMode(loadMode);
		diaryLoader.doExecute();
	}
	
	/**
	 * In portrait, the action-bar logo takes the place of the up arrow, and home toggles the side
	 * pane in onOptionsItemSelected. In landscape, home acts as back. Both expandable adapters are
	 * always created, while the progress dialog, left adapters and left menu are created only when
	 * the layout contains the sliding panel.
	 */
	private void doInitControls() throws Exception{
	    ActionBar actionBar = getActionBar();
	    if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        if( !isLandscape() ){
	        	actionBar.setLogo(R.drawable.ic_action_pane_toolbar);
	        	actionBar.setDisplayUseLogoEnabled(true);
	        	actionBar.setDisplayHomeAsUpEnabled(false);
	        }
	    }
	    
	    activitiesAdapter = new DiaryActivitiesExpandableAdapter(this);
	    studentsAdapter = new DiaryStudentsExpandableAdapter(this);
		// Without a sliding panel, progressDialog, diaryLeftMenu and both left adapters stay null.
		// setSelectedClass checks the left adapters for that.
		pannel = (SlidingPaneLayout)findViewById(R.id.diary_sliding_panel);	    			
		if( pannel != null ){
			progressDialog = new ProgressDialog(DEDiaryView.this);
		    progressDialog.setCancelable(false);			    
			activitiesLeftAdapter = new DiaryActivityLeftListAdapter(this);
			studentsLeftAdapter = new DiaryStudentsLeftListAdapter(this);
		    diaryLeftMenu = (ListView)findViewById(R.id.diary_left_menu);    
		    diaryLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Moving focus to the left list and hiding the keyboard makes any diary text
					// field lose focus before the list jumps.
					diaryLeftMenu.requestFocus();
					forceHideKeyboard();
					// The left list's item is the group object itself. It is mapped to its index
					// in whichever expandable adapter is current, and the list scrolls there.
					Object selectedGroup = parent.getAdapter().getItem(position);
					ExpandableListAdapter expandableListAdapter = diaryView.getExpandableListAdapter();
					if( expandableListAdapter instanceof DiaryActivitiesExpandableAdapter ){
						int pos = activitiesAdapter.getGroupIndex(selectedGroup);
						diaryView.setSelectedGroup(pos);
					}
					if( expandableListAdapter instanceof DiaryStudentsExpandableAdapter ){
						int pos = studentsAdapter.getGroupIndex(selectedGroup);
						diaryView.setSelectedGroup(pos);
					}
					// In portrait the pane covers the list, so it is closed to reveal the chosen
					// group.
					if( !isLandscape() && pannel.isOpen() ){	
						pannel.closePane();						
					}
				}
			});
		}

	    diaryView = (ExpandableListView)findViewById(R.id.diary_list);

	    // A group whose last recording failed offers a resend, and returning true stops the group
	    // from toggling. A "Time" activity opens the time picker but returns false, so the default
	    // expand or collapse still happens.
	    diaryView.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent,
					View v, int groupPosition, long id) {
				if( currentInput != null ){
					if (currentInput.hasFocus()) {
						currentInput.hideKeyboard();
					}
				}
				Object group;
				if (diaryView.getExpandableListAdapter() instanceof DiaryActivitiesExpandableAdapter) {
					group = activitiesAdapter.getGroup(groupPosition);
				} else {
					group = studentsAdapter.getGroup(groupPosition);
				}
				if (group instanceof DEDiaryStudentActivityStatus) {
					DEDiaryStudentActivityStatus studentStatus = (DEDiaryStudentActivityStatus) group;
					if (studentStatus.getChangeStatus() == DEServiceStatus.ERROR) {
						confirmResendStudentStatus(studentStatus);
						return true;
					} else if (studentStatus.getDiaryActivity().getStatusType().equals("Time")) {
						showTimePicker(studentStatus, parent, groupPosition);
					}
				}
				return false;
			}
		});
	    // On every scroll callback, the keyboard is hidden if the current field allows it. Focus
	    // then moves to the list so the field no longer holds it.
	    diaryView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if( currentInput != null ){
					if( currentInput.canHideKeyboard() ){
						currentInput.hideKeyboard();
						diaryView.requestFocus();						
					}
				}
			}
		});

	    // The child position indexes the student's picker list for "Picker" activities and the
	    // activity's status values otherwise. For example, child 2 of a Picker group sets
	    // getPickers().get(2). Presence, absence and open activities trigger a full refresh, which
	    // rebinds the class to every adapter.
	    diaryView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if( currentInput != null ){
					if (currentInput.hasFocus()) {
						currentInput.hideKeyboard();
					}
				}				
				DEDiaryStudentActivityStatus studentStatus = null;				
				if (diaryView.getExpandableListAdapter() instanceof DiaryActivitiesExpandableAdapter) {
					studentStatus = (DEDiaryStudentActivityStatus) activitiesAdapter.getGroup(groupPosition);
				}
				else{
					studentStatus = (DEDiaryStudentActivityStatus) studentsAdapter.getGroup(groupPosition);
				}
				Activity contextActivity = (Activity) v.getContext();
				DEDiaryActivity diaryActivity = studentStatus.getDiaryActivity();
				if (diaryActivity.getStatusType().equals("Picker")) {
					studentStatus.setStatus(studentStatus.getPickers().get(childPosition));
				} else {
					studentStatus.setStatus(diaryActivity.getStatusValues().get(childPosition));
				}
				parent.collapseGroup(groupPosition);
				recordStudentStatus(studentStatus);
				refreshScreen( diaryActivity.isPresence() || diaryActivity.isAbsence() || diaryActivity.isOpen() );
				return false;
			}
		});


	}
	
	/**
	 * Copies the prefix and media id into a new DEImage and loads it from storage with the value
	 * 2000. Returns true only when loading succeeded and the viewer was opened.
	 */
	private boolean showHighResolutionInImageViewer(DEImage imageSized){
		DEImage scaledImage = new DEImage();
		scaledImage.setPrefix( imageSized.getPrefix() );
		scaledImage.setIdMedia( imageSized.getIdMedia() );
		if( scaledImage.loadFromSD(2000) ){
			scaledImage.showInImageViewer(this,"com.zalrato.school.fundamental");
			return true;
		}
		return false;
	}

	/**
	 * Opens a dialog with hour and minute fields. They start as the current time, or as the status
	 * value split on ':' when one exists. Watchers clamp the input while typing, confirm pads or
	 * restores the fields and stores "HH:MM", then the status is recorded and the group collapsed.
	 */
	private void showTimePicker(final DEDiaryStudentActivityStatus statusTime, ExpandableListView expandedList, final int groupPosition) {
		final Dialog dialog = new Dialog(DEDiaryView.this);
		final ExpandableListView expandableList = expandedList;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_diary_time_picker);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getDecorView().setBackgroundResource(R.color.transparent);
        Calendar c = Calendar.getInstance();

        String hour = null;
        String minute = null;
        // Zero-pads to two digits: an hour of 7 becomes "07", while 14 stays "14".
        if (String.valueOf(c.get(Calendar.HOUR_OF_DAY)).length() > 1)
        	hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        else
        	hour = "0" + c.get(Calendar.HOUR_OF_DAY); 
        
        if (String.valueOf(c.get(Calendar.MINUTE)).length() > 1)
        	minute = String.valueOf(c.get(Calendar.MINUTE));
        else
        	minute = "0" + c.get(Calendar.MINUTE);

        final DEEditText hourEditText = (DEEditText) dialog.findViewById(R.id.de_hour);
        final DEEditText minuteEditText = (DEEditText) dialog.findViewById(R.id.de_minute);
        DEButton btnCancel = (DEButton) dialog.findViewById(R.id.btn_cancel);
        final DEButton btnConfirm = (DEButton) dialog.findViewById(R.id.btn_confirm);
        // The status is cast to String. A non-empty value such as "08:30" splits into hour "08"
        // and minute "30".
        String statusStr = (String)statusTime.getStatus();
        if (!statusStr.isEmpty()) {
            String[] hours = statusStr.split(":");
            hour = hours[0];
            minute = hours[1];
        }
        hourEditText.setText(hour);
        minuteEditText.setText(minute);
        
        hourEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A two-digit hour above 23 becomes "23". A single digit from 3 to 9 cannot start
				// a valid hour, so "5" becomes "05". The setText call fires this watcher again
				// with "05", which matches neither branch.
				if (s.length() == 2 && Integer.parseInt(s.toString()) > 23) {
					hourEditText.setText("23");
					hourEditText.selectAll();
				} else if (s.length() == 1 && Integer.parseInt(s.toString()) > 2) {
					hourEditText.setText("0" + hourEditText.getText());
					hourEditText.selectAll();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
        
		minuteEditText.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A minute cannot start with 6 to 9, so "7" becomes "07". A two-digit value above 59
			// becomes "59".
			if (s.length() == 2 && Integer.parseInt(s.toString()) > 59) {
				minuteEditText.setText("59");
				minuteEditText.selectAll();
			}
			if (s.length() == 1)
				if (Integer.parseInt(s.toString()) > 5) {
					minuteEditText.setText("0" + minuteEditText.getText());
					minuteEditText.selectAll();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		// Enter confirms only on ACTION_DOWN, so one press does not confirm twice. Returning false
		// leaves the key to the default handling as well.
		minuteEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
			        if (event.getAction() == KeyEvent.ACTION_DOWN)
			        	btnConfirm.performClick();
			    }
				return false;
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

        // Copies the initial values for the confirm handler, which uses them when a field has been
        // emptied.
        final String finalHour = hour;
        final String finalMinute = minute;
        
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Normalises the hour field: "7" becomes "07", an empty field goes back to
				// finalHour, and two digits are kept as they are.
				if (hourEditText.getText().length() == 1)
					hourEditText.setText("0" + hourEditText.getText());
				else if (hourEditText.getText().length() == 0)
					hourEditText.setText(finalHour);
				else
					hourEditText.setText(hourEditText.getText());
				
				if (minuteEditText.getText().length() == 1)
					minuteEditText.setText("0" + minuteEditText.getText());
				else if (minuteEditText.getText().length() == 0)
					minuteEditText.setText(finalMinute);
				else
					minuteEditText.setText(minuteEditText.getText());
					
				// Stores a value such as "07:05", the same form the opening split expects.
				statusTime.setStatus(hourEditText.getText() + ":" + minuteEditText.getText());
				recordStudentStatus(statusTime);
				expandableList.collapseGroup(groupPosition);
				// A non-full refresh only notifies the adapters of the current view.
				refreshScreen( false );
				dialog.dismiss();
			}
		});
        dialog.show();
	}
	
	/*
	 * 	Verify if the device is in landscape mode.
	 * 		True if landscape is set or false for
	 * 		portrait.
	 */
	private boolean isLandscape(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * The positive button sends the status again through recordStudentStatus. The negative button
	 * does nothing.
	 */
	private void confirmResendStudentStatus(final DEDiaryStudentActivityStatus thisStatus) {
		DEWindowHelper.showDialogConfirm(this,
				getResources().getString(R.string.msg_err_diary_record),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
						recordStudentStatus(thisStatus);
						refreshScreen( false );
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
	}

	/**
	 * With fullRefresh, setSelectedClass runs again: it rebinds the class to every adapter, zeroes
	 * its unread count and invalidates the menu. In every case, the adapter pair for the current
	 * view type is notified.
	 */
	private void refreshScreen( boolean fullRefresh ){
		if( fullRefresh ){
			setSelectedClass(selectedClass);			
		}
		if (diaryView.getExpandableListAdapter() instanceof DiaryActivitiesExpandableAdapter) {
			activitiesLeftAdapter.notifyDataSetChanged();				
			activitiesAdapter.notifyDataSetChanged();
		}
		else{
			studentsLeftAdapter.notifyDataSetChanged();				
			studentsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Has two modes. In immediate mode, the status is marked EXCECUTING, copied to eligible
	 * students when the row is the all-students row, and sent at once by a DEDiaryRecorder. In
	 * OK-button mode, nothing is sent: the status is only marked, to be picked up by the batch.
	 * Both modes end by updating the row's visible feedback.
	 */
	public void recordStudentStatus(DEDiaryStudentActivityStatus studentStatus){
		if( studentStatus != null ){
			// The all-students row is a pseudo-student whose changes are copied to the other
			// students.
			boolean applyToAll = studentStatus.getStudent().isAllStudents();		
			
			if( !okButtonEnabled ){
				studentStatus.setChangeStatus(DEServiceStatus.EXCECUTING);									
				// se não estiver habilitado o botão de ok atualiza todos os alunos (apply to all) no front
				if(applyToAll){
					applyStatusToAllStudents(studentStatus);
				}

				// envia as informações no background para todos os alunos,
				// se o atributo "applyAll" for aplicável e for verdadeiro
				DEDiaryRecorder recorder = new DEDiaryRecorder(this);
				recorder.setParameters(diaryDate, studentStatus, selectedClass);
				recorder.doExecute();	
			}
			else{				
				Object status = studentStatus.getStatus();
				// Classifies the change for the OK batch. UNKNOWN means it is not counted as a new
				// change, and EXCECUTING means it is pending to be sent.
				if( !applyToAll && status != null && (status instanceof DEDiaryStatusValue) ){
							
					// quando existe um status do resultado padrão e o status anterior estava indefinido
					// o novo status recebe "unknown" para não ser considerado como novo status
					if( ((DEDiaryStatusValue)status).isDefault() && studentStatus.isBlankWhenLoaded() ){
						studentStatus.setChangeStatus(DEServiceStatus.UNKNOWN);
					}
					else{
						studentStatus.setChangeStatus(DEServiceStatus.EXCECUTING);			
					}
				}
				else if( (status != null) && status.toString().equals("") && studentStatus.isBlankWhenLoaded() ){
					studentStatus.setChangeStatus(DEServiceStatus.UNKNOWN);									
				}
				else{
					studentStatus.setChangeStatus(DEServiceStatus.EXCECUTING);			
				}
				if( applyToAll ){
					applyStatusToAllStudents(studentStatus);
					if( !okButtonEnabled ){
						studentStatus.setChangeStatus(DEServiceStatus.UNKNOWN);
					}
				}
				else{
					// desabilitando applyToAll para não dar erro, pois não será usado no lote de dados do OK
					studentStatus.setApplyToAll(false);
				}	
			}
			
			showDiaryRecordStatus(studentStatus);		
		}
	}
	
	/**
	 * Runs just before the OK batch. The all-students pseudo-student is looked up under the key
	 * Integer.MAX_VALUE. Each of its pending statuses for an activity without status values, which
	 * is a text activity, is copied to the other students. Chosen values were already copied when
	 * they were edited.
	 */
	private void processAllStudentsForRecording(){
		DEStudent allStudents = selectedClass.getStudents().get(Integer.MAX_VALUE);
		if( allStudents != null ){
			for (DEDiaryStudentActivityStatus activityStatus: allStudents.getDiaryStatuses() ) {
				// aplica o "apply to all" apenas aos status pendentes de
				// campos de entrada de textos
				if( activityStatus.getChangeStatus() == DEServiceStatus.EXCECUTING ){
					if( activityStatus.getDiaryActivity().getStatusValues().size() == 0 ){
						applyStatusToAllStudents( activityStatus );
					}
				}
			}
		}

	}
	
	/**
	 * Copies one status to every eligible student of the selected class, at the activity with the
	 * same id. The pseudo-student itself and health absences are skipped. In a class that tracks
	 * presence, only present, non-absent students are updated, unless the activity is presence or
	 * open.
	 */
	private void applyStatusToAllStudents( DEDiaryStudentActivityStatus studentStatus){
		DEDiaryActivity diaryActivity = studentStatus.getDiaryActivity();
		// atualiza todos os outros registros de outros estudantes no frontend
		for( int i=0; i < selectedClass.getStudents().size(); i++ ){
			DEStudent student2 = selectedClass.getStudents().valueAt(i);
			// para evitar looping infinito e a atualização do status de "All Students" pq não
			// é um aluno 
			// só atualiza os alunos que não possuem atrasos, faltas ou ausências definidos
			if( !student2.isAllStudents() 
					&& !student2.isHealthAbsence() 
					&& (!selectedClass.hasPresence() 
						|| (student2.isPresent() && !student2.isAbsent()) 
						|| diaryActivity.isPresence() || diaryActivity.isOpen()) ){
				for (DEDiaryStudentActivityStatus activityStatus2: student2.getDiaryStatuses() ) {
					// se a activity na iteração for igual a activity na atividade em que 
					// clicou no botão para atualizar todos, então atualiza
					if( activityStatus2.getDiaryActivity().getId() == diaryActivity.getId() && 
						( student2.hasDefaultValueForActivity( diaryActivity ) || activityStatus2.isApplyToAll() )
					){
						activityStatus2.setApplyToAll(true);
						activityStatus2.setStatus(studentStatus.getStatus());
						activityStatus2.setChangeStatus(DEServiceStatus.EXCECUTING);									
					}
				}						
			}
		}				
	}
				
	/**
	 * Shows the loading dialog for full loads and for reset-mode class loads. Merge-mode loads and
	 * recorders run without it. Exceptions are reported rather than thrown.
	 */
	@Override
	public void onServiceStart(DEServiceCaller serviceCaller) {
		try {
			if( serviceCaller instanceof DEDiaryLoader ){
				progressDialog.setMessage(getString(R.string.msg_diary_loading));
				if( !progressDialog.isShowing() ){
					progressDialog.show();			
				}
			}
			else if( serviceCaller instanceof DEDiaryDetailsLoader && 
					 ((DEDiaryDetailsLoader)serviceCaller).getLoadMode() == DEDiaryLoader.LoadMode.MODE_RESET ){
				progressDialog.setMessage(getString(R.string.msg_diary_loading));
				if( !progressDialog.isShowing() ){
					progressDialog.show();			
				}			
			}
		} catch (Exception e) {
        	DEBug bug = new DEBug(this.getClass().getSimpleName(), "onServiceStart", e);
        	bug.doReportBug();
		}
	}

	/**
	 * A cancelled call is handled exactly like a failed one.
	 */
	@Override
	public void onServiceCancel(DEServiceCaller serviceCaller) {
		onServiceError( serviceCaller );
	}
	
	/**
	 * Type 0 binds the activity adapters. Any other value binds the student adapters and scrolls
	 * to a student. The value is stored both in preferences and in currentViewType, so it survives
	 * restarts and is saved with the diary JSON.
	 */
	private void setViewType( int viewType ){
		if( viewType == 0 ){
	    	diaryView.setAdapter(activitiesAdapter);
	    	diaryLeftMenu.setAdapter(activitiesLeftAdapter);
	    	activitiesAdapter.notifyDataSetChanged();
	    	activitiesLeftAdapter.notifyDataSetChanged();
    	}
    	else{
    		// aplicar o "todos da turma"?
    		boolean applyAll = 
    			DEUserPreferences.getBoolean(this, "profileEnableDiaryApplyToAll") 
    			&& 
    			DEUserPreferences.getBoolean(this, "enableDiaryApplyToAll");
    		int applyAllInt = applyAll ? 1 : 0;
    		
	    	diaryView.setAdapter(studentsAdapter);
	    	diaryLeftMenu.setAdapter(studentsLeftAdapter);
	    	studentsAdapter.notifyDataSetChanged();
	    	studentsLeftAdapter.notifyDataSetChanged();
	    	// Needs at least two entries in the class's students. When apply-to-all is enabled,
	    	// index 1 of the sorted list is used instead of 0, which skips the first entry.
	    	if( selectedClass != null && selectedClass.getStudents().size() > 1 ){
	    		// faz a rolagem para o primeiro estudante
	    		DEStudent student = selectedClass.getSortedStudentsList().get( applyAllInt );
	    		int groupIndex = studentsAdapter.getGroupIndex(student);
	    		diaryView.setSelectedGroup( groupIndex );	    		
	    	}
    	}
		DEUserPreferences.setInt(this, DEFAULT_DIARY_VIEW_TYPE, viewType);
		currentViewType = viewType;
	}

	/**
	 * Sums the unread counts across all classes. onPrepareOptionsMenu uses the total to choose the
	 * class icon, and the total is 0 when no school is loaded yet.
	 */
	private int getClassesDiaryUnreadCount(){
		int total = 0;
		if( school != null ){
			for (DEClass dec : school.getClasses() ) {
				total += dec.getUnreadCount();
			}
		}
		return total;
	}
	
	/**
	 * Requires a non-null class. It zeroes the class's unread count before invalidateOptionsMenu,
	 * so onPrepareOptionsMenu runs again and the icon reflects the classes still unread.
	 */
	private void setSelectedClass( DEClass selectedClass ){
		selectedClass.setUnreadCount(0);
		this.selectedClass = selectedClass;
		activitiesAdapter.setDiaryClass(selectedClass);				    	
		studentsAdapter.setDiaryClass(selectedClass);			
		if( activitiesLeftAdapter != null ){
			activitiesLeftAdapter.setDiaryclass(selectedClass);
		}
		if( studentsLeftAdapter != null ){
			studentsLeftAdapter.setDiaryclass(selectedClass);
		}
		setClassTitle( selectedClass.getClassSubjectName() );	
		invalidateOptionsMenu();
	}
	
	/**
	 * For loaders, a retry prompt appears only when showMappedErrorMessage did not handle the
	 * error. Image fetches just refresh. An ordinary recorder refreshes, so the row shows its
	 * error state, and then shows the mapped message. The exit recorder asks whether to leave
	 * anyway.
	 */
	private void onServiceError( DEServiceCaller serviceCaller ){
    	if( progressDialog.isShowing() ){
    		progressDialog.dismiss();
    	}
		DEServiceResponse serviceResponse = serviceCaller != null ? serviceCaller.getServiceResponse() : null;
		DEServiceError serviceError = serviceResponse != null ? serviceResponse.getServiceError() : null;
		
		if( (serviceCaller instanceof DEDiaryLoader) || (serviceCaller instanceof DEDiaryDetailsLoader) ){
			if( !DEWindowHelper.showMappedErrorMessage( serviceError, this, true ) ){
				retryLoadDiary(serviceCaller);				
			}
		}
		else if( serviceCaller instanceof DEServiceCallerURLImageGet ){
			refreshScreen( false );
		}
		else if( serviceCaller instanceof DEDiaryRecorder ){
			DEDiaryRecorder recorder = (DEDiaryRecorder) serviceCaller;
			if( recordAndExit != recorder ){
				refreshScreen( false );
				DEWindowHelper.showMappedErrorMessage( serviceError, this, false );
			}
			else{
				onErrorRecordAndExit();
			}
		}
	}
	
	/**
	 * The positive button closes the screen with RESULT_OK despite the failed recording. The
	 * negative button stays, so the teacher can retry.
	 */
	private void onErrorRecordAndExit() {
		DEWindowHelper.showDialogConfirm(this, getString(R.string.msg_err_exit_diary),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
						setResult(RESULT_OK);
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
	}	

	@Override
	public void onServiceFinish(DEServiceCaller serviceCaller) {
    	if( progressDialog.isShowing() ){
    		progressDialog.dismiss();
    	}
		// A call with no response at all counts as failed, as does a response that is not ok.
		boolean serviceFailShowError = (serviceCaller.getServiceResponse() != null ? !serviceCaller.getServiceResponse().isResponseOk() : true );
		
    	if( serviceFailShowError ){ 		
			onServiceError( serviceCaller );
		}
		else if( serviceCaller instanceof DEDiaryLoader ){
			// Keeps the finished loader so that later isExecuting checks and load-mode reads refer
			// to it.
			diaryLoader = (DEDiaryLoader)serviceCaller;
			if( diaryLoader.getLoadMode() == DEDiaryLoader.LoadMode.MODE_RESET ){
				school = diaryLoader.getSchool();								
			}
			else{
				school.mergeDiary(diaryLoader.getSchool());								
			}
			if( school.getClasses().size() > 0 ){
				if( diaryLoader.getLoadMode() == DEDiaryLoader.LoadMode.MODE_RESET ){
					// After a reset, the previously selected class is found again by id in the new
					// school. Otherwise the first class is used.
					DEClass theClass = selectedClass != null ? school.getClassById( selectedClass.getClassId() ) : school.getClasses().get(0);
					setSelectedClass( theClass );
					setViewType( currentViewType );					
				}
				else{
					refreshScreen( false );			
				}
			}
			else{
				// A school with no classes cannot be shown, so the alert's button finishes the
				// screen.
				DEWindowHelper.showDialogAlert(DEDiaryView.this, getString(R.string.msg_err_diary_no_classes), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								setResult(RESULT_OK);
								finish();
							}
						});				
			}
		}
		else if( serviceCaller instanceof DEDiaryDetailsLoader ){
			// A class load changed the selected class's data, so every adapter is rebound.
			refreshScreen( true );
		}
    	else if( serviceCaller instanceof DEServiceCallerURLImageGet ){
    		DEServiceCallerURLImageGet serviceImageGet = (DEServiceCallerURLImageGet)serviceCaller;
    		DEImage image = serviceImageGet.getImage();
    		// Stores the fetched image, then redraws rows that can now display it.
    		image.saveImage();
    		refreshScreen( false );
    	}
		else if( serviceCaller instanceof DEDiaryRecorder ){
			DEDiaryRecorder recorder = ((DEDiaryRecorder) serviceCaller);
			if( recorder != recordAndExit ){
				DEDiaryStudentActivityStatus studentStatus = recorder.getStudentStatus();
				if( studentStatus != null ){
					// An all-students recording changed other students as well, so everything is
					// rebound. A Time status only needs its rows notified. Other statuses just
					// update their visible feedback.
					if( (studentStatus.getStudent() != null && studentStatus.getStudent().isAllStudents() ) ){
						refreshScreen( true );
					}
					else if( studentStatus.getDiaryActivity().getStatusType().equals("Time")){
						refreshScreen( false );
					} else {
						showDiaryRecordStatus(studentStatus);					
					}
				}				
				else{
					refreshScreen( false );
				}
			}
			else{
				// The exit recorder succeeded. super.onBackPressed bypasses this class's override,
				// so the pending-recording check is not run again.
				super.onBackPressed();
			}
		}
	}

	/**
	 * Runs the feedback update through runOnUiThread, so it takes effect on the UI thread
	 * whichever thread calls it.
	 */
	private void updateRecordFeedback( final DEServiceFeedback recordFeedback, final DEDiaryStudentActivityStatus studentStatus ){
			   	 runOnUiThread(new Runnable() {
			         public void run() {
			                recordFeedback.setStatus( studentStatus.getChangeStatus() );
			         }
			    });
	}
	
	/**
	 * Checks only the rows currently laid out in diaryView. A row is matched when its tag is the
	 * same status object, by identity, and rows off screen are not touched.
	 */
	public void showDiaryRecordStatus( DEDiaryStudentActivityStatus studentStatus ){
		int countVisibleItems = diaryView.getChildCount();
		for (int i=0; i < countVisibleItems; i++) {
			View visibleItemView = diaryView.getChildAt( i );	
			Object objTag = visibleItemView.getTag();
			if( objTag == studentStatus ){
				DEServiceFeedback recordFeedback = (DEServiceFeedback) visibleItemView.findViewById(R.id.diary_record_feedback);
				updateRecordFeedback( recordFeedback, studentStatus );
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		// Both onDestroy and onStop save or delete the cache file. Leaving the screen by any path
		// therefore keeps unsent changes for the next onCreate.
		handleUnfinishedRecordingsFile();
	    super.onDestroy();
	}
	
	@Override
	protected void onStop(){
		handleUnfinishedRecordingsFile();
	    super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState( Bundle bundle ){
		// Uses the same JSON layout as saveTmpFile. When school is still null nothing is stored,
		// and onCreate then falls back to the cache file or a fresh load.
		try {
			if( school != null ){
				JSONObject jsonDiary = new JSONObject();
				jsonDiary.put("diaryCurrentViewType", currentViewType);
				jsonDiary.put("diaryDate", diaryDate.toString());
				jsonDiary.put("diaryIdSelectedClass", selectedClass != null ? selectedClass.getClassId() : -1 );
				jsonDiary.put("diaryPos", diaryView.getFirstVisiblePosition() );
				school.saveDiary(jsonDiary);
				bundle.putString("jsonDiary", jsonDiary.toString());
			}
		} catch (Exception e) {
	    	DEBug bug = new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu",e);
	    	bug.doReportBug();
		}
	}	
	
	/**
	 * Sets the date item's title in the default locale's date format. It dereferences menu, so it
	 * is only called once onCreateOptionsMenu has stored it.
	 */
	private void setDateTitle(){
		MenuItem menuItem = menu.findItem(R.id.menu_change_date);
		if( menuItem != null ){
		    DateFormat df = DateFormat.getDateInstance();
		    if( df != null ){
			    if( diaryDate != null ){
			    	Calendar calendar = diaryDate.toCalendar();
					if( calendar != null ){
				    	menuItem.setTitle( df.format(calendar.getTime()) );
					}
			    }
		    }
		}
	}
	
	private void setClassTitle( String className ){
		if( menu != null ){
			MenuItem menuItem = menu.findItem(R.id.menu_change_class);
			if( menuItem != null ){
				menuItem.setTitle(className);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the notification icon while any class has unread diary entries, for example after a
		// push raised a count.
		MenuItem menuItem = menu.findItem(R.id.menu_change_class);
		if( getClassesDiaryUnreadCount() > 0 ){
			menuItem.setIcon( R.drawable.ic_class_action_notification);
		}
		else{
			menuItem.setIcon( R.drawable.ic_class_action);			
		}

	    return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
            // Inflate the menu; this adds items to the action bar if it is present.
		    MenuInflater inflater = getMenuInflater();
		    // The OK-button mode gets its own menu, which contains the OK item.
		    if( okButtonEnabled ){
		    	inflater.inflate(R.menu.menu_diary_ok, menu);			    	
		    }
		    else{
		    	inflater.inflate(R.menu.menu_diary, menu);
		    }
		    // Kept so that setDateTitle and setClassTitle can update item titles later.
		    this.menu = menu;
		    setDateTitle();
		    if( school != null && selectedClass != null  ){
			    setClassTitle( selectedClass.getClassSubjectName() );		    	
		    }
            
		} catch (Exception e) {
	    	DEBug bug = new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu",e);
	    	bug.doReportBug();
	    	DEWindowHelper.showDialogUnexpectedError(this,e);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
		    switch (item.getItemId()) {
			    // Sends the batch. Pending text statuses on the all-students row are copied out
			    // first, then the reprocessing recorder starts, and the progress dialog stays up
			    // until onServiceFinish or onServiceError dismisses it.
			    case R.id.menu_ok: {			    	
			    	if( currentInput != null ){
			    		// clicou no botão, então nós temos que gravar as mudanças
			    		currentInput.hideKeyboard();
			    	}
			    	if( okButtonEnabled ){
			    		processAllStudentsForRecording();					    					     
			    	}
			    	executeRecorderForOkButton();
			    	progressDialog.show();
					break;
				}
		        // In landscape, home goes back. In portrait it toggles the side pane, matching the
		        // logo set in doInitControls.
		        case android.R.id.home:{
		        	//aqui tenho a opção de fechar o menu
		        	if(isLandscape()){
		        		onBackPressed();
		        	}else{
			        	if( pannel.isOpen() ){
			        		pannel.closePane();
			        	}
			        	else{
			        		pannel.openPane();
			        	}
		        	}
					break;
		        }
		        // The chosen index is passed straight to setViewType, so item 0 of
		        // view_diary_options selects the by-activity view.
		        case R.id.menu_change_view:{						                
		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(R.string.view_diary_by)
		            	   .setItems(R.array.view_diary_options, new DialogInterface.OnClickListener() {
				           		public void onClick(DialogInterface dialog, int which) {
				           			setViewType( which );
				           		}
				           })
		                   ;
		            builder.show();
					break;
		        }
		        // Seeded from diaryDate. The reload does not happen here: onDateSet records the
		        // change and onDismiss starts it.
		        case R.id.menu_change_date:{				      
		        	DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, diaryDate.getYear(), diaryDate.getMonth(), diaryDate.getDay());
		        	datePickerDialog.setOnDismissListener(this);
		        	datePickerDialog.show();    
					break;
		        }
		        // Snapshots the class list, then builds a dialog whose adapter reads
		        // school.getClasses() directly. Search filtering swaps that list and re-sets the
		        // adapter, while picking, cancelling or clearing the search restores the snapshot.
		        case R.id.menu_change_class:{
		        	if (school != null) {
		        		classesListToShow = school.getClasses();
		        		int schoolSize = school.getClasses().size();
		        		if (schoolSize > 0) {
		        			classNames = new String[schoolSize];
		        			for (int i = 0; i < schoolSize; ++i) {
		        				classNames[i] = school.getClasses().get(i).getClassSubjectName();
		        			}
		        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        			LayoutInflater inflater = getLayoutInflater();
		        			View view = inflater.inflate(R.layout.view_timeline_list, null);
		        			builder.setView(view);

		        			builder.setTitle(getResources().getString(R.string.select_aclass));
		        			final AlertDialog dialog = builder.create();

		        			final ListView classesList = (ListView) view.findViewById(R.id.timeline_list);

		        			// Rows come from school's current class list through the overridden
		        			// count, item and view methods, not from the classNames passed here.
		        			final ArrayAdapter adapter = new ArrayAdapter(dialog.getContext(), R.id.timeline_list, classNames) {
		        				@Override
		        				public boolean hasStableIds() {
		        					return false;
		        				}

		        				@Override
		        				public View getView(int position, View convertView, ViewGroup parent) {
		        					Context c = parent.getContext();
		        					DEClass item = (DEClass) getItem(position);
		        					if (convertView == null) {
		        						final LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        						convertView = layoutInflater.inflate(R.layout.row_diary_class_select, parent, false);
		        					}

		        					final DETextView statusText = (DETextView) convertView.findViewById(R.id.class_name);
		        					statusText.setText(item.getClassSubjectName());

		        					final DETextView notificationCount = (DETextView) convertView.findViewById(R.id.notification_count);
		        					if (item.getUnreadCount() > 0) {
		        						int count = item.getUnreadCount();
		        						// The badge shows counts 1 to 9 as digits. Anything from
		        						// 10 up reads "+9", so 12 shows "+9".
		        						if (count < 10) {
		        							notificationCount.setText(String.valueOf(count));
		        						} else {
		        							notificationCount.setText("+9");
		        						}
		        						notificationCount.setVisibility(View.VISIBLE);
		        					} else {
		        						notificationCount.setVisibility(View.GONE);
		        					}

		        					return convertView;
		        				}

		        				@Override
		        				public boolean isEmpty() {
		        					return false;
		        				}

		        				// Observers are ignored. The list refreshes only when the search
		        				// listener sets the adapter again.
		        				@Override
		        				public void registerDataSetObserver(DataSetObserver observer) {
		        				}

		        				@Override
		        				public void unregisterDataSetObserver(DataSetObserver observer) {
		        				}

		        				@Override
		        				public int getCount() {
		        					return school.getClasses().size();
		        				}

		        				@Override
		        				public Object getItem(int position) {
		        					return school.getClasses().get(position);
		        				}

		        				@Override
		        				public long getItemId(int position) {
		        				return position;
		        				}

		        				@Override
		        				public boolean areAllItemsEnabled() {
		        					return true;
		        				}

		        				@Override
		        				public boolean isEnabled(int position) {
		        					return true;
		        				}

		        				@Override
		        				public int getItemViewType(int position) {
		        					return 0;
		        				}

		        				@Override
		        				public int getViewTypeCount() {
		        					return 1;
		        				}
		        			};
		        			classesList.setAdapter(adapter);

		        			final DialogInterface.OnCancelListener onCancelDialog = new DialogInterface.OnCancelListener() {
		        				@Override
		        				public void onCancel(DialogInterface dialog) {						
		        					// Cancelling puts the full list back into school.
		        					school.setClasses(classesListToShow);
		        				}
		        			};

		        			final DEDiaryView activity = this;
		        			classesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        				@Override
		        				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		        					// The position indexes the list currently in school, which is
		        					// the filtered one after a search, so the class is read before
		        					// the list is restored.
		        					DEClass theClass = school.getClasses().get(position);			    		
		        					if( selectedClass != theClass ){
		        						setSelectedClass(theClass);
		        						DEDiaryDetailsLoader loader = new DEDiaryDetailsLoader(activity, theClass, diaryDate);
		        						// A class whose diary is already loaded is merged quietly.
		        						// Otherwise it is reset, which shows the loading dialog in
		        						// onServiceStart.
		        						loader.setLoadMode(  theClass.isDiaryLoaded() ? DEDiaryLoader.LoadMode.MODE_MERGE : DEDiaryLoader.LoadMode.MODE_RESET );
		        						loader.doExecute();
		        					}
		        					// Puts the unfiltered list back into school. A search leaves
		        					// it replaced by the filtered list until this,
		        					// onCancelSearch or cancelling the dialog restores it.
		        					school.setClasses(classesListToShow);
		        					dialog.dismiss();
		        				}
		        			});
		        			dialog.setOnCancelListener(onCancelDialog);
		        			final ListView searchListView = classesList;
		        			DESearchButton searchButton = (DESearchButton) view.findViewById(R.id.search_timeline_button);
		        			searchButton.setSearchListener(new DESearchButton.SearchListener() {
		        				@Override
		        				public void onDeactivateSearch() {
		        				}

		        				@Override
		        				public void onCancelSearch() {
		        					try {
		        						school.setClasses(classesListToShow);
		        						searchListView.setAdapter(adapter);
		        					} catch (Exception e) {
		        						e.printStackTrace();
		        					}
		        				}

		        				@Override
		        				public void onActivateSearch() {
		        				}

		        				// Case-insensitive substring filter over the snapshot: "mat"
		        				// matches any class whose subject name contains "Mat" or "MAT".
		        				// The result is installed into school so that the adapter shows
		        				// it.
		        				@Override
		        				public void onSearch(String text) {
		        					try {
		        						ArrayList<DEClass> newClasses = new ArrayList<DEClass>();
		        						int size = classesListToShow.size();
		        						classNames = new String[size];
		        						for (int i = 0; i < size; ++i) {
		        							if (classesListToShow.get(i).getClassSubjectName().toLowerCase().contains(text.toLowerCase())) {
		        								newClasses.add(classesListToShow.get(i));
		        								classNames[i] = classesListToShow.get(i).getClassSubjectName();
		        							}
		        						}
		        						school.setClasses(newClasses);
		        						searchListView.setAdapter(adapter);	
		        					} catch (Exception e) {
		        						e.printStackTrace();
		        					}
		        				}
		        			});
		        			dialog.show();
		        		}
		        	}
		        	break;
		        }	        
				default:
					break;
		    }
		} catch (Exception e) {
	    	DEBug bug = new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected",e);
	    	bug.doReportBug();
	    	DEWindowHelper.showDialogUnexpectedError(this,e);
		}
	    return true;
	}

	/**
	 * Dates are compared by their string form, and only a real change sets dateChanged. The load
	 * itself waits for the dialog to close.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		try {
			DEDate newDate = new DEDate( view );
			if( !newDate.toString().equals(diaryDate.toString()) ){
				diaryDate = newDate;
				dateChanged = true;
			}
		} catch (Exception e) {
	    	DEBug bug = new DEBug(this.getClass().getSimpleName(), "onDateSet",e);
	    	bug.doReportBug();
		}
	}

	/**
	 * Only the date picker's dismiss matters here. A changed date starts a class load for the new
	 * date and updates the date title.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if( dialog instanceof DatePickerDialog ){
			if( dateChanged ){
				dateChanged = false;
				DEDiaryDetailsLoader loader = new DEDiaryDetailsLoader(this,selectedClass,diaryDate);
				loader.doExecute();
				setDateTitle();
			}
		}
	}	
	/**
	 * The positive button runs the same failed caller again. The negative button closes the screen
	 * with RESULT_OK.
	 */
	private void retryLoadDiary( final DEServiceCaller caller ){
			DEWindowHelper.showDialogConfirm(
				this, 
				getResources().getString(R.string.msg_err_diary_load),
				new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int buttonId) {
						caller.doExecute();
	           		}
	           	},
	           	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						setResult(RESULT_OK);
						finish();
					}
	           	});
	}
	/**
	 * Starts a recorder that reprocesses the selected class's pending and failed statuses for
	 * diaryDate. All-students handling is enabled only in immediate mode. The recorder is returned
	 * so that onBackPressed can remember it as recordAndExit.
	 */
	private DEDiaryRecorder executeRecorderForOkButton(){
		DEDiaryRecorder recorder = new DEDiaryRecorder(this);
		recorder.setAllStudentsEnabled(!okButtonEnabled);
		recorder.setParametersForReprocessingErrors(diaryDate, selectedClass);
		recorder.doExecute();
		return recorder;
	}
	
	public File getTmpFile(){
		// The name combines school hash, register code and date string, so each school, user and
		// date has its own file in the cache directory.
		return new File( getCacheDir(), "diary_" + DEUserPreferences.getSchoolHash(this) + DEUserPreferences.getRegisterCode(this) + diaryDate.toString() );
	}
	
	/**
	 * Writes the same JSON as onSaveInstanceState to the cache file. A failure is only reported,
	 * and the file may then be missing or partial.
	 */
	public void saveTmpFile(){
		try {
			File diaryTmpFile = getTmpFile();
			FileOutputStream fos = new FileOutputStream( diaryTmpFile );
			JSONObject jsonDiary = new JSONObject();
			jsonDiary.put("diaryCurrentViewType", currentViewType);
			jsonDiary.put("diaryDate", diaryDate.toString());
			jsonDiary.put("diaryIdSelectedClass", selectedClass != null ? selectedClass.getClassId() : -1 );
			jsonDiary.put("diaryPos", diaryView.getFirstVisiblePosition() );
			school.saveDiary(jsonDiary);
			fos.write( jsonDiary.toString().getBytes() );
			fos.close();	
		}
		catch (Exception e) {
			DEBug bug = new DEBug(this.getClass().getSimpleName(), "saveTmpFile",e);
			bug.doReportBug();
		}
	}
	
	/**
	 * Returns true only when the file existed and its JSON loaded. Any exception is reported and
	 * false is returned, and onCreate then starts a full load.
	 */
	public boolean loadTmpFile(){
		try {
			diaryDate = new DEDate();
			File diaryTmpFile = getTmpFile();
			if( diaryTmpFile.exists() ){
				FileInputStream fis = new FileInputStream( diaryTmpFile );
				// The buffer is sized to the whole file, which is read in one call.
				byte[] data = new byte[ (int) diaryTmpFile.length() ];
				try {
					fis.read( data );
				} finally {
					fis.close();
				}
				loadDiaryFromJSONStr( new String(data) );
				return true;
			}
		}
		catch (Exception e) {
			DEBug bug = new DEBug(this.getClass().getSimpleName(), "loadTmpFile",e);
			bug.doReportBug();
		}
		return false;
	}
	/**
	 * The file is kept only while unfinished recordings exist. Otherwise it is deleted, so an old
	 * copy is not restored over fresh data.
	 */
	private void handleUnfinishedRecordingsFile(){
		if( school != null && school.hasUnfinishedStatusRecordings() ){
			saveTmpFile();
		}
		else{
			File tmoDiaryFile = getTmpFile();
			if( tmoDiaryFile != null && tmoDiaryFile.exists() ){
				tmoDiaryFile.delete();
			}
		}		
	}

	/**
	 * With unfinished recordings, OK-button mode saves them to the cache file and leaves.
	 * Immediate mode starts the exit recorder and stays until its callback closes the screen. With
	 * nothing pending, the cache file is deleted before leaving.
	 */
	@Override
	public void onBackPressed(){
		// se houver alguma mudança para gravar
		if( school != null && school.hasUnfinishedStatusRecordings() ){
			if( okButtonEnabled ){
				saveTmpFile();
			}
			else{
				recordAndExit = executeRecorderForOkButton();
				progressDialog.show();
				return;
			}
		}
		else{
			File tmoDiaryFile = getTmpFile();
			if( tmoDiaryFile.exists() ){
				tmoDiaryFile.delete();
			}
		}
		super.onBackPressed();
	}
	
	public boolean isOkButtonEnabled(){
		return okButtonEnabled;
	}

	@Override
	public void onPushNotification(int command, JSONObject jsonData) {
		// Only the diary command is handled. While a field is being edited, the refresh waits
		// until setCurrentInput is next called.
		if( command == DEPushCallback.COMMAND_DIARY ){
			if( currentInput == null ){
				refreshCurrentClass();
			}
			else{
				isPushRefreshPending = true;
			}
		}
	}
}
