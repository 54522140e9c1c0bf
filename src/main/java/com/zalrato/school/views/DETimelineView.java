/*
 * Drives the school timeline screen: a feed of posts beside a sliding left pane that shows either
 * the followed timelines or post-type filters. Every loader and adapter shares one
 * DETimelineHolder, so a loader fills it and the activity then calls notifyDataSetChanged on the
 * adapters, mostly when onServiceFinish dispatches on the type of the finished caller. The search
 * boxes, timeline selection, the filter list and the date picker all restart the feed through
 * DEFeedLoader, while scrolling the lists pages in more posts and timelines. While resumed, the
 * activity is the messaging service's receiver, so diary and mural pushes fetch newer posts.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEFeedAdapter;
import com.zalrato.school.adapters.DETimelineAdapter;
import com.zalrato.school.adapters.DETimelineFilterAdapter;
import com.zalrato.school.controlers.DEFeedLoader;
import com.zalrato.school.controlers.DEFeedReadRecorder;
import com.zalrato.school.controlers.DEPostRecorder;
import com.zalrato.school.controlers.DEPostRemover;
import com.zalrato.school.controlers.DEResetUnreadPostCount;
import com.zalrato.school.controlers.DETimelineScreenLoader;
import com.zalrato.school.controlers.DETimelinesLoader;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;
import com.zalrato.school.models.DENewsAttachment;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DESurveyDocument;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.models.DETimelineHolder;
import com.zalrato.school.models.StatusArrayList;

import java.util.Calendar;

import org.json.JSONObject;

public class DETimelineView extends Activity implements DEServiceFragment.ServiceCallback, DEPushCallback {
    /**
     * Shared model that every loader fills and every adapter reads; the loading status of its
     * posts and followed timelines gates paging.
     */
    DETimelineHolder			 timelineHolder		 = new DETimelineHolder();
    DEFeedAdapter		 		 feedAdapter;
    DETimelineAdapter      		 timelineAdapter;
    DETimelineFilterAdapter		 filterAdapter;
    
    ListView 					 timelineList;
    ListView 					 postTypeList;
    DESearchButton				 timelineSearch;
    DESearchButton				 postSearch;
    
    /**
     * Date passed to feed loads; it is set only for the single load started from the date picker
     * and is null otherwise.
     */
    DEDate		filterDate		 = null;
    
    /**
     * Input that last held focus; scrolling the timeline menu by touch clears its focus and this
     * reference.
     */
    public DEEditText currentInputFocus = null;

    private SlidingPaneLayout 	pannel 			  = null;
    /**
     * True after a news attachment image has opened in the viewer; while set, onResume skips the
     * screen reload and loadLatestPosts does nothing, and onActivityResult clears it.
     */
    private boolean 			creatingPost 	  = false;
    
	@Override
	protected void onResume() {		
		super.onResume();
		// Registers for push callbacks only while this screen is in front; onPause undoes it.
		DEMessagingService.currentReceiver = this;
		// Returning from the attachment viewer keeps the current feed instead of reloading the
		// whole screen.
		if (!creatingPost) new DETimelineScreenLoader(this, timelineHolder).doExecute();
        timelineAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The check keeps a screen that registered itself after this one from being unregistered.
		if (DEMessagingService.currentReceiver == this) DEMessagingService.currentReceiver = null;
	}

	@Override
    protected void onCreate(Bundle bundle){
    	try{
    		super.onCreate(bundle);
    		setContentView(R.layout.view_timeline);
    		feedAdapter = new DEFeedAdapter(timelineHolder);
    		DEFileManager.setContext(this);
    		// The timeline list shows the holder's followed timelines; tapping one toggles its
    		// selection and reloads the feed for the new selection.
    		timelineAdapter = new DETimelineAdapter(){
				@Override
				public StatusArrayList<DETimeline> getTimelineList() {
					return timelineHolder.getFollowedTimelines();
				}
				@Override
				public void onTimelineSelected(DETimeline timeline) {
					timeline.setSelected(!timeline.isSelected());
					onFilterChange();
				}};
			doInitControls();
    	} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onCreate", e).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
    }
	
	private boolean isLandscape(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
    private void doInitControls() throws Exception {
    	final DETimelineView activity = this;
    	final ActionBar bar = getActionBar(); 
    	if (bar != null){
			bar.setDisplayHomeAsUpEnabled(true);
    	}
    	
    	// Post search: both searching and cancelling reload the feed from scratch, cancel with
    	// empty text, and both keep the current date filter.
    	postSearch = (DESearchButton) findViewById(R.id.search_posts_button);
    	postSearch.setSearchListener(new DESearchButton.SearchListener() {
			@Override
			public void onCancelSearch() {
				new DEFeedLoader(activity, timelineHolder, null, null, "", filterDate).doExecute();
				feedAdapter.notifyDataSetChanged();
			}
			@Override
			public void onSearch(String searchText) {
				new DEFeedLoader(activity, timelineHolder, null, null, searchText, filterDate).doExecute();
				feedAdapter.notifyDataSetChanged();
			}
			@Override
			public void onActivateSearch() {
				
			}
			@Override
			public void onDeactivateSearch() {
				
			}
		});

    	// Timeline search: cancel restores the first page of all timelines with the initial page
    	// size, clears the selected timelines and reloads the unfiltered feed; a search loads page
    	// 0 of the matching timelines.
    	timelineSearch = (DESearchButton) findViewById(R.id.search_timeline_button);
		timelineSearch.setSearchListener(new DESearchButton.SearchListener() {
			@Override
			public void onCancelSearch() {
				new DETimelinesLoader(activity, timelineHolder, null, DETimelinesLoader.INITIAL_TIMELINE_PAGE_SIZE, 0).doExecute();
				timelineHolder.clearSelectedFollowedTimelines();
				new DEFeedLoader(activity, timelineHolder, null, null, "", filterDate).doExecute();
				feedAdapter.notifyDataSetChanged();
				timelineAdapter.notifyDataSetChanged();
			}
			@Override
			public void onSearch(String searchText) {
				new DETimelinesLoader(activity, timelineHolder, searchText, DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE, 0).doExecute();
				timelineAdapter.notifyDataSetChanged();
			}
			@Override
			public void onActivateSearch() {
				
			}
			@Override
			public void onDeactivateSearch() {
				
			}
		});
    	
    	// One pane holds both the timeline list and the post-type list; the two filter menu items
    	// choose which of them is visible.
    	pannel = (SlidingPaneLayout) findViewById(R.id.timeline_pane);
    	
    	timelineList = (ListView) findViewById(R.id.timeline_left_menu);
    	timelineList.setAdapter(timelineAdapter);
    	timelineList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			@Override
			protected void onReachTop() {
			}
			@Override
			protected void onReachBottom() {
				// With 45 followed timelines and a page size of 20, this gives 45 / 20 = 2, plus
				// delta 1, plus 1 for the 5 left over, so page 4 is requested; with exactly 40 it
				// gives 2 + 1 + 0 = 3. The search text is passed along so paging stays within the
				// current timeline search.
				final int delta = 1; 
				// next page to load, counting a partially filled page as already loaded
				int currentPage = timelineHolder.getFollowedTimelines().size() / DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE + delta +
						(((timelineHolder.getFollowedTimelines().size() % DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE) > 0) ? 1 : 0);
				new DETimelinesLoader(activity, timelineHolder, timelineSearch.getSearchText(), DETimelinesLoader.TIMELINES_DEFAULT_PAGE_SIZE, currentPage).doExecute();
				timelineAdapter.notifyDataSetChanged();
			}
			// Scrolling the menu by touch drops focus from the remembered input.
			protected void onTouchScroll() {
				if (currentInputFocus != null){
					currentInputFocus.clearFocus();
					currentInputFocus = null;
				}
			}

		});

		// Post-type filter changes go to the activity's onFilterChange, which restarts the feed.
		filterAdapter = new DETimelineFilterAdapter(){
			@Override
			public void onFilterChange() {
				activity.onFilterChange();
			}};
		postTypeList = (ListView) findViewById(R.id.post_type_left_menu);
		filterAdapter.setTimelineHolder(timelineHolder);
		postTypeList.setAdapter(filterAdapter);

    	// This local holds the post feed and shadows the timelineList field, which keeps pointing
    	// at the left-menu timeline list used by the filter menu items.
    	ListView timelineList = (ListView) findViewById(R.id.timeline_list);
    	timelineList.setAdapter(feedAdapter);
    	// Reaching the top fetches newer posts and reaching the bottom fetches older ones; both
    	// methods skip the request while a feed load is already running.
    	timelineList.setOnScrollListener(new DEProgressiveLoadScrollHandler() {
			@Override
			protected void onReachTop() {
				loadLatestPosts();
			}
			@Override
			protected void onReachBottom() {
				loadOlderPosts();
			}});
    }

    private void doLoadTimeline() {
		
	}
	
    @Override
	public void onBackPressed() {
    	// Back first cancels an active post search, then closes the left pane if it is open and
    	// can slide, and only then leaves the screen; a pane that is not slideable sits beside the
    	// feed, so back does not try to close it.
    	if (postSearch.isSearchActive())
    		postSearch.cancelSearch();
    	else
    		if (pannel.isOpen() && pannel.isSlideable()){
    			pannel.closePane();
    		}else{
                super.onBackPressed();
    		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	try{
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_timeline, menu);
    	} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
		return super.onCreateOptionsMenu(menu);
	}
	
	public void newTextPost(){
    	try{
    		// Request code 0 makes onActivityResult run when the new-post screen returns, which
    		// clears creatingPost.
    		startActivityForResult(new Intent(this, DENewPost.class), 0);
    	} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
	}

	public void newPDFPost(){
		try {
			// Started without asking for a result, so onActivityResult, and its reset of
			// creatingPost, does not follow this screen.
			startActivity(new Intent(this, DECreatePostPDF.class));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void newAlbumPost(){
    	try{
    		// Started for a result like the text post, so returning also clears creatingPost.
    		startActivityForResult(new Intent(this, DEAlbumListView.class), 0);
    	} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
	}

	public void onAddPost(){
		final String ACTION_TEXT_POST = getResources().getString(R.string.text_post);
		final String ACTION_ALBUM_POST = getResources().getString(R.string.title_album);
		final String ACTION_CREATE_PDF_POST = getResources().getString(R.string.menu_create_pdf_post);
		final String ACTION_CANCEL = getResources().getString(R.string.cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The order of the actions sets the dialog positions: 0 text, 1 album, 2 PDF, 3 cancel.
		DEActionsAdapter adapter = new DEActionsAdapter();
		adapter.clearActions();
		adapter.addAction(ACTION_TEXT_POST, R.drawable.ic_text_post);
		adapter.addAction(ACTION_ALBUM_POST, R.drawable.ic_camera_black);
		adapter.addAction(ACTION_CREATE_PDF_POST, R.drawable.ic_attachment);
		adapter.addAction(ACTION_CANCEL, R.drawable.ic_action_cancel_dark);

		builder.setTitle(getResources().getString(R.string.choose_post_type));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		            case 0:
						newTextPost();
		            	break;
		            case 1:
						newAlbumPost();
		            	break;
					case 2:
						newPDFPost();
						break;
		            // Cancel at position 3 starts nothing; the dialog just closes.
		            default:
		                break;
		            }
		    	}
		});
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
	    	switch(item.getItemId()){
	    		// Up in the action bar behaves like the back button.
	    		case android.R.id.home:
		    		onBackPressed();
		    		break;
	    		case R.id.menu_add:
	    			onAddPost();
	    			break;
	    		// Both filter items toggle the same pane: if it is open, either item closes it;
	    		// otherwise the item shows its own list, hides the other one and opens the pane.
	    		case R.id.menu_filter:
	    			if (pannel.isOpen())
	    				pannel.closePane();
	    			else{
	    				timelineList.setVisibility(ListView.VISIBLE);
	    				timelineSearch.setVisibility(RelativeLayout.VISIBLE);
	    				postTypeList.setVisibility(ListView.GONE);
	    				pannel.openPane();
	    			}
	    			break;
	    		case R.id.menu_filter_post_type:
	    			if (pannel.isOpen()){
	    				pannel.closePane();
	    			}else{
	    				timelineList.setVisibility(ListView.GONE);
	    				timelineSearch.setVisibility(RelativeLayout.GONE);
	    				postTypeList.setVisibility(ListView.VISIBLE);
	    				pannel.openPane();
	    			}
	    			break;
	    		case R.id.menu_change_date:
					// The picker starts on today's date; the month is zero-based, as in Calendar.
					final Calendar c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int day = c.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// The date is set only for the feed load that onFilterChange starts,
							// then cleared, so later loads from scrolling or searching are created
							// with a null date.
							filterDate = new DEDate(view);
							onFilterChange();
							filterDate = null;
						}
					}, year, month, day);
					dialog.show();

	    			break;
	    	}
		} catch (Exception e) {
			new DEBug(this.getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
    		DEWindowHelper.showDialogUnexpectedError(this, e);
    	}
    	// True is returned for every item, including ones not handled here, so the menu event
    	// always counts as consumed.
    	return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, including a cancelled one, ends the creatingPost state so onResume reloads
		// the screen again.
		creatingPost = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onServiceStart(DEServiceCaller serviceCaller) {
		if (serviceCaller instanceof DEFeedLoader){
		}
	}

	@Override
	public void onServiceCancel(DEServiceCaller serviceCaller) {
		// A cancelled call goes through the same path as a failed response.
		onServiceResponseError(serviceCaller);
	}
	
	private void onServiceResponseError(DEServiceCaller serviceCaller){
		DEServiceResponse response = (serviceCaller != null ? serviceCaller.getServiceResponse() : null);
		if (response != null) response.getServiceError();
	}
	
	@Override
	public void onServiceFinish(DEServiceCaller serviceCaller) {
    	// Results are dispatched on the caller's type; a null caller, or a caller without a
    	// response, is ignored.
    	DEServiceResponse response = (serviceCaller != null ? serviceCaller.getServiceResponse() : null);
    	if (response != null){
    		if (response.isResponseOk()){
    				// A finished feed load refreshes both lists, then records the loaded posts as
    				// read and resets the unread post count.
    				if (serviceCaller instanceof DEFeedLoader){
   				    	timelineAdapter.notifyDataSetChanged();
    					feedAdapter.notifyDataSetChanged();
    					new DEFeedReadRecorder(this, timelineHolder).doExecute();
    					new DEResetUnreadPostCount(this).doExecute();
    				}else
    				if (serviceCaller instanceof DETimelinesLoader){
    					timelineAdapter.notifyDataSetChanged();
    					feedAdapter.notifyDataSetChanged();
    				}else
    				if (serviceCaller instanceof DETimelineScreenLoader){
    					new DEResetUnreadPostCount(this).doExecute();
    					new DEFeedReadRecorder(this, timelineHolder).doExecute();
    					timelineAdapter.notifyDataSetChanged();
    					feedAdapter.notifyDataSetChanged();
    				}else
    				if (serviceCaller instanceof DEPostRemover){
    					creatingPost = false;
    					feedAdapter.notifyDataSetChanged();
    				}else				    			
    				if (serviceCaller instanceof DEServiceCallerURLImageGet){
    					DEServiceCallerURLImageGet imageCaller = (DEServiceCallerURLImageGet) serviceCaller;
    					DEImage image = imageCaller.getImage();
    					if (imageCaller.getTag() instanceof DEPost || imageCaller.getTag() instanceof JSONObject || imageCaller.getTag() instanceof DESurveyDocument)
    						image.saveImage();
    					else
    						if (imageCaller.getTag() instanceof DENewsAttachment){
    							image.saveImage();
    							DENewsAttachment attachment = (DENewsAttachment) imageCaller.getTag();
    							// The identity check opens the viewer only for the attachment's
    							// own image; creatingPost then keeps the return from the viewer
    							// from reloading the feed.
    							if (attachment.getImage() == imageCaller.getImage()){
    								creatingPost = true;
    								attachment.showInViewer(this);
    							}
    						}else
    							image.saveImageThumbnail();
    					feedAdapter.notifyDataSetChanged();
    					timelineAdapter.notifyDataSetChanged();
    				}else				    			
    				if (serviceCaller instanceof DEPostRecorder){
    					feedAdapter.notifyDataSetChanged();
    				}
    		}else{
   		    	   	if (serviceCaller instanceof DEFeedLoader){
   		    	   		// Resetting the status to LOANDING_NONE reopens the guards in
   		    	   		// loadOlderPosts and loadLatestPosts, so further scrolling can retry.
   		    	   		timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_NONE);
   		    	   		timelineAdapter.notifyDataSetChanged();
   		    	   		feedAdapter.notifyDataSetChanged();
   		    	   	}else
	    		    if (serviceCaller instanceof DEPostRemover){
	    		    	((DEPostRemover)(serviceCaller)).getPost().setServiceStatus(DEServiceStatus.ERROR);
	    		    	// The post is given an error status before the feed redraws; a failed
	    		    	// DEPostRecorder is handled the same way just below.
	    		    	feedAdapter.notifyDataSetChanged();
	    		    }else
	    		    if (serviceCaller instanceof DEPostRecorder){
	    		    	((DEPostRecorder)(serviceCaller)).getPost().setServiceStatus(DEServiceStatus.ERROR);
	    		    	feedAdapter.notifyDataSetChanged();
	    		    }else
	    		    if (serviceCaller instanceof DETimelineScreenLoader){
	    		    	// A failed screen load clears the loading status of both posts and
	    		    	// timelines so that both lists can be paged again.
	    		    	timelineHolder.getPosts().setStatus(DETimelineHolder.LOANDING_NONE);
	    		    	timelineHolder.getFollowedTimelines().setStatus(DETimelineHolder.LOANDING_NONE);
	    		    	timelineAdapter.notifyDataSetChanged();
	    		    	feedAdapter.notifyDataSetChanged();
	    		    }else
	    		    if (serviceCaller instanceof DETimelinesLoader){
	    		    	timelineAdapter.notifyDataSetChanged();
	    		    	feedAdapter.notifyDataSetChanged();
	    		    }
	    		onServiceResponseError(serviceCaller);
    		}
    	}
	}

	public void loadOlderPosts() {
		// Needs at least two posts and no load in progress; the last post is passed as the anchor
		// for the older page.
		if (timelineHolder.getPosts().size() - 1 > 0 && timelineHolder.getPosts().getStatus() == DETimelineHolder.LOANDING_NONE){
			DEPost post = (DEPost) timelineHolder.getPosts().get(timelineHolder.getPosts().size() - 1);
			new DEFeedLoader(this, timelineHolder, post, null, postSearch.getSearchText(), filterDate).doExecute();
			feedAdapter.notifyDataSetChanged();
		}
	}

	public void loadLatestPosts() {
		// Needs at least one post, no load in progress and no open attachment viewer; the first
		// post is passed as the anchor for newer posts.
		if (timelineHolder.getPosts().size() > 0 && timelineHolder.getPosts().getStatus() == DETimelineHolder.LOANDING_NONE && !creatingPost){
			DEPost firstPost = timelineHolder.getFirstPost();
			new DEFeedLoader(this, timelineHolder, null, firstPost, postSearch.getSearchText(), filterDate).doExecute();
			feedAdapter.notifyDataSetChanged();
		}
	}

	public void onFilterChange() {
		// Restarts the feed with no anchor, using the current post search text and filterDate.
		new DEFeedLoader(this, timelineHolder, null, null, postSearch.getSearchText(), filterDate).doExecute();
    	timelineAdapter.notifyDataSetChanged();
		feedAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPushNotification(int command, JSONObject jsonObject) {
		// Only diary and mural pushes fetch newer posts, and only when the guards in
		// loadLatestPosts allow it.
		if (command == DEPushCallback.COMMAND_DIARY || command == DEPushCallback.COMMAND_MURAL){
			loadLatestPosts();
		}
	}

}
