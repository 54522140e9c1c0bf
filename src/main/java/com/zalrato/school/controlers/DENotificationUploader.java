/*
 * Drives a three-stage send of a media message: fetch upload URLs, upload each file in turn, then
 * send the notification that names the uploaded files. This object is the service callback for
 * every stage's caller. onServiceFinish tells the stages apart by caller type and starts the next
 * one. A failed response goes through onServiceCancel, which marks the message ERROR and runs
 * onError on the UI thread. The status and currentUpload fields carry state between stages and
 * feed the progress figure. Subclasses supply onUploadFinish and onError.
 */
package com.zalrato.school.controlers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.school.R;
import com.zalrato.school.models.DENotificationMessage;

import java.io.File;
import java.util.ArrayList;

public abstract class DENotificationUploader implements DEServiceFragment.ServiceCallback {

	/**
	 * Stage codes read by calculateProgress.
	 */
	private static final int STATUS_GET_URL = 0;
	private static final int STATUS_UPLOAD = 1;
	private static final int STATUS_SEND = 2;

	private DENotificationMessage message = null;
	Activity activity;
	/**
	 * Index in uploads of the file now uploading; -1 before the first.
	 */
	int currentUpload;
	int status;
	ArrayList<DEUploadFile> uploads = new ArrayList<>();

	public DENotificationUploader(Activity activity, DENotificationMessage message) {
		this.message = message;
		uploads.clear();
		// A prepared upload file is used as is. Otherwise an image gives two entries, full image
		// first and thumbnail second, and other types give one entry from a uri or a path.
		// callSendNotification relies on that index order.
		if (message.getUploadFile() != null)
			uploads.add(message.getUploadFile());
		else {
			if (message.getMimeType().contains("image")) {
				DEImage image = message.getImage();
				image.setIdMedia(Integer.MAX_VALUE);

				// Both files are written to disk before their File objects are taken for upload.
				image.saveImage();
				image.saveImageThumbnail();
				uploads.add(new DEUploadFile(
						image.getBitmapImageFile(),
						message.getMimeType()));
				uploads.add(new DEUploadFile(image.getThumbnailFile(),
						message.getMimeType()));
			} else {
				DEImage image = message.getImage();
				if (image.getUri() != null)
					uploads.add(new DEUploadFile(image.getUri(), message.getMimeType()));
				else {
					File file = new File(image.getAbsolutePath());
					uploads.add(new DEUploadFile(file, message.getMimeType()));
				}
			}
		}
		this.activity = activity;
		// Creating the object starts network work at once, so activity is assigned just before,
		// because startUpload passes it on.
		startUpload();
	}

	public void startUpload() {

		// Passing this as callback routes the URL getter's result into onServiceFinish, which then
		// starts the uploads.
		DEGetUploadURLs getter = new DEGetUploadURLs(this, activity, uploads);
		getter.doExecute();
		message.setSendStatus(DENotificationMessage.SendStatus.SENDING);
		status = STATUS_GET_URL;
	}

	private void callUploads() {

		status = STATUS_UPLOAD;
		// Starting at -1 makes the first nextUpload pick index 0.
		currentUpload = -1;
		nextUpload();
	}

	private void nextUpload() {

		// Each finished upload calls back into nextUpload through onServiceFinish. With two files
		// the index goes -1 to 0 to 1; on the third call 2 is not below 2, so the notification is
		// sent.
		if ((currentUpload + 1) < uploads.size()) {
			currentUpload++;
			DEUploadFile.ProgressObserver progressObserver =
					new DEUploadFile.ProgressObserver() {
						@Override
						public void onProgress() {
							reportProgress();
						}
					};
			DEUploadFile upload = uploads.get(currentUpload);
			upload.setUploadObserver(progressObserver);
			DEServiceCallerFileSet uploader = new DEServiceCallerFileSet(this, activity, upload);
			uploader.doExecute();
		}
		else {
			callSendNotification();
		}
	}

	private void callSendNotification() {

		// The sender constructor marks the message SENDING again.
		DENotificationSender sender = new DENotificationSender(activity, message);
		// Reports to this uploader, so onUploadFinish or onError follows the send.
		sender.setServiceCallback(this);
		// For images, index 0 is the full file and index 1 the thumbnail, matching the order built
		// in the constructor.
		if (message.getMimeType().contains("image")) {
			sender.setSchoolFileName(uploads.get(0).getFilePath());
			sender.setThumbnailFileName(uploads.get(1).getFilePath());
		} else {
			sender.setSchoolFileName(uploads.get(0).getFilePath());
		}
		sender.doExecute();
		status = STATUS_SEND;
	}

	private boolean allUploadsCompleted() {

		for (DEUploadFile file : uploads)
			if (!file.isUploadCompleted())
				return false;
		return true;
	}

	/**
	 * Averages the file progress values and scales the average by nine tenths with integer
	 * division; then the stage decides. During upload 5 is added, the send stage gives 100, and
	 * any other stage gives 0. For example, files at 40 and 60 give 100/2 = 50, then 450/10 = 45,
	 * then 50 while uploading.
	 */
	private int calculateProgress() {

		int progress = 0;

		for (DEUploadFile file : uploads)
			progress += file.getUploadProgress();

		progress /= uploads.size();
		progress *= 9;
		progress /= 10;

		switch (status) {
			case STATUS_UPLOAD:
				progress += 5;
				break;
			case STATUS_SEND:
				progress = 100;
				break;
			default:
				progress = 0;
				break;
		}

		return progress;
	}

	private void reportProgress() {

		// A message with no view on screen gets no progress display.
		final View messageView = message.getView();
		if (messageView == null)
			return;
		// The figure is computed on the calling thread; only the view change is posted to the
		// activity that owns the view.
		final int percent = calculateProgress();
		((Activity)messageView.getContext()).runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						TextView textProgress =
								(TextView) messageView.findViewById(R.id.textOriginalFileName);
						if (textProgress == null)
							return;
						// Below 100 the file-name text view shows the percentage; at 100 it gets
						// the original file name back and is hidden.
						if (percent < 100) {
							textProgress.setText("" + percent + "%");
							textProgress.setVisibility(View.VISIBLE);
						}
						else {
							textProgress.setText(message.getOriginalFileName());
							textProgress.setVisibility(View.GONE);
						}
						textProgress.invalidate();
					}
				}
		);
	}

	@Override
	public void onServiceStart(DEServiceCaller caller) {
	}

	@Override
	public void onServiceCancel(DEServiceCaller caller) {
		// Also reached from onServiceFinish when any stage's response is not ok.
		message.setSendStatus(DENotificationMessage.SendStatus.ERROR);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onError();
			}
		});
	}

	@Override
	public void onServiceFinish(DEServiceCaller caller) {

		// Progress is redrawn after each stage that succeeds, before the next stage starts.
		if (caller.getServiceResponse().isResponseOk()) {
			if (caller instanceof DEGetUploadURLs) {
				reportProgress();
				callUploads();
			}
			else if (caller instanceof DEServiceCallerFileSet) {
				reportProgress();
				nextUpload();
			}
			else if (caller instanceof DENotificationSender) {
				reportProgress();
				// isDone reads this status, so it turns true here once the send stage succeeds.
				message.setSendStatus(DENotificationMessage.SendStatus.SENT);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onUploadFinish();
					}
				});
			}
		}
		else
			onServiceCancel(caller);
	}

	public boolean isDone() {

		return (message.getSendStatus() == DENotificationMessage.SendStatus.SENT);
	}

	public abstract void onUploadFinish();
	public abstract void onError();
}
