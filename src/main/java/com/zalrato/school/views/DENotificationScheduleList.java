/*
 * Shows a paged, searchable list of notification schedules fetched as JSON. loadMoreItems asks for
 * the next page using an offset equal to the rows already held and appends the returned "data"
 * rows to the adapter. isLoading keeps at most one request running at a time. loadGeneration
 * discards answers to requests made before search or onResume reset the list. Tapping a row, or
 * the new menu item, opens DENotificationScheduleItem; a result reporting a saved and sent
 * schedule shows a toast and closes this screen.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DENotificationScheduleListAdapter;
import com.zalrato.school.controlers.DEServiceGenericSchool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DENotificationScheduleList extends Activity
{
	private String searchText = "";
	private DENotificationScheduleListAdapter adapter = new DENotificationScheduleListAdapter();
	/**
	 * True while a request is outstanding; repeated bottom-of-list scroll events then send no
	 * extra requests.
	 */
	private boolean isLoading = false;
	/**
	 * Bumped on every reset. Each request captures the value when it starts and ignores its
	 * response if the value has changed since.
	 */
	private int loadGeneration = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.view_notification_schedule_list);

		ListView listNotificationSchedules = (ListView)findViewById(R.id.notificationScheduleList);

		listNotificationSchedules.setAdapter(adapter);
		
		listNotificationSchedules.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long id) 
			{
				try 
				{
					JSONObject notificationSchedule = (JSONObject) adapter.getItem(position);
					
					Intent intent = new Intent(DENotificationScheduleList.this, DENotificationScheduleItem.class);
					// If the row lacks "idNotificationSchedule", getInt throws, the catch below
					// only prints it, and nothing opens.
					intent.putExtra("idNotificationSchedule", notificationSchedule.getInt("idNotificationSchedule"));
					
					// onActivityResult does not check this request code; it looks only at the
					// result code and extras.
					startActivityForResult(intent, 5555555);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		listNotificationSchedules.setOnScrollListener(new DEProgressiveLoadScrollHandler()
		{
			@Override
			protected void onReachTop()
			{
			}
			
			@Override
			protected void onReachBottom()
			{
				loadMoreItems();
			}
		});
	}
	
	public void search(String param)
	{
		searchText = param;
		
		// The reset runs on the UI thread, where the adapter and the list are handled, so search
		// may be called from elsewhere.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.setItems(new JSONArray());
				// Bump the generation first so the answer to any request still in flight is
				// dropped. Then clear isLoading so that request does not block the fresh load.
				loadGeneration++;
				isLoading = false;
				
				loadMoreItems();
			}
		});
	}
	
	private void loadMoreItems()
	{
		if (isLoading)
		{
			return;
		}
		isLoading = true;
		final int generation = loadGeneration;
		
		final ProgressBar progress = (ProgressBar)findViewById(R.id.loading_progress);
		
		progress.setVisibility(View.VISIBLE);
		
		new DEServiceGenericSchool(DENotificationScheduleList.this)
		{
			@Override
			public void fillServiceParameters() throws JSONException 
			{
				serviceAddress = "https://api.example/services/school/notifications";
				serviceClassName = "notifications";
				serviceMethodName = "getNotificationSchedules";
				// The offset is the number of rows already held. For example, after 20 rows the
				// next request starts at 20, and right after a reset it is 0.
				serviceParameters.put("pageOffset", adapter.getItems().length());
				serviceParameters.put("search", searchText);
			};
			
			@Override
			public void onResponseOk(JSONObject response) throws JSONException 
			{
				// A stale response returns without touching isLoading or the progress bar, because
				// the reset already cleared the flag and the newer request owns the spinner.
				if (generation != loadGeneration)
				{
					return;
				}
				isLoading = false;
				
				// A response without "data" appends nothing but still ends the loading state, so
				// the next scroll to the bottom can try again.
				if (response.has("data"))
				{
					JSONArray dataArray = response.getJSONArray("data");
					
					for (int i = 0; i < dataArray.length(); i++)
					{
						JSONObject jsonObject = dataArray.getJSONObject(i);
						adapter.getItems().put(jsonObject);
					}
					
					adapter.notifyDataSetChanged();
				}
				
				progress.setVisibility(View.GONE);
			};
			
			@Override
			public void onResponseError(DEServiceError error)
			{
				super.onResponseError(error);
				
				// Stale errors are ignored the same way as stale responses.
				if (generation != loadGeneration)
				{
					return;
				}
				isLoading = false;
				
				progress.setVisibility(View.GONE);
			}
		}.doExecute();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The list reloads from offset 0 on every resume, including the first start and each
		// return from DENotificationScheduleItem, so edits made there appear.
		adapter.setItems(new JSONArray());
		loadGeneration++;
		isLoading = false;
		
		loadMoreItems();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch(item.getItemId())
			{
				case R.id.notification_schedule_new:
				{
					Intent intent = new Intent(this, DENotificationScheduleItem.class);
					// Id 0 marks a new schedule, whereas rows pass their stored id.
					intent.putExtra("idNotificationSchedule", 0);
					
					startActivityForResult(intent, 5555555);
					break;
				}
				case android.R.id.home:
					onBackPressed();
					break;
			}
		}
		catch (Exception e)
		{
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_notification_schedule_list, menu);
		}
		catch (Exception e)
		{
			new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK)
		{
			try
			{
				// If data or its extras are missing, or "status" is absent, the resulting
				// exception is only printed by the catch below. getBoolean gives false when
				// "isSent" is absent.
				String status = data.getExtras().getString("status");
				Boolean isSent = data.getExtras().getBoolean("isSent");
				
				if (status.equals("saved") && isSent)
				{
					Toast.makeText(this, R.string.msg_schedule_notifications_sent, Toast.LENGTH_SHORT).show();
					// After a schedule is saved and sent, the list itself closes too.
					onBackPressed();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
