/*
 * Opens a media attachment, downloading it first when there is no local copy. Image types go
 * through DEImage, keyed by the prefix and media id: a stored image is loaded and shown at once,
 * otherwise DEServiceCallerURLImageGet fetches it and onServiceFinish saves and shows it. Other
 * types use a download file named from the prefix, "Download", the media id and the URL's last
 * eight characters; an existing file opens directly, otherwise DEServiceCallerFileGet downloads it
 * and onServiceFinish opens it. The optional Listener marks the start and end of each network
 * download, so set it before doExecute.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import java.io.File;

import org.json.JSONObject;

public  class DEAttachmentDownloadAndView implements DEServiceFragment.ServiceCallback
{
	Activity activity;
	private String mimeType;
	private String mediaURL;
	private DEImage image;
	private String imagePrefix;
	private int idMedia;
	
	Listener listener;
	
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Callbacks around a network download; neither is called when the local copy already exists.
	 */
	public static abstract class Listener{
		public abstract void onStartDownload();
		public abstract void onFinishDownload();
	}
	
	public DEAttachmentDownloadAndView(Activity activity, String aMimeType, String aMediaURL, int idMedia, String aPrefix){
		mimeType = aMimeType;
		mediaURL = aMediaURL;		
		imagePrefix = aPrefix;
		this.activity = activity;
		this.idMedia = idMedia;
		
		image = new DEImage();
	}
	
	
	public void doExecute(){
		
		// Any mime type containing "image" takes the image path.
		if (mimeType.contains("image")){
			image.setPrefix(imagePrefix);
			image.setIdMedia(idMedia);
			if (image.existsImage()){
				image.loadFromSD(2000);
				image.showInImageViewer(activity, "com.zalrato.school.fundamental");
			}
			else{
				DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(activity, image, mediaURL);
				serviceCaller.setServiceCallback(this);
				serviceCaller.setTag(this);
				// The image is marked as executing before the request starts.
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				serviceCaller.doExecute();
				
				if (listener != null){
					listener.onStartDownload();
				}
			}
		}
		else{
			// mediaURL must have at least eight characters or substring throws. For a URL ending
			// "annual_report.pdf", prefix "msg" and id 42, this gives "port.pdf" and the name
			// "msgDownload42port.pdf".
			String extension = mediaURL.substring(mediaURL.length() - 8);
			String fileName = imagePrefix + "Download" + idMedia + extension;
			File file = DEFileManager.doCreateDownloadFile(activity, fileName, mimeType);
			if (file.exists()){
				viewFile(file);
			}
			else{
				DEServiceCallerFileGet serviceCaller = new DEServiceCallerFileGet(activity, mediaURL, file) {
					@Override
					public void onServiceFinished(DEServiceResponse aDEServiceResponse, JSONObject aResultSet) throws Exception {}
					@Override
					public JSONObject getInputServiceParameter() throws Exception { return null;}};
				serviceCaller.setServiceCallback(this);
				serviceCaller.doExecute();
				
				if (listener != null){
					listener.onStartDownload();
				}
			}
		}
	}
	
	
	
	/**
	 * Builds a FileProvider URI whose authority is the package name and grants read permission, so
	 * the app chosen in the picker can open the file. Any exception is printed and nothing is
	 * shown to the user.
	 */
	public void viewFile(File file){
		try {
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.open_file)));
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}


	@Override
	public void onServiceStart(DEServiceCaller aDEServiceCaller) {}

	/**
	 * onFinishDownload is called for successful, failed and cancelled calls. The file or image is
	 * only shown on a successful response.
	 */
	@Override
	public void onServiceFinish(DEServiceCaller aDEServiceCaller){
		if(aDEServiceCaller.getServiceResponse().isResponseOk()){
			if(aDEServiceCaller instanceof DEServiceCallerURLImageGet){
				if (listener != null){
					listener.onFinishDownload();
				}
				// The fetch has filled the shared DEImage, which is saved before it is shown.
				image.saveImage();
				image.showInImageViewer(activity, "com.zalrato.school.fundamental");
			}else if(aDEServiceCaller instanceof DEServiceCallerFileGet){
				if (listener != null){
					listener.onFinishDownload();
				}
				
				DEServiceCallerFileGet serviceCallerFile  = (DEServiceCallerFileGet) aDEServiceCaller;
				// Opens the file the service caller reports, not the local File built in
				// doExecute.
				viewFile(serviceCallerFile.getDownloadedFile().getFile());
			}
		}else if (listener != null){
			listener.onFinishDownload();
		}
	}

	@Override
	public void onServiceCancel(DEServiceCaller aDEServiceCaller) {
		if (listener != null){
			listener.onFinishDownload();
		}
	}
}
