/*
 * Shows a list of arriving trips, filtered by the classes and gates the user has picked, and keeps
 * that list current. Every load goes through loadArrivals, which starts a DEArrivalsLoader with
 * the ids of the current selections and restarts the countdown timer. The timer running out, a
 * push notification, onResume, the refresh menu item and every change to either token row all end
 * in that call. Service results come back through onServiceFinish and onServiceCancel, which
 * update the list adapter, the empty-state text and the alarm flags that onCreateOptionsMenu
 * reads. DEMessagingService.currentReceiver points at this activity between onResume and onPause.
 */
package com.zalrato.school.views;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEArrivalsAdapter;
import com.zalrato.school.adapters.DETokensAdapter;
import com.zalrato.school.controlers.DEArrivalsLoader;
import com.zalrato.school.controlers.DEArrivingAlarmsEnable;
import com.zalrato.school.controlers.DETripRemover;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;
import com.zalrato.school.models.DEArrival;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DEGate;
import com.zalrato.school.models.iDEFilterItem;
import com.zalrato.school.timer.DERefreshTimer;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class DEArrivingView extends Activity implements DEServiceFragment.ServiceCallback, DEPushCallback{

	
	DETokensAdapter classTokensAdapter;
	DETokensAdapter gateTokensAdapter;
	DEArrivalsAdapter arrivalsAdapter;
	
	View classesHeader;
	View gatesHeader;
	DETextView textNoTrips;
	
	private int measuredWidth = 0;
    private int measuredHeight = 0;
    private boolean displaySoundButton = false;
    private boolean isSoundOn = true;
	
    /**
     * Length of the countdown in DERefreshTimer's units; onTimerProgress also uses it to work out
     * the remaining value it shows.
     */
    int refreshTime = 30;
    DERefreshTimer timer = new DERefreshTimer(this, refreshTime){

		@Override
		public void onTimerProgress(int counter) {
			if(timerTextView != null){
				timerTextView.setText(new Integer(refreshTime - counter).toString());	
			};
			
		}

		@Override
		public void onTimerComplete() {
			loadArrivals();
		}};
	
	DETextView timerTextView = null;
	
	
	/**
	 * Both selection lists are read by the token adapters, changed by the filter dialogs and clear
	 * buttons, and turned into ids for each load.
	 */
	ArrayList<DEClass> selectedClasses = new ArrayList<>();
	ArrayList<DEGate> selectedGates = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.view_arriving);
		getIntent();
		doInitControls();
		
		super.onCreate(savedInstanceState);
	}
	
	    
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
    private void getScreenSize() {
        WindowManager w = getWindowManager();
        final float scale = getResources().getDisplayMetrics().density;

        if (android.os.Build.VERSION.SDK_INT >= 13)
        {
            Point size = new Point();
            w.getDefaultDisplay().getSize(size);
            measuredWidth = size.x;
            measuredHeight = size.y;

            measuredWidth = Math.round(measuredWidth / scale);
            measuredHeight = Math.round(measuredHeight / scale);
        }
        else
        {
            Display d = w.getDefaultDisplay();
            measuredWidth = d.getWidth();
            measuredHeight = d.getHeight();
        }
    }

	
	/**
	 * Builds the token adapters before the two fill calls at the end; each fill call draws an
	 * empty token row, hides its header and starts a load.
	 */
	private void doInitControls()
	{
		getScreenSize();
		ActionBar actionBar = getActionBar();
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		textNoTrips = (DETextView) findViewById(R.id.text_no_trips);
		
		classesHeader = findViewById(R.id.classes_header);
		gatesHeader = findViewById(R.id.gates_header);
		
		findViewById(R.id.clean_classes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the selection and redrawing also reloads the arrivals without any class
				// ids.
				selectedClasses.clear();
				fillClassesTokens();
			}
		}
		);
		
		findViewById(R.id.clean_gates).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedGates.clear();
				fillGatesTokens();
			}
		}
		);
		
		
		arrivalsAdapter = new DEArrivalsAdapter();
		((ListView)findViewById(R.id.arriving_list_view)).setAdapter(arrivalsAdapter);
		
		
		// The adapter reads selectedClasses directly, so the list's order decides token positions;
		// removing a token edits the list and then rebuilds the row.
		classTokensAdapter = new DETokensAdapter() {
			
			@Override
			public Object getItem(int position) {
				return selectedClasses.get(position);
			}
			
			@Override
			public int getCount() {
				return selectedClasses.size();
			}
			
			@Override
			public String getTokenName(int position) {
				return selectedClasses.get(position).getName();
			}

			@Override
			public void onRemoveToken(int position) {
				selectedClasses.remove(position);
				fillClassesTokens();
			}
		};
		
		
		gateTokensAdapter = new DETokensAdapter() {
			
			@Override
			public String getTokenName(int position) {
				return selectedGates.get(position).getName();
			}

			@Override
			public void onRemoveToken(int position) {
				selectedGates.remove(position);
				fillGatesTokens();				
			}
			
			@Override
			public int getCount() {
				return selectedGates.size();
			}
			
			@Override
			public Object getItem(int position) {
				return selectedGates.get(position);
			}
		};
		
		
		fillGatesTokens();
		fillClassesTokens();
		
	}

	/**
	 * Rebuilds every class token view from scratch, reloads arrivals with the new filter, and
	 * shows the header only when at least one class is selected.
	 */
	private void fillClassesTokens() {
		FlowLayout tokensList = (FlowLayout) findViewById(R.id.classes_tokens);
		tokensList.removeAllViews();
		
		for (int i = 0; i < classTokensAdapter.getCount(); i++) {
			View view = classTokensAdapter.getView(i, null, tokensList);
			tokensList.addView(view);
		}
		
		loadArrivals();
		classesHeader.setVisibility(selectedClasses.size() > 0 ? View.VISIBLE : View.GONE);
	}
	
	private void fillGatesTokens() {
		FlowLayout tokensList = (FlowLayout) findViewById(R.id.gates_tokens);
		tokensList.removeAllViews();
		
		for (int i = 0; i < gateTokensAdapter.getCount(); i++) {
			View view = gateTokensAdapter.getView(i, null, tokensList);
			tokensList.addView(view);
		}
		
		loadArrivals();
		gatesHeader.setVisibility(selectedGates.size() > 0 ? View.VISIBLE : View.GONE);
	}
	
		
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Handles failures and cancels according to which service call failed: load or remove errors
	 * show a toast.
	 */
	private void onServiceResponseError( DEServiceCaller aDEServiceCaller )
	{
		// pos um toast avisando o usuario
		if (aDEServiceCaller instanceof DEArrivalsLoader){
			Toast.makeText(this, R.string.msg_error_loading_trips, Toast.LENGTH_LONG).show();
		}else if (aDEServiceCaller instanceof DETripRemover){
			Toast.makeText(this, R.string.msg_error_remove_trip, Toast.LENGTH_LONG).show();
		}else if (aDEServiceCaller instanceof DEArrivingAlarmsEnable){
			// Reverses the flip that switchAlarms made before sending the request, then redraws
			// the menu so the alarm icon matches again.
			isSoundOn = !isSoundOn;
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onServiceCancel(DEServiceCaller aDEServiceCaller)
	{
		onServiceResponseError(aDEServiceCaller);
	}


	@Override
	public void onServiceStart(DEServiceCaller aDEServiceCaller)
	{
	}
	
	@Override
	public void onServiceFinish(DEServiceCaller aDEServiceCaller)
	{
		// A response that is not OK goes to the same error handling as a cancel.
		if(aDEServiceCaller.getServiceResponse().isResponseOk()){
			if (aDEServiceCaller instanceof DEArrivalsLoader){
				DEArrivalsLoader arrivalsLoader = (DEArrivalsLoader) aDEServiceCaller;
				
				// The server response decides whether the alarm menu item is shown and which state
				// it shows.
				displaySoundButton = arrivalsLoader.isDisplaySoundButton();
				isSoundOn = arrivalsLoader.isSoundOn();
				
				arrivalsAdapter.setArrivals(arrivalsLoader.getArrivals(), this);
				arrivalsAdapter.notifyDataSetChanged();
				
				// The "no trips" text appears only when the loaded list is empty.
				textNoTrips.setVisibility(arrivalsLoader.getArrivals().size() > 0 ? View.GONE : View.VISIBLE);
				
				invalidateOptionsMenu();
				Toast.makeText(this, R.string.msg_trip_loading_complete,Toast.LENGTH_SHORT).show();
			}else if (aDEServiceCaller instanceof DETripRemover){
				// After a trip is removed, reloading the list takes the trip out of view.
				loadArrivals();
				Toast.makeText(this, R.string.msg_remove_trip_copmlete,Toast.LENGTH_SHORT).show();
			}
			
			// isSoundOn was already flipped in switchAlarms, so success only needs the menu
			// redrawn.
			if (aDEServiceCaller instanceof DEArrivingAlarmsEnable){
				invalidateOptionsMenu();
			}
			
		}else{
			onServiceResponseError(aDEServiceCaller);
		}
	}
	
	
	/**
	 * The refresh item uses a custom action view, so this keeps its timer label for the countdown
	 * and passes clicks on that view to onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		
		MenuItem refreshMenuItem= menu.findItem(R.id.menu_refresh);
		RelativeLayout customMenuItem = (RelativeLayout) refreshMenuItem.getActionView();
		timerTextView = (DETextView) customMenuItem.findViewById(R.id.timer_text);
		customMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(refreshMenuItem);
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * The alarm item's visibility, icon and title come from displaySoundButton and isSoundOn, so
	 * invalidateOptionsMenu is what brings them up to date; errors are reported and shown in a
	 * dialog.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		try
		{
			getMenuInflater().inflate(R.menu.menu_arriving, menu);
	
			MenuItem alarmItem = menu.findItem(R.id.menu_switch_alarm);
			if (alarmItem != null){
				alarmItem.setVisible(displaySoundButton);
				alarmItem.setIcon(isSoundOn ? R.drawable.ic_alarm_on_white_24dp : R.drawable.ic_alarm_off_white_24dp);
				alarmItem.setTitle(isSoundOn ? R.string.alarm_on : R.string.alarm_off);
			}

		}
		catch (Exception ex)
		{
			new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		
	}
	
	/**
	 * Returns true for every item, including ids it does not handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem itemMenu)
	{
		try
		{
			switch (itemMenu.getItemId())
			{
				case android.R.id.home:
					onBackPressed();
					break;
				case R.id.menu_switch_alarm:
					switchAlarms();
	            	break;
				case R.id.menu_refresh:
					loadArrivals();
	            	break;
				case R.id.menu_filter_gate:
					showGatesFilter();
				break;
				case R.id.menu_filter_class:
					showClassesFilter();
				break;
			}
		}
		catch (Exception ex)
		{
			new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		return true;
	}
	
	/**
	 * Flips the sound state before the server answers; a failure or cancel flips it back in
	 * onServiceResponseError.
	 */
	private void switchAlarms() {
		isSoundOn = !isSoundOn;
		Toast.makeText(this, isSoundOn ? R.string.msg_enabling_arriving_alarms : R.string.msg_disabling_arriving_alarms, Toast.LENGTH_SHORT).show();
		new DEArrivingAlarmsEnable(this, isSoundOn).doExecute();
		
	}

	/**
	 * OK adds the dialog's picked items to selectedGates and redraws; Cancel changes nothing.
	 */
	private void showGatesFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DEFilterView view = (DEFilterView) getLayoutInflater().inflate(R.layout.view_filter_gates, null);
		
		builder.setTitle(getResources().getString(R.string.select_gates));
		builder.setView(view);
										
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ArrayList<iDEFilterItem> selectedItems = view.getSelectedItems();
				// Items are appended without a duplicate check, and each must be a DEGate or the
				// cast fails.
				for (iDEFilterItem item : selectedItems) {
					
					selectedGates.add((DEGate) item);
				}
				fillGatesTokens();
			}

		});
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Same flow as the gate filter, but for classes; each picked item must be a DEClass.
	 */
	private void showClassesFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DEFilterView view = (DEFilterView) getLayoutInflater().inflate(R.layout.view_filter_classes, null);
		
		builder.setTitle(getResources().getString(R.string.select_classes));
		builder.setView(view);
										
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ArrayList<iDEFilterItem> selectedItems = view.getSelectedItems();
				for (iDEFilterItem item : selectedItems) {
					selectedClasses.add((DEClass) item);
				}
				fillClassesTokens();
			}

		});
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void onBackPressed()
	{
		// The home button also comes here, so both ways out finish with RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	
	@Override
	protected void onResume() {
		// Restarts the timer, loads fresh data and registers this activity to receive push
		// messages.
		super.onResume();		
		timer.resume();
		loadArrivals();
		
		DEMessagingService.currentReceiver = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		timer.pause();
		
		// Clears the static receiver only if it still points here, so another screen that has
		// since registered stays registered.
		if (DEMessagingService.currentReceiver == this){
			DEMessagingService.currentReceiver = null;
		}
	}
	
	
	public ArrayList<DEClass> getSelectedClasses() {
		return selectedClasses;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}
	
	/**
	 * Builds the loader from the current selections, then resets the countdown so every load,
	 * manual or automatic, restarts the full interval.
	 */
	private void loadArrivals() {
		new DEArrivalsLoader(this, getSelectedClassIds(), getSelectedGateIds()).doExecute();
		timer.reset();
	}

	@Override
	public void onPushNotification(int command, JSONObject data) {
		loadArrivals();
	}

	/**
	 * Keeps the order of selectedClasses; an empty selection gives an empty list.
	 */
	public ArrayList<Integer> getSelectedClassIds() {
		ArrayList<Integer> ids = new ArrayList<>();
		for(DEClass clazz : selectedClasses){
			ids.add(new Integer(clazz.getClassId()));
		}
		
		return ids;
	}
	
	public ArrayList<Integer> getSelectedGateIds() {
		ArrayList<Integer> ids = new ArrayList<>();
		for(DEGate gate : selectedGates){
			ids.add(new Integer(gate.getIdGate()));
		}
		
		return ids;
	}

	private void hideTrip(DEArrival arrival) {
		new DETripRemover(this, arrival.getIdTrip()).doExecute();
	}


	/**
	 * Asks for confirmation first; only the positive button sends the DETripRemover request, and a
	 * successful response reloads the list.
	 */
	public void confirmRemoveTrip(final DEArrival arrival) {
		DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_confirm_trip_hide),
				new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog, int which) {
               hideTrip(arrival);
            }
        },
        new DialogInterface.OnClickListener() {
			
            public void onClick(DialogInterface dialog, int which) {}
        });
	}
}
