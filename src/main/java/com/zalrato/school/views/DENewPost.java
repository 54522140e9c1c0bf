/*
 * Lets the user write a text post and schedule it to the timelines chosen in a
 * DEPostScheduleHeader. The accept or confirm menu item checks the timelines and the text, then
 * savePost sends a schedulePost request through an anonymous DEServiceGenericSchool. That
 * subclass's callbacks hide the progress bar, and on success they close the screen. The
 * ServiceCallback methods of this activity do nothing, since results are handled inside the
 * service subclass.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DETimeline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DENewPost 
	extends Activity
	implements DEServiceFragment.ServiceCallback
{
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_new_post);
			//
			doInitControls();
		}
		catch( Exception e )
		{
			new DEBug( getClass().getSimpleName(), "onCreate", e ).doReportBug();
			//
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
	}
	
	private void doInitControls() throws Exception
	{
		ActionBar bar = getActionBar(); 
		if( bar != null )
			bar.setDisplayHomeAsUpEnabled(true);
		// Progress Dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
	}
	
	/**
	 * Wraps the text in the post content structure: one largeText field holding the text, the same
	 * text as search text, and an empty title and content date. A JSONException is only printed,
	 * and the partly filled object is still returned.
	 */
	private JSONObject getTextPostContent( String textPost )
	{
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject field = new JSONObject();
		//
		try
		{
			field.put("fieldIcon", "");
			field.put("fieldName", "");
			field.put("fieldType", "largeText");
			field.put("fieldContent", textPost);
			//
			array.put(field);
			//
			result.put("fields", array);
			result.put("postTitle", "");
			result.put("postSearch", textPost);
			result.put("postContentDate", "");
			//
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		//
		return result;
	}
	
	/**
	 * The progress bar is shown before the call and hidden again in both response callbacks.
	 */
	public void savePost( final String textPost )
	{
		final DEPostScheduleHeader header = (DEPostScheduleHeader) findViewById( R.id.postScheduleHeader );
		//
		final ProgressBar recordProgress = (ProgressBar)findViewById(R.id.recordProgress);
		recordProgress.setVisibility(View.VISIBLE);
		//
		DEServiceGenericSchool fragment = new DEServiceGenericSchool(this)
		{
			@Override
			public void onResponseError(DEServiceError error)
			{
				super.onResponseError(error);
				//
				recordProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void onResponseOk(JSONObject response) throws JSONException
			{
				// On success the activity finishes; the progress bar is hidden afterwards anyway.
				DENewPost.this.finish();
				//
				recordProgress.setVisibility(View.GONE);
			}
			
			// The service caller invokes this to build the request, so the timelines and schedule
			// time are read from the header when the request is made.
			@Override
			public void fillServiceParameters() throws JSONException
			{
				serviceAddress = "https://timeline-service.example/services/timeline/timelineService.php";
				serviceClassName = "timelineService";
				serviceMethodName = "schedulePost";
				//
				JSONObject data = new JSONObject();
				//
				JSONArray timelines = new JSONArray();
				// Each chosen timeline is serialized with its save method into the timelines
				// array.
				for ( DETimeline timeline : header.getTimelines() )
					timelines.put( timeline.save() );
				//
				data.put( "timelines", timelines );
				data.put( "scheduleTo", header.getPostTimestamp() );
				data.put( "idPostType", DEPost.POST_TYPE_TEXT );
				data.put( "contentJSON", getTextPostContent( textPost ) );
				//
				serviceParameters.put( "data", data );
			}
		};
		fragment.doExecute();
	}
	
	@Override
	public void onServiceStart(DEServiceCaller fragment)
	{
		
	}
	
	@Override
	public void onServiceCancel(DEServiceCaller fragment)
	{
		
	}
	
	@Override
	public void onServiceFinish(DEServiceCaller fragment)
	{
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					onBackPressed();
					break;
				// Both menu items trigger the same validate-and-save action.
				case R.id.menu_accept:
				case R.id.menu_confirm:
					DEPostScheduleHeader header = (DEPostScheduleHeader) findViewById( R.id.postScheduleHeader );
					if( header.validateTimelines() )
					{
						DEEditText timelineText = (DEEditText) findViewById(R.id.post_text);
						String textPost = timelineText.getText().toString();
						// Text that is only whitespace puts an error on the field; otherwise the
						// text is sent exactly as typed, untrimmed.
						if( !textPost.trim().isEmpty() )
						{
							savePost( textPost );
						}
						else
							timelineText.setError( getText( R.string.provide_text_content ) );
					}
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			// Menu
			getMenuInflater().inflate(R.menu.menu_school_data, menu);
		}
		catch( Exception e )
		{
			new DEBug( getClass().getSimpleName(), "onCreateOptionsMenu", e ).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return super.onCreateOptionsMenu(menu);
	}
}
