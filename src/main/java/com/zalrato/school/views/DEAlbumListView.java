/*
 * Lets the user view an album post's media or build and schedule a new one, depending on whether
 * the launching intent carries an "albumFiles" JSON extra. In create mode, picked images and
 * videos become rows in the shared adapter. Pressing OK runs a chain of steps: doSaveAlbum checks
 * the input, getUploadUrls asks the server for one upload slot per row, and nextUpload sends the
 * files one at a time from its own callback. Once none is left it calls saveSchedule, which posts
 * the album content and closes the activity. albumMode and the adapter's album list are the state
 * shared by every step, and each failure path sets MODE_CREATING back to MODE_CREATE.
 */
package com.zalrato.school.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.adapters.DEAlbumListAdapter;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.controlers.DETimelinesToPublishLoader;
import com.zalrato.school.models.DEAlbum;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DETimeline;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEAlbumListView extends DEImagePickActivity implements
		AdapterView.OnItemClickListener, DEServiceFragment.ServiceCallback {

	/**
	 * The three albumMode states. MODE_CREATING marks a save in progress, and the error paths set
	 * it back to MODE_CREATE so the user can press OK again.
	 */
	public static int MODE_VIEW = 0;
	public static int MODE_CREATE = 1;
	public static int MODE_CREATING = 2;

	private DEAlbumListAdapter albumListAdapter;
	private ListView listViewAlbum;
	private ArrayList<MenuItem> createAlbumItems = new ArrayList<MenuItem>();

	private int albumMode = MODE_VIEW;
	/**
	 * Counter for captured images; it is pre-incremented before each use, so every saved capture
	 * gets a fresh media id.
	 */
	private int pickId = 1073741823;

	/**
	 * Gives the current mode to callers holding this activity; the value comes only from
	 * albumMode.
	 */
	public int getAlbumMode() {
		return albumMode;
	}

	@Override
	protected void onPickedImage(DEImage image) {
		// Each picked image becomes a non-cover album row, and the list scrolls to the end so the
		// new row is shown.
		DEAlbum album = new DEAlbum();

		album.setCoverPageImage(false);
		album.setMimeType("image/jpeg");
		album.setImage(image);
		albumListAdapter.addAlbumList(album);
		albumListAdapter.notifyDataSetChanged();
		listViewAlbum.smoothScrollToPosition(albumListAdapter.getCount());

		// An image without a Uri has no source file yet, so it is written to storage under a new
		// id and its Uri points to that file; getUploadUrls later builds the upload from this Uri.
		if (image.getUri() == null) {
			image.setIdMedia(++pickId);
			image.saveImage();
			image.setUri(Uri.fromFile(new File(image.getAbsolutePath())));
		}

		// Marked COMPLETED because the media is already on the device, with nothing to fetch.
		image.setServiceStatus(DEServiceStatus.COMPLETED);
	}

	@Override
	protected void onPickedVideo(DEVideo video) {
		DEAlbum album = new DEAlbum();
		album.setCoverPageImage(false);
		album.setMimeType("video/mp4");
		// Unlike images, a picked video is not written to storage first; it keeps whatever path or
		// Uri the picker gave it.
		video.setServiceStatus(DEServiceStatus.COMPLETED);
		album.setImage(video);
		albumListAdapter.addAlbumList(album);
		albumListAdapter.notifyDataSetChanged();
		listViewAlbum.smoothScrollToPosition(albumListAdapter.getCount());
	}

	@Override
	protected void onSelectUri(Uri selectedImage) throws Exception {
		// Sorts on a substring of the MIME type, for example "image/png" becomes an image row and
		// "video/3gpp" is handed to doPickVideoUri; any other type goes to onPickedFile, and a
		// null type is ignored.
		String mimeType = getMimeType(selectedImage);
		if (mimeType != null) {
			if (mimeType.contains("image")) {
				DEImage image = new DEImage();
				image.setUri(selectedImage);
				onPickedImage(image);
			} else if (mimeType.contains("video")) {
				doPickVideoUri(selectedImage);
			} else {
				onPickedFile(selectedImage);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// The file manager gets its context here, before the controls are built, so later file
			// calls in this activity can resolve storage paths.
			setContentView(R.layout.view_album_list);
			DEFileManager.setContext(this);

			doInitFragments();
			doInitControls();
			// Only the title is restored from a saved state; the album rows are rebuilt from the
			// intent by doInitControls.
			doLoadSavedInstance(savedInstanceState);

		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onCreate", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}

	@Override
	protected void onResume() {
		try {
			doInitFragments();
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onResume", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			doPostSavedInstance(outState);
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onSaveInstanceState", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_take_picture:
				doCaptureImage("com.zalrato.school.fundamental");
				break;
			case R.id.menu_chose_picture:
				// From KITKAT onward the user can pick several images at once; older versions pick
				// a single image from the library.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					doPickMultipleImages();
				else
					doPickFromLibrary("image/*");
				break;
			case R.id.menu_chose_video:
				doPickFromLibrary("video/*");
				break;
			case R.id.menu_ok:

				// The schedule header exists only in some layouts; when it is present and its
				// timelines fail validation, the save is skipped.
				DEPostScheduleHeader postScheduleHeader = (DEPostScheduleHeader) findViewById(R.id.postScheduleHeader);
				if (postScheduleHeader != null)
					if (!postScheduleHeader.validateTimelines())
						break;

				doSaveAlbum();
				break;
			}

		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}

		// Returns true for every item, so handled, unhandled and failed selections alike are
		// reported as consumed.
		return true;
	}

	/*************************************************************
	 * 
	 * Save a new album post
	 * 
	 *************************************************************/

	private void nextUpload() {
		// Runs once per upload step: each successful upload calls this method again from its
		// callback, until no row is left pending and the schedule is saved.
		final DEAlbum album = getNextAlbumUpload();

		if (album != null) {
			DEServiceCallerFileSet fileSet = new DEServiceCallerFileSet(new DEServiceFragment.ServiceCallback() {

				@Override
				public void onServiceStart(DEServiceCaller caller) {
				}

				@Override
				public void onServiceFinish(DEServiceCaller caller) {
					// A null caller or response ends the chain without resetting the mode or the
					// progress display.
					if (caller == null)
						return;

					DEServiceResponse serviceResponse = caller
							.getServiceResponse();
					if (serviceResponse == null)
						return;

					if (serviceResponse.isResponseOk()) {
						nextUpload();
					} else {

						// The failure callback may arrive off the UI thread, so the progress bar
						// and toast are handled through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showRecordProgress(false, 0);
								Toast.makeText(DEAlbumListView.this,
										R.string.post_schedule_error,
										Toast.LENGTH_SHORT).show();

								if (albumMode == MODE_CREATING)
									albumMode = MODE_CREATE;
							}
						});
					}

				}

				@Override
				public void onServiceCancel(final DEServiceCaller caller) {
					showRecordProgress(false, 0);
					Toast.makeText(DEAlbumListView.this, R.string.post_schedule_error, Toast.LENGTH_SHORT).show();
					if (albumMode == MODE_CREATING)
						albumMode = MODE_CREATE;
				}

			}, this, album.getUploadFile());

			// The observer is attached after the caller is built but before doExecute, so progress
			// from the first sent bytes reaches the bar.
			album.getUploadFile().setProgressObserver(
					new DEConnectionProgressObserver() {

						@Override
						public void onDownloadProgress(int percentProgress) {
						}

						@Override
						public void onUploadProgress(final int percentProgress) {
							showRecordProgress(true, percentProgress);
						}
					});

			fileSet.doExecute();

		} else {
			// Every row now reports a completed upload, so the post itself can be scheduled.
			saveSchedule();
		}
	}

	private JSONObject getAlbumPostContent(DEDate date, String title)
			throws JSONException {
		JSONObject contentJSON = new JSONObject();
		contentJSON.put("postTitle", title);
		// The search text is the date followed by the title, for example the date string, a space,
		// then "Trip".
		contentJSON.put("postSearch", date.toString() + " " + title);
		contentJSON.put("JSONVersion", 1);

		JSONArray files = new JSONArray();
		albumListAdapter.getCount();

		for (final DEAlbum album : albumListAdapter.getAlbumList()) {
			String thumbnailURL = "";
			String thumbnailFilePath = "";
			// The MIME type must not be null here; rows built in this activity always set one.
			boolean isImage = album.getMimeType().contains("image");

			// Only images use the media itself as thumbnail
			if (isImage) {
				thumbnailURL = album.getMediaURL();
				thumbnailFilePath = album.getFilePath();
			}

			JSONObject jfile = new JSONObject();
			jfile.put("mediaURL", album.getMediaURL());
			jfile.put("mimeType", album.getMimeType());
			jfile.put("thumbnailURL", thumbnailURL);
			jfile.put("originalFileName", album.getOriginalFileName());
			jfile.put("mediaFilePath", album.getFilePath());
			jfile.put("thumbnailFilePath", thumbnailFilePath);
			// Rows are always written as non-cover entries, matching the filter doInitControls
			// applies when it reads them back.
			jfile.put("isCoverPageImage", false);

			files.put(jfile);
		}

		contentJSON.put("files", files);
		return contentJSON;
	}

	private void saveSchedule() {
		// Sends the post only after all files are uploaded, because each file entry needs the
		// mediaURL and filePath that getUploadUrls put on the rows.
		new DEServiceGenericSchool(this) {

			@Override
			public void fillServiceParameters() throws JSONException {
				serviceAddress = "https://school-server.example/services/timeline/timelineService.php";
				serviceClassName = "timelineService";
				serviceMethodName = "schedulePost";

				JSONObject data = new JSONObject();

				JSONArray timelines = new JSONArray();
				for (final DETimeline timeline : albumListAdapter
						.getTimelines())
					timelines.put(timeline.save());
				data.put("timelines", timelines);

				DEDate date = albumListAdapter.getDate();
				// The timestamp combines the adapter's chosen date with its chosen time.
				data.put("scheduleTo",
						date.getTimestamp(albumListAdapter.getTime()));
				data.put("idPostType", DEPost.POST_TYPE_ALBUM); // Album

				String albumName = albumListAdapter.getAlbumTitle();
				// A null or empty title falls back to the album post-type label.
				if (albumName == null || albumName.isEmpty())
					albumName = getString(R.string.filter_post_album);

				data.put("contentJSON", getAlbumPostContent(date, albumName));

				serviceParameters.put("data", data);
			}

			@Override
			public void onResponseError(DEServiceError error) {
				super.onResponseError(error);
				showRecordProgress(false, 0);
				if (albumMode == MODE_CREATING)
					albumMode = MODE_CREATE;
			}

			@Override
			public void onResponseOk(JSONObject result) throws JSONException {
				// Passing 110 as the percent fills the bar when there is one file: its maximum is
				// 1*100+10=110.
				showRecordProgress(true, 110);
				finish();
			}
		}.doExecute();
	}

	/**
	 * Returns the first row, in list order, whose upload is not finished. Every row must already
	 * have an upload file from getUploadUrls, because the file is used without a null check.
	 */
	private DEAlbum getNextAlbumUpload() {
		for (final DEAlbum album : albumListAdapter.getAlbumList())
			if (!album.getUploadFile().isUploadCompleted())
				return album;
		return null;
	}

	private void showRecordProgress(final boolean show,
			final int uploadedPercent) {

		// Runs on the UI thread, so both the network callbacks and the menu handler can call it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Oculta todos os menus
				for (final MenuItem m : createAlbumItems)
					m.setVisible(false);

				int fileCount = 0;
				int completedCount = 0;

				final ProgressBar recordProgress = (ProgressBar) findViewById(R.id.recordProgress);
				final DETextView tvRecordingText = (DETextView) findViewById(R.id.recordingText);

				if (show) {

					for (final DEAlbum album : albumListAdapter.getAlbumList()) {
						fileCount++;
						if (album.getUploadFile() != null)
							if (album.getUploadFile()
									.isUploadCompleted())
								completedCount++;
					}

					tvRecordingText.setVisibility(View.VISIBLE);
					recordProgress.setVisibility(View.VISIBLE);
					if (fileCount > 0) {
						// Each file counts 100 units, plus 10 for the final schedule call.
						// Example: 3 files with 1 done and the second at 40% gives progress 140
						// out of 310.
						recordProgress.setMax((fileCount * 100) + 10);
						int progress = (completedCount * 100) + uploadedPercent;

						// The bar only moves forward, so a late or out-of-order upload percent
						// cannot make it jump back.
						if (progress > recordProgress.getProgress()) {
							recordProgress.setProgress(progress);
						}
					} else {
						recordProgress.setMax(100);
						recordProgress.setProgress(0);
					}

				} else {
					// Apresenta todos os menus
					for (final MenuItem m : createAlbumItems)
						m.setVisible(true);

					tvRecordingText.setVisibility(View.GONE);
					recordProgress.setVisibility(View.GONE);
				}

			}
		});
	}

	private void getUploadUrls() {
		showRecordProgress(true, 0);

		// Builds one MIME type per row in list order; the server returns upload URLs in that same
		// order, and onResponseOk relies on it.
		final JSONArray mimeTypes = getAlbumMimeTypes();
		if (mimeTypes.length() > 0) {
			new DEServiceGenericSchool(this) {

				@Override
				public void fillServiceParameters() throws JSONException {
					serviceAddress = "https://school-server.example/services/uploadService.php";
					serviceClassName = "uploadService";
					serviceMethodName = "getUploadURLs";
					serviceParameters.put("uploadMimeTypes", mimeTypes);
				}

				@Override
				public void onResponseError(final DEServiceError error) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// With no connection, the user is told and the activity closes; other
							// errors keep the screen open so the save can be retried.
							if (error.getCode().equals(
									"Internal.Error.NoInternet")) {
								Toast.makeText(DEAlbumListView.this,
										R.string.post_schedule_NoInternet,
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								showRecordProgress(false, 0);
								Toast.makeText(DEAlbumListView.this,
										R.string.post_schedule_error,
										Toast.LENGTH_SHORT).show();
							}

							if (albumMode == MODE_CREATING)
								albumMode = MODE_CREATE;
						}
					});
					super.onResponseError(error);
				}

				@Override
				public void onResponseOk(JSONObject result) throws JSONException {
					if (result.has("data")) {
						JSONObject data = result.getJSONObject("data");
						JSONArray uploads = data.getJSONArray("uploadURLs");
						// The entry at index i is matched to the row at index i, so the list must
						// not change between this request and its response.
						for (int i = 0; i < uploads.length(); i++) {
							JSONObject urlPath = uploads.getJSONObject(i);

							DEAlbum album = albumListAdapter.getAlbumList()
									.get(i);
							DEUploadFile uploadFile = new DEUploadFile(album
									.getImage().getUri(), album.getMimeType());
							uploadFile
									.setUploadAddress(urlPath
											.getString("uploadUrl"));
							// downloadUrl and filePath are stored on the row so that
							// getAlbumPostContent can write them into the post.
							album.setMediaURL(urlPath.getString("downloadUrl"));
							album.setFilePath(urlPath.getString("filePath"));
							album.setUploadFile(uploadFile);
						}
					}

					// If the response has no "data", no upload file is set on any row, and
					// nextUpload will then meet rows without one.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							nextUpload();
						}
					});

				}

			}.doExecute();
		} else {
			// An empty album gets no request; the error toast is shown and the mode returns to
			// MODE_CREATE.
			Toast.makeText(this, R.string.post_schedule_error,
					Toast.LENGTH_SHORT).show();
			if (albumMode == MODE_CREATING)
				albumMode = MODE_CREATE;
		}
	}

	private JSONArray getAlbumMimeTypes() {
		JSONArray mimes = new JSONArray();

		for (final DEAlbum album : albumListAdapter.getAlbumList())
			mimes.put(album.getMimeType());

		return mimes;
	}

	private void doSaveAlbum() throws Exception {
		// In MODE_CREATE one entry of the adapter count is left out. For example, an adapter count
		// of 1 gives 0 media, and the no-images message is shown.
		int count = 0;
		if (albumMode == MODE_CREATE) {
			count = albumListAdapter.getCount() - 1;
		} else {
			count = albumListAdapter.getCount();
		}

		if (count == 0) {
			Toast.makeText(this,
					getResources().getString(
							R.string.error_album_no_images),
					Toast.LENGTH_SHORT).show();

		} else if (albumListAdapter.getTimelines().size() == 0) {
			Toast.makeText(this, R.string.msg_add_schedule_destinations,
					Toast.LENGTH_SHORT).show();

		} else {
			// The mode is set before the request starts, so every error path can tell that a save
			// was running and set it back.
			albumMode = MODE_CREATING;
			getUploadUrls();
			albumListAdapter.notifyDataSetChanged();
		}
	}

	private void openVideo(final DEAlbum album) {
		DEVideo video;
		// Rows picked in this activity already hold a DEVideo; rows loaded from an existing post
		// get a fresh one to carry the download path.
		if (album.getImage() instanceof DEVideo) {
			video = (DEVideo) album.getImage();
		} else {
			video = new DEVideo();
		}

		File file = DEFileManager.doCreateDownloadFile(this,
				album.getFileName(), video.getMimeType());
		video.setAbsolutePath(file.getAbsolutePath());

		// A video already downloaded to the expected file opens at once; otherwise it is fetched
		// from mediaURL first.
		if (file.exists()) {
			video.showInVideoViewer(this, "com.zalrato.school.fundamental");
		} else {
			new DEServiceCallerFileGet(this, album.getMediaURL(), file) {

				@Override
				public JSONObject getInputServiceParameter() throws Exception {
					return null;
				}

				@Override
				public void onServiceFinished(DEServiceResponse responseService,
						JSONObject result) throws Exception {
					// The download ends on the caller's thread; the list belongs to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							album.setDownloadingVideo(false);
							albumListAdapter.notifyDataSetChanged();
							video.showInVideoViewer(activity,
									"com.zalrato.school.fundamental");
						}
					});
				}
			}.doExecute();

			// The downloading flag is set after the download starts and cleared in its finish
			// callback; the adapter refresh makes the row show the change.
			album.setDownloadingVideo(true);
			albumListAdapter.notifyDataSetChanged();
		}
	}

	/*************************************************************
	 * 
	 * Events
	 * 
	 *************************************************************/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			final Object item = listViewAlbum.getItemAtPosition(position);
			if (item instanceof DEAlbum) {
				final DEAlbum album = (DEAlbum) item;
				// Video rows open through openVideo, which may download first; every other row is
				// treated as an image and opens its image in the viewer.
				if (album.getMimeType().contains("video")) {
					openVideo(album);
				} else {
					album.getImage().showInImageViewer(this,
									"com.zalrato.school.fundamental");
				}

			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onItemClick", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}

	}

	@Override
	public void onServiceCancel(final DEServiceCaller caller) {

	}

	@Override
	public void onServiceStart(DEServiceCaller caller) {

	}

	/**
	 * Handles results for services that used this activity as their callback. A fetched image is
	 * saved locally and the list is refreshed to show it; other callers are ignored.
	 */
	@Override
	public void onServiceFinish(DEServiceCaller caller) {
		DEServiceResponse response = null;
		try {
			if (caller != null)
				response = caller.getServiceResponse();

			if (response != null) {
				if (response.isResponseOk()) {
					if (caller instanceof DEServiceCallerURLImageGet) {
						DEServiceCallerURLImageGet imageGet = (DEServiceCallerURLImageGet) caller;
						imageGet.getImage().saveImage();
						albumListAdapter.notifyDataSetChanged();
					} else if (caller instanceof DETimelinesToPublishLoader) {

					}
				}
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onServiceFinish", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The create menu exists only in MODE_CREATE. Its items are kept so that
			// showRecordProgress can hide them during a save and show them again afterwards.
			if (albumMode == MODE_CREATE) {
				getMenuInflater().inflate(R.menu.menu_create_album, menu);
				createAlbumItems.add(menu.findItem(R.id.menu_chose_video));
				createAlbumItems.add(menu.findItem(R.id.menu_chose_picture));
				createAlbumItems.add(menu.findItem(R.id.menu_take_picture));
				createAlbumItems.add(menu.findItem(R.id.menu_ok));
			}
		} catch (final Exception ex) {
			new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex)
					.doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, ex);
		}
		// In view mode no menu is inflated, so only the home action is available.
		return super.onCreateOptionsMenu(menu);
	}

	// --------------------------------------------------------
	// Metodos
	//
	// --------------------------------------------------------

	private void doInitControls() throws Exception {
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		albumListAdapter = new DEAlbumListAdapter(this);
		listViewAlbum = (ListView) findViewById(R.id.album_list);
		listViewAlbum.setAdapter(albumListAdapter);
		listViewAlbum.setOnItemClickListener(this);

		// Whether the "albumFiles" extra is present decides the mode. With it, the activity shows
		// an existing post read-only; without it, the activity starts an empty album in create
		// mode. A null intent leaves the default MODE_VIEW.
		if (intent != null) {
			final String filesStr = intent.getStringExtra("albumFiles");

			if (filesStr != null) {
				albumMode = MODE_VIEW;
				setTitle(intent.getStringExtra("postTitle"));

				DEAlbum album;
				final JSONArray files = new JSONArray(filesStr);
				for (int i = 0; i < files.length(); i++) {
					final JSONSafe jfile = new JSONSafe(
							files.getJSONObject(i));
					// Cover-page entries are left out of the list, so only the album's media rows
					// are shown.
					if (!jfile.getBoolean("isCoverPageImage")) {
						album = new DEAlbum();
						album.setThumbnailURL(jfile.getString("thumbnailURL"));
						album.setMediaURL(jfile.getString("mediaURL"));

						album.setMimeType(jfile.getString("mimeType"));
						album.setCoverPageImage(false);
						albumListAdapter.addAlbumList(album);
					}
				}
			} else {
				albumMode = MODE_CREATE;
			}
		}
	}

	private void doPostSavedInstance(Bundle outState) throws Exception {
		// Only the title is saved; the rows and mode are rebuilt from the intent when the activity
		// is recreated.
		outState.putString("title", getTitle().toString());
	}

	private void doLoadSavedInstance(Bundle savedInstanceState)
			throws Exception {
		if (savedInstanceState != null) {
			setTitle(savedInstanceState.getString("title"));
		}
	}

	private void doInitFragments() throws Exception {

	}

}
