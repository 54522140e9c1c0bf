/*
 * Activity for composing a post whose content is a single picked PDF and scheduling it to
 * timelines. A picked file becomes the only entry of the attachments JSON array and is shown as a
 * removable token. Saving runs three requests in a fixed order: getUploadUrls fetches an upload
 * address plus download data, doUpload sends the file, and createPost schedules the post with
 * content built from those values, finishing the activity on success. Editing is disabled during
 * the save and re-enabled when the URL request or the upload is cancelled. A visible progress bar
 * doubles as the busy flag that blocks a second save.
 */
package com.zalrato.school.views;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEButton;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DETokensAdapter;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.controlers.DETimelinesToPublishLoader;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DETimeline;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DECreatePostPDF extends DEImagePickActivity implements DEServiceFragment.ServiceCallback {
	ProgressBar loadingProgress;
	DETokensAdapter attachmentsAdapter;
	FlowLayout attachmentTokens;
	DEEditText postTitle;
	DESelectTimeline selectTimelineControl;
	/**
	 * Holds at most one attachment object with ids, original name, MIME type, file path and a
	 * DEUploadFile under "uploadFile"; getUploadUrls later adds "downloadUrl" and overwrites
	 * "filePath".
	 */
	JSONArray attachments = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_create_pdf_post);
		
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);
        
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        attachmentTokens = (FlowLayout) findViewById(R.id.attachment_tokens);
		postTitle = (DEEditText) findViewById(R.id.postTitle);
        
        initAttachments();
	}

	@Override
	protected void onSelectUri(Uri selectedUri) throws Exception {
		// A fresh array replaces the old one, so picking a second file replaces the first instead
		// of adding to it.
		attachments = new JSONArray();
		
		String mimeType = getMimeType(selectedUri);
		String originalFileName = getFileName(selectedUri);
		JSONObject nextAttachment = new JSONObject();
		nextAttachment.put("idAttachment", 0);
		nextAttachment.put("idMedia", 0);
		nextAttachment.put("originalFileName", originalFileName);
		nextAttachment.put("mimeType", mimeType);
		nextAttachment.put("filePath", "");
		// The DEUploadFile object itself is stored under "uploadFile"; getUploadUrls and doUpload
		// cast it back from there.
		nextAttachment.putOpt("uploadFile", new DEUploadFile(selectedUri, mimeType));
		attachments.put(nextAttachment);
		
		fillAttachmentTokens();
	}

	@Override
	protected void onPickedImage(DEImage image) {
		
	}

	@Override
	protected void onPickedVideo(DEVideo video) {
		
	}

	private void initAttachments() {
		// The adapter reads straight from attachments, so fillAttachmentTokens must run after
		// every change to the array to rebuild the token views.
		attachmentsAdapter = new DETokensAdapter() {				
			@Override
			public void onRemoveToken(int index) {
				attachments.remove(index);
				fillAttachmentTokens();
			}
			
			@Override
			public String getTokenName(int index) {
				// An attachment whose name cannot be read shows as an empty token label.
				try {
					return attachments.getJSONObject(index).getString("originalFileName");
				} catch (JSONException e) {
					e.printStackTrace();
					return "";
				}
			}
			
			@Override
			public int getCount() {
				return attachments.length();
			}

			@Override
			public Object getItem(int index) {
				try {
					return attachments.get(index);
				} catch (JSONException e) {
					e.printStackTrace();
					return new JSONObject();
				}
			}
		};			
		
		DEButton buttonAttachment = (DEButton) findViewById(R.id.add_attachment);
		buttonAttachment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				doPickFile("application/pdf");
			}
		});
	}

	void fillAttachmentTokens() {
		// Tokens are rebuilt from scratch each time: all children are removed, then one view is
		// added per attachment.
		attachmentTokens.removeAllViews();
		
		for (int i=0; i<attachmentsAdapter.getCount(); i++) {
			View viewToken = attachmentsAdapter.getView(i, null, attachmentTokens);
			attachmentTokens.addView(viewToken);
		}
	}

	private void askToSave() {
		// Going back with an attachment asks for confirmation. Confirming starts the same save as
		// the accept item; declining, or having no attachment, just leaves.
		if (attachments.length() > 0)
			DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_confirm_schedule_save), 
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DEPostScheduleHeader scheduleHeader = (DEPostScheduleHeader) findViewById(R.id.postScheduleHeader);
							// A visible progress bar means a save is already running, so
							// confirming does nothing then.
							if (scheduleHeader.validateTimelines() && (loadingProgress.getVisibility() == View.GONE)) {
								enableEdit(false);
								getUploadUrls();
							}
						}
					}, 
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					});
		else
			onBackPressed();
	}
	
	private void enableAttachmentTokens(boolean enabled) {
		FlowLayout layoutToken = (FlowLayout) findViewById(R.id.attachment_tokens);
		
		for (int i=0; i<layoutToken.getChildCount(); i++) {
			View childToken = layoutToken.getChildAt(i);
			
			// Token views may lack the shape or the delete button; either missing part is skipped.
			LinearLayout tokenShape = (LinearLayout) childToken.findViewById(R.id.token_shape);
			if (tokenShape != null)
				tokenShape.setBackgroundResource(enabled ? R.drawable.filter_token_shape : R.drawable.filter_token_shape_disabled);
			
			ImageButton deleteToken = (ImageButton) childToken.findViewById(R.id.delete_token);
			if (deleteToken != null)
				deleteToken.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	private void enableEdit(boolean enabled) {
		enableAttachmentTokens(enabled);
		postTitle.setEnabled(enabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
			// Home goes through askToSave. Accept first validates timelines, then needs an
			// attachment and no running save; with no attachment a toast asks for one.
			switch (item.getItemId()) {
				case android.R.id.home:
					askToSave();
					break;
				case R.id.menu_accept:
					DEPostScheduleHeader scheduleHeader = (DEPostScheduleHeader) findViewById(R.id.postScheduleHeader);
					if (scheduleHeader.validateTimelines()) {
						if ((attachments.length() > 0) && (loadingProgress.getVisibility() == View.GONE)) {
							enableEdit(false);
							getUploadUrls();
						}
						else
							Toast.makeText(this, R.string.add_pdf_attachment, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
		catch (Exception ex) {
			// Any exception here is reported as a bug and shown as an error dialog, and the method
			// still returns true.
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected",ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		
		return true;
	}

	private void createPost() {
		final DEPostScheduleHeader scheduleHeader = (DEPostScheduleHeader) findViewById(R.id.postScheduleHeader);
		// The progress bar is already visible from getUploadUrls; setting it again keeps the busy
		// state across the last request.
		loadingProgress.setVisibility(View.VISIBLE);
		
		new DEServiceGenericSchool(this) {				
			@Override
			public void onResponseOk(JSONObject jsonResult) throws JSONException {
				// On success the activity finishes; editing is not re-enabled because the screen
				// is closing.
				finish();
				loadingProgress.setVisibility(View.GONE);						
			}			
			
			@Override
			public void onResponseError(DEServiceError serviceError) {
				super.onResponseError(serviceError);				
				loadingProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress="https://backend.example/services/timeline/timelineService.php";
				serviceClassName="timelineService";
				serviceMethodName="schedulePost"; 
				
				JSONObject data = new JSONObject();
				JSONArray timelines = new JSONArray();
				
				for (DETimeline nextTimeline : scheduleHeader.getTimelines()) {
					// Each selected timeline is serialised through its save() method into the
					// "timelines" array.
					timelines.put(nextTimeline.save());
				}

				data.put("timelines", timelines);
				data.put("scheduleTo", scheduleHeader.getPostTimestamp());
				data.put("idPostType", DEPost.POST_TYPE_PDF);
				// getPostContent returns null if the attachment lacks "downloadUrl", "filePath" or
				// "originalFileName".
				data.put("contentJSON", getPostContent());
				
				serviceParameters.put("data", data);
			}
		}.doExecute();
	}

	private void doUpload() {
		try {
			// Only the first attachment is uploaded, which matches the single attachment the array
			// can hold.
			JSONObject nextAttachment = attachments.getJSONObject(0);
			if (nextAttachment != null) {
				DEUploadFile uploadFile = (DEUploadFile) nextAttachment.get("uploadFile");
				new DEServiceCallerFileSet(new DEServiceFragment.ServiceCallback() {
					@Override
					public void onServiceFinish(DEServiceCaller serviceCaller) {
						// Scheduling starts only once the upload caller reports finish, so the
						// post is created after the file transfer ends.
						createPost();
					}
					
					@Override
					public void onServiceCancel(DEServiceCaller serviceCaller) {
						// On cancel, the busy indicator is hidden and editing comes back, so the
						// user can retry the save.
						loadingProgress.setVisibility(View.GONE);
						enableEdit(true);
					}

					@Override
					public void onServiceStart(DEServiceCaller serviceCaller) {
					}
				}, this, uploadFile).doExecute();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject getPostContent() {
		try {
			DEDate currentDate = new DEDate();
			String name = postTitle.getText().toString();
			
			JSONObject attachment = attachments.getJSONObject(0);
			JSONObject postContent = new JSONObject();
			JSONObject content = new JSONObject();

			content.put("name", name);
			content.put("fileURL", attachment.getString("downloadUrl"));
			content.put("schoolFileName", attachment.getString("filePath"));
			// The thumbnail address swaps every ".pdf" in the download address for ".png", e.g.
			// "report.pdf" becomes "report.png".
			content.put("thumbnailURL", attachment.getString("downloadUrl").replace(".pdf", ".png"));			
			postContent.put("content", content);
			postContent.put("postTitle", name);
			// Search text joins the date string, the title and the original file name with single
			// spaces.
			postContent.put("postSearch", String.format("%s %s %s", currentDate.toString(), name, attachment.getString("originalFileName")));
			postContent.put("postContentDate", currentDate.toString());
			
			return postContent;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void getUploadUrls() {
		loadingProgress.setVisibility(View.VISIBLE);
		
		new DEServiceGenericSchool(this) {				
			@Override
			public void onResponseOk(JSONObject jsonResult) throws JSONException {
				// Without a "data" key the attachment gets no upload address or download data, yet
				// doUpload still runs.
				if (jsonResult.has("data")) {
					JSONArray urls = jsonResult.getJSONObject("data").getJSONArray("uploadURLs");
					// Only the first returned URL set is used; the request asks for exactly one
					// MIME type, matching the single attachment.
					JSONObject link = urls.getJSONObject(0);
					JSONObject attachment = attachments.getJSONObject(0);						
					((DEUploadFile) attachment.get("uploadFile")).setUploadAddress(link.getString("uploadUrl"));
		    		attachment.put("downloadUrl", link.getString("downloadUrl"));
		    		attachment.put("filePath", link.getString("filePath"));
				}
				
				doUpload();
			}			
			
			@Override
			public void onResponseError(DEServiceError serviceError) {
				super.onResponseError(serviceError);				
				loadingProgress.setVisibility(View.GONE);
				enableEdit(true);
			}
			
			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress="https://backend.example/services/uploadService.php";
				serviceClassName="uploadService";
				serviceMethodName="getUploadURLs"; 
				
				JSONArray mimeTypes = new JSONArray();
				mimeTypes.put("application/pdf");
				serviceParameters.put("uploadMimeTypes", mimeTypes);
			}
		}.doExecute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_post_pdf, menu);
		}
		catch (Exception ex) {
			new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu",ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onServiceStart(DEServiceCaller serviceCaller) {
	}

	@Override
	public void onServiceCancel(DEServiceCaller serviceCaller) {
	}

	@Override
	public void onServiceFinish(DEServiceCaller serviceCaller) {
		DEServiceResponse response = null;
		
		try
		{
			if (serviceCaller != null)
				response = serviceCaller.getServiceResponse();
			
			if ((response != null) && response.isResponseOk()) {
				// Image results are saved locally, and timeline loader results refresh the
				// timeline selector; any other caller is ignored.
				if (serviceCaller instanceof DEServiceCallerURLImageGet) {
					DEImage image = ((DEServiceCallerURLImageGet) serviceCaller).getImage();
					image.saveImage();
				} else {
					if (serviceCaller instanceof DETimelinesToPublishLoader)
						selectTimelineControl.showSelectedTimeline();
				}
			}
		}
		catch (Exception ex) {
			new DEBug(getClass().getSimpleName(), "onServiceFinish",ex).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}
}
