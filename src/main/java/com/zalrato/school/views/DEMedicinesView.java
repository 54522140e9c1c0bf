/*
 * Shows a school's medicines for one date as a list, lets the user choose a status for each
 * medicine, and records the statuses through a service call. onCreate starts a DEMedicinesLoader
 * that fills the shared school object for the date, and onServiceFinish then hands that school to
 * the list adapter. When okButtonEnabled is false each status choice is recorded at once;
 * otherwise recording waits for the OK menu item. Choosing a status for a student who is not
 * present first asks for confirmation, which flags every medicine of that student to record
 * presence too. Picking a different date in the date picker reloads the list and updates the menu
 * title.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEMedicineAlarmAdapter;
import com.zalrato.school.adapters.DEMedicineStatusAdapter;
import com.zalrato.school.alarms.AlarmService;
import com.zalrato.school.controlers.DEMedicineStatusRecorder;
import com.zalrato.school.controlers.DEMedicinesLoader;
import com.zalrato.school.models.DEDiaryStatusValue;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.models.DEMedicine;
import com.zalrato.school.models.DEMedicineTimeGroup;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.text.DateFormat;
import java.util.Calendar;

public class DEMedicinesView
	extends DEImagePickActivity
	implements DEServiceFragment.ServiceCallback 
{
	/**
	 * The loader fills this school, and the recorder, the adapter and the alarm switch all read
	 * it, so every one of them works on this single instance.
	 */
	private DESchool school = new DESchool();
	private DEMedicineAlarmAdapter medicineAdapter = new DEMedicineAlarmAdapter();
	/**
	 * Replaced only when the picker returns a day whose string form differs from the current one.
	 */
	private DEDate date = new DEDate();
	/**
	 * Set by onDateSet and cleared by the picker's dismiss listener, so the screen reloads once
	 * per real date change.
	 */
	private boolean dateChanged;
	private ProgressDialog progressDialog;
	/**
	 * False means each status change is recorded immediately; true means changes wait for the OK
	 * item. It also chooses which menu resource is inflated.
	 */
	private boolean okButtonEnabled = false;
	/**
	 * Stays null until onCreateOptionsMenu runs; setDateTitle and onSwitchAlarms dereference it.
	 */
	private Menu menu = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before doInitControls, which looks up medicines_list in it.
		setContentView(R.layout.view_medicines);
		//
		DEFileManager.setContext(this);
		// Parameters
		Bundle parameters = getIntent().getExtras();
		// Without extras the screen defaults to OK-button mode; with extras but no such key,
		// getBoolean returns false and changes are recorded immediately.
		if( parameters != null )
		{
			okButtonEnabled = parameters.getBoolean("okButtonEnabled");
		}
		else
			okButtonEnabled = true;
		//Init controls
		doInitControls();
		// Load data
		DEServiceCaller loader = new DEMedicinesLoader(this, school, date);
		// The result arrives in onServiceFinish, which is where the adapter gets the school.
		loader.doExecute();
		//
		super.onCreate(savedInstanceState);
		//
		AlarmService.stopRingtone();
	}
	
	/**
	 * Sends the statuses held in school for the current date through DEMedicineStatusRecorder. The
	 * progress dialog is shown only in OK mode, so immediate recording does not block the screen.
	 */
	private void doRecordMedicines()
	{
		// Record medicines data
		DEServiceCaller loader =  new DEMedicineStatusRecorder(this, school, date); 
		loader.doExecute();
		//
		if( okButtonEnabled )
			progressDialog.show();
	}
	
	/**
	 * On confirm, every medicine of the same student id in all time groups is flagged to record
	 * presence, and in immediate mode the recording runs at once. On cancel, the status goes back
	 * to oldValue with change status UNKNOWN, so the row looks unchanged.
	 */
	private void confirmRecordPesence(final DEMedicine medicine, final Object oldValue)
	{
		Resources resources = getResources();
		DEWindowHelper.showDialog(
				this, 
				resources.getString( R.string.confirm_presence ), 
				resources.getString( R.string.no_presence_for_student ),  
				resources.getString( R.string.confirm_presence_and_medicine ),
				resources.getString( R.string.cancel ), 
				R.drawable.ic_launcher,
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DEStudent student = medicine.getStudent(); 
						if( student != null )
						{
							// All groups are scanned because one student can have medicines in
							// several time groups; a student with id 7 in two groups gets both
							// medicines flagged.
							for( DEMedicineTimeGroup grupo : school.getMedicineTimeGroups() )
							{
								for( DEMedicine m : grupo.getMedicines() )
								{
									if( m.getStudent() != null )
										if( m.getStudent().getId() == student.getId() )
											m.setRecordPresence(true);
								}
							}
						}
						if( !okButtonEnabled )
							doRecordMedicines();
					}
				}, 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DEDiaryStudentActivityStatus status = medicine.getStatus();
						status.setChangeStatus(DEServiceStatus.UNKNOWN);
						status.setStatus(oldValue);
						medicineAdapter.notifyDataSetChanged();
					}
				} 
				);
	}
	
	/**
	 * The dialog lists the activity's status values in their stored order, so the clicked index
	 * "which" selects the same entry from getStatusValues().
	 */
	private void showMedicineStatusOptions(final DEMedicine medicine)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 
		DEMedicineStatusAdapter adapter = new DEMedicineStatusAdapter();
		for( DEDiaryStatusValue value : medicine.getActivity().getStatusValues() )
			adapter.getObjects().add(value);
		// Set dialog title
		builder.setTitle(getResources().getString(R.string.medicine_options_header));
		// Define list
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		{
	           @Override
	           public void onClick(DialogInterface dialog, int which)
	           {
	        	   DEDiaryStudentActivityStatus status = medicine.getStatus();
	        	   // Captured before the overwrite so that cancelling the presence dialog can
	        	   // restore it.
	        	   Object oldValue = status.getStatus();
	        	   DEDiaryStatusValue value = medicine.getActivity().getStatusValues().get(which);
	        	   status.setStatus(value);
	        	   // Handle if record status is set only if value is different of blank
	        	   if( status.isBlankWhenLoaded() && value.getName().isEmpty() )
	        		   status.setChangeStatus(DEServiceStatus.UNKNOWN);
	        	   else
	        	   {
		        	   status.setChangeStatus(DEServiceStatus.EXCECUTING);
		        	   // Without an OK button each change is recorded right away
		        	   if( !okButtonEnabled )
		        	   {
		        		   // If the student is present or already flagged, the change is recorded
		        		   // now; otherwise the confirmation dialog records it after the user
		        		   // confirms.
		        		   if( medicine.isStudentPresent() || medicine.isRecordPresence() )
		        			   doRecordMedicines();
		        		   else
		        			   confirmRecordPesence(medicine, oldValue);
		        	   }
		        	   else
		        	   {
		        		   // If student is absent confirm is the student is present
		        		   if( !medicine.isStudentPresent() && !medicine.isRecordPresence() )
		        			   confirmRecordPesence( medicine, oldValue);
		        	   }
	        	   }
	        	   // Refreshes the row right away so it shows the new status and change state.
	        	   medicineAdapter.notifyDataSetChanged();
	           }
	    });
		// Show dialog
		builder.show();
	}
	
	private void doInitControls()
	{
		ActionBar bar = getActionBar(); 
		if( bar != null )
			bar.setDisplayHomeAsUpEnabled(true);
		// Progress Dialog
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while a load or save is running.
		progressDialog.setCancelable(false);
		// List of medicines
		ListView medicinesList = (ListView) findViewById(R.id.medicines_list);
		medicinesList.setAdapter(medicineAdapter);
		medicinesList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only DEMedicine items open the options dialog; any other item type in the
				// adapter is ignored.
				if( medicineAdapter.getItem(position) instanceof DEMedicine )
				{
					showMedicineStatusOptions((DEMedicine)medicineAdapter.getItem(position));
				}
				
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onServiceStart(DEServiceCaller fragment)
	{
		try
		{
			// The progress message is set only for the loader and for image loads that ask for the
			// high-resolution image; other callers set nothing here.
			if( fragment instanceof DEMedicinesLoader )
			{
				progressDialog.setMessage(getString(R.string.msg_medicines_data_loading));
				if( !progressDialog.isShowing() )
					progressDialog.show();
			}
			else 
				if( fragment instanceof DEServiceCallerURLImageGet )
				{
					DEServiceCallerURLImageGet imageLoader = (DEServiceCallerURLImageGet)fragment;
					if( imageLoader.getImage().isShowHighResImage() )
					{
						progressDialog.setMessage(getString(R.string.msg_medicines_data_loading));
						if( !progressDialog.isShowing() )
							progressDialog.show();
					}
				}
		}
		catch (Exception e)
		{
			new DEBug( getClass().getSimpleName(), "onServiceStart", e ).doReportBug();
		}
	}
	
	/**
	 * Shared path for failed and cancelled calls. A failed load offers a retry, and a failed image
	 * load clears its high-resolution flag.
	 */
	private void onServiceResponseError(DEServiceCaller fragment)
	{
		if( progressDialog.isShowing() )
			progressDialog.dismiss();
		if( fragment instanceof DEMedicinesLoader )
			retryLoadData(fragment);
		if( fragment instanceof DEServiceCallerURLImageGet )
		{
			DEServiceCallerURLImageGet imageLoader = (DEServiceCallerURLImageGet)fragment;
			imageLoader.getImage().setShowHighResImage(false);
		}
	}
	
	/**
	 * Retrying re-runs the same loader object. Declining closes the screen with RESULT_OK, the
	 * same as pressing back.
	 */
	private void retryLoadData(final DEServiceCaller fragment)
	{
		DEWindowHelper.showDialogConfirm(
				this, 
				getResources().getString(R.string.msg_err_medicines_data_load), 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						fragment.doExecute();
					}
				}, 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
	}
	
	@Override
	public void onServiceCancel(DEServiceCaller fragment)
	{
		onServiceResponseError(fragment);
	}
	
	@Override
	public void onServiceFinish(DEServiceCaller fragment)
	{
		if( progressDialog.isShowing() )
			progressDialog.dismiss();
		//
		if( fragment.getServiceResponse().isResponseOk() )
		{
			if( fragment instanceof DEMedicinesLoader )
			{
				// The adapter builds its rows from the school the loader just filled.
				medicineAdapter.setSchool(school);
			}
			// Has to check image must be shown 
			if( fragment instanceof DEServiceCallerURLImageGet )
			{
				DEServiceCallerURLImageGet recorder =  (DEServiceCallerURLImageGet)fragment;
				//
				((DEServiceCallerURLImageGet) fragment).getImage().saveImage();
				//
				medicineAdapter.notifyDataSetChanged();
				//
				if( recorder.getImage().isShowHighResImage() )
					recorder.getImage().showInImageViewer(this, "com.zalrato.school.fundamental");
				//
			}
			// Status recorder
			if( fragment instanceof DEMedicineStatusRecorder )
			{
				// Show a toast message
				Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT).show();
				//
				medicineAdapter.notifyDataSetChanged();
			}
		}
		else
			onServiceResponseError(fragment);
	}
	
	/**
	 * Puts the current date, in the default locale's date format, on the change-date menu item.
	 * Each null check just skips the update. It needs menu to have been set by
	 * onCreateOptionsMenu.
	 */
	private void setDateTitle()
	{
		MenuItem dateMenu = menu.findItem(R.id.menu_change_date);
		if( dateMenu != null )
		{
			DateFormat sdf = DateFormat.getDateInstance();
			if( sdf != null )
			{
				if( date != null )
				{
					Calendar calendar = date.toCalendar();
					if( calendar != null )
					{
						dateMenu.setTitle(sdf.format(calendar.getTime()));
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Reset view menu
			getMenuInflater().inflate(okButtonEnabled ? R.menu.menu_medicines_ok : R.menu.menu_medicines , menu);
			// Set alarm status
			boolean medicineAlarmsOn = DEUserPreferences.getBoolean(this, "enableMedicineAlarms");
			MenuItem alarmMenuItem = menu.findItem(R.id.menu_switch_alarm);
			if( alarmMenuItem != null )
				alarmMenuItem.setIcon( medicineAlarmsOn ? R.drawable.ic_alarm_on_white_24dp : R.drawable.ic_alarm_off_white_24dp);
			//
			this.menu = menu;
			//
			setDateTitle();
		}
		catch (Exception e)
		{
			new DEBug( getClass().getSimpleName(), "onCreateOptionsMenu", e ).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Exceptions are reported and shown in a dialog, and the method returns true for every
			// item.
			switch (item.getItemId())
			{
				case android.R.id.home:
					onBackPressed();
					break;
				case R.id.menu_change_date:
					showDatePicker();
					break;
				case R.id.menu_ok:
					// The OK item records only in OK mode; in immediate mode each change was
					// already sent.
					if( okButtonEnabled )
						doRecordMedicines();
					break;
				case R.id.menu_switch_alarm:
					onSwitchAlarms();
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			new DEBug( getClass().getSimpleName(), "onOptionsItemSelected", e ).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return true;
	}
	
	/**
	 * The inverted preference is saved first, since setAndroidAlarms reads it, then the alarms are
	 * set or cancelled and the icon and toast updated. Without an alarm menu item nothing changes.
	 */
	private void onSwitchAlarms()
	{
		MenuItem alarmMenuItem = menu.findItem(R.id.menu_switch_alarm);
		if( alarmMenuItem != null )
		{
			boolean medicineAlarmsOn = !DEUserPreferences.getBoolean(this, "enableMedicineAlarms");
			// Saves alarms preferences
			DEUserPreferences.setBoolean(this, "enableMedicineAlarms", medicineAlarmsOn);
			if( medicineAlarmsOn )
			{
				school.setAndroidAlarms(this);
			}
			else
			{
				school.cancelAndroidAlarms(this);
			}
			// Save icon
			alarmMenuItem.setIcon( medicineAlarmsOn ? R.drawable.ic_alarm_on_white_24dp : R.drawable.ic_alarm_off_white_24dp);
			//
			String message = medicineAlarmsOn ? getString( R.string.msg_alarms_enabled ) : getString( R.string.msg_alarms_disabled );
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The picker opens on the current date. onDateSet only records a change, and the reload
	 * happens in the dismiss listener once the dialog has closed.
	 */
	private void showDatePicker()
	{
		DatePickerDialog dialog = new DatePickerDialog(
				this, 
				new DatePickerDialog.OnDateSetListener() 
				{
					@Override
					public void onDateSet(DatePicker selectedDate, int year, int monthOfYear, int dayOfMonth)
					{
						try
						{
							DEDate newDate = new DEDate(selectedDate);
							// Dates are compared by their string form, so choosing the same day
							// again causes no reload.
							if( !newDate.toString().equals( date.toString() ) )
							{
								date = newDate;
								dateChanged = true;
							}
						}
						catch( Exception e )
						{
							new DEBug(getClass().getSimpleName(), "onDateSet", e).doReportBug();
						}
					}
				}, 
				date.getYear(), date.getMonth(), date.getDay() 
				);
			// Define activity
			final Activity activity = this;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if( dialog instanceof DatePickerDialog )
					{
						if( dateChanged )
						{
							dateChanged = false;
							// A new loader is made with the new date and the same school, so the
							// school's contents are reloaded for that day.
							DEServiceCaller loader = new DEMedicinesLoader(activity, school, date);
							loader.doExecute();
							// 
							setDateTitle();
						}
					}
				}
			});
			dialog.show();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back always returns RESULT_OK to the caller.
		setResult(RESULT_OK);
		finish();
	}
	
	public boolean isOkButtonEnabled()
	{
		return okButtonEnabled;
	}
	
	/**
	 * Picked images and videos are ignored on this screen.
	 */
	@Override
	protected void onPickedImage(DEImage imagePicked)
	{
	}
	@Override
	protected void onPickedVideo(DEVideo videoPicked)
	{
	}
}
