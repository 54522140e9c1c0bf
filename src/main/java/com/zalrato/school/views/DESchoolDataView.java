/*
 * Shows and edits one school record: the principal's name and CPF, the school's identifiers and
 * address, its phone and email lists, and three pictures. Changes go back to the server through
 * service callers, which report to this activity's start, finish and cancel callbacks. On a fresh
 * start the data loader fetches the school. After a restart the school is rebuilt from JSON kept
 * in the instance state instead. The callbacks dispatch on the caller's class: a finished load
 * fills the form and starts picture downloads, and a finished recorder shows a saved toast. A
 * picked picture is saved at once, while form fields are saved only through the confirm menu item.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.school.R;
import com.zalrato.school.controlers.DEPrincipalImageRecorder;
import com.zalrato.school.controlers.DEPrincipalThumbnailLoader;
import com.zalrato.school.controlers.DESchoolDataLoader;
import com.zalrato.school.controlers.DESchoolDataRecorder;
import com.zalrato.school.controlers.DESchoolImageRecorder;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DESchoolDataView extends DEImagePickActivity implements DEServiceFragment.ServiceCallback{
	
	private ProgressDialog progressDialog;
	private DESchoolDataLoader schoolDataLoader;
	
	/**
	 * Stays null until a load finishes or a restore succeeds. getFromScreen, putOnScreen,
	 * isDataChanged and onPickedImage read it without a null check, so they depend on one of those
	 * having happened.
	 */
	private DESchool school = null;
	
	/**
	 * Picture selectors. The same values are set as the tag of each URL image download, so a
	 * response is routed back to the matching ImageView.
	 */
	private final static int PICK_PRINCIPAL = 0; 
	private final static int PICK_SCHOOL = 1; 
	private final static int PICK_SCHOOL_LANDSCAPE = 2;
	
	private ImageView principalImage = null;
	private EditText principalName = null;
	private EditText principalCPF = null;
	private EditText schoolName = null;
	private EditText schoolCNPJ = null;
	private EditText schoolCityRegistration = null;
	private EditText schoolNeighborhood = null;
	private EditText schoolAddress = null;
	private EditText schoolCity = null;
	private EditText schoolState = null;
	private EditText schoolZip = null;
	private ImageView schoolImage = null;
	private ImageView schoolImageLandscape = null;
	private DEListInputDataComponent emails = null;
	private DEListInputDataComponent telephones = null;
	
	/**
	 * Set by the picture's click listener just before doPickImage and read in onPickedImage,
	 * because the picked image arrives without saying which view asked for it.
	 */
	private int pickImageType = 0; 
	/**
	 * When true, a successful save also finishes the activity with RESULT_OK; otherwise the screen
	 * stays open after the toast.
	 */
	private Boolean exitFlag = false; 
	/**
	 * The recorder whose last run failed without a mapped error. The retry dialog runs this same
	 * object again.
	 */
	private DEServiceCaller failedSaveCaller = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before doInitControls, because every findViewById there needs the
		// inflated views.
		setContentView(R.layout.view_school_data);
		DEFileManager.setContext(this);
		doInitControls();
		// Restores only when the bundle has the key that onSaveInstanceState writes, which it does
		// only for a non-null school. Any other case asks the server again.
		if ((savedInstanceState != null)&&(savedInstanceState.getString("jsonSchoolData") != null)){
			//retrieve school data from savedInstanceState
			String jsonData; 
			jsonData = savedInstanceState.getString("jsonSchoolData");
			try{
				JSONObject jobj = new JSONObject(jsonData);
				school = new DESchool();
				school.loadSchoolData(jobj); 
				putOnScreen();
			}catch (JSONException e){
				new DEBug(this.getClass().getSimpleName(),"onCreate",e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);
			}
		}else{
			//reload data from server.
			schoolDataLoader.doExecute();			
		}
		super.onCreate(savedInstanceState);
	}
	
	private void doInitControls(){
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		// Created here so that both the fresh-start path in onCreate and retryLoadData can run the
		// same loader.
		schoolDataLoader = new DESchoolDataLoader(this);
		progressDialog = new ProgressDialog(this);
		// The dialog cannot be dismissed by the user. Only the success and error handlers close
		// it, so every started service must end in one of them.
		progressDialog.setCancelable(false);
		principalImage = (ImageView) findViewById(R.id.principal_image);
		principalImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickImageType = PICK_PRINCIPAL;
				doPickImage("com.zalrato.school.fundamental");
			}
		});
		principalName = (EditText) findViewById(R.id.principal_name);
		principalCPF = (EditText) findViewById(R.id.principal_cpf);
		schoolName = (EditText) findViewById(R.id.school_name);
		schoolCNPJ = (EditText) findViewById(R.id.school_cnpj);
		schoolCityRegistration = (EditText) findViewById(R.id.school_city_registration);
		schoolNeighborhood = (EditText) findViewById(R.id.school_neighborhood);
		schoolAddress = (EditText) findViewById(R.id.school_address);
		schoolCity = (EditText) findViewById(R.id.school_city);
		schoolState = (EditText) findViewById(R.id.school_state);
		schoolZip = (EditText) findViewById(R.id.school_zip);
		schoolImage = (ImageView) findViewById(R.id.school_picture);
		schoolImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickImageType = PICK_SCHOOL;
				doPickImage(0,"com.zalrato.school.fundamental");
			}
		});
		schoolImageLandscape = (ImageView) findViewById(R.id.school_picture_landscape);
		schoolImageLandscape.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickImageType = PICK_SCHOOL_LANDSCAPE;
				doPickImage(0,"com.zalrato.school.fundamental");
			}
		});
		telephones = (DEListInputDataComponent) findViewById(R.id.school_telephones);
		emails = (DEListInputDataComponent) findViewById(R.id.school_emails);
		//Setting dynamic data's on run-time
		try{
			telephones.hideTitle();
			emails.hideTitle();
			telephones.doInitComponent("telephones", "", getResources().getString(R.string.add_telephone),
					getResources().getString(R.string.telephone),DEListInputDataComponent.ListInputType.PHONE);
			emails.doInitComponent("emails", "", getResources().getString(R.string.add_email),
					getResources().getString(R.string.email_hint),DEListInputDataComponent.ListInputType.EMAIL);
		}catch(Exception e){
			new DEBug(this.getClass().getSimpleName(),"onCreate",e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);	
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is stored while school is null, so a restart before the first load completes
		// fetches from the server again.
		if (school != null){
			JSONObject schoolJSONObj = new JSONObject();
			try{
				school.saveSchoolData(schoolJSONObj);
				outState.putString("jsonSchoolData", schoolJSONObj.toString());
			}catch(Exception e){
				new DEBug(this.getClass().getSimpleName(),"onSaveInstanceState",e).doReportBug();
				DEWindowHelper.showDialogUnexpectedError(this, e);				
			}
		}
	}

	/**
	 * Only the loader opens the dialog here. Recorders open it through showSaveProgress when they
	 * are started, and picture downloads show no dialog.
	 */
	public void onServiceStart(DEServiceCaller serviceCaller) {
		if (serviceCaller instanceof DESchoolDataLoader){
			try{
				progressDialog.setMessage(getString(R.string.msg_school_data_loading));
				if (!progressDialog.isShowing()){
					progressDialog.show();
				}
			}catch(Exception e){
				new DEBug(this.getClass().getSimpleName(),"onServiceStart",e).doReportBug();
			}
		}
	}

	/**
	 * Shared failure path for error responses and cancellations. It closes the dialog and takes
	 * the service error when a response exists. For the loader, a mapped error shows its message
	 * and then closes the screen, and any other error offers a retry. For a picture download, an
	 * error icon is put in the view chosen by the tag. For recorders, a mapped error only shows
	 * its message, and any other error keeps the caller and offers a retry.
	 */
	private void onServiceResponseError(DEServiceCaller serviceCaller){
		if (progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		DEServiceError serviceError = null;
		DEServiceResponse response = ((serviceCaller!=null)?serviceCaller.getServiceResponse():null);		
		if (response!=null){
			serviceError = response.getServiceError();
		}
		if (serviceCaller instanceof DESchoolDataLoader){
			if ((serviceError != null)&&(serviceError.isErrorMapped())){
				DEWindowHelper.showDialogAlert(this, serviceError.getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			setResult(Activity.RESULT_OK);
		    			DESchoolDataView.this.finish();
		    		}
		    	});				
			}else{
				retryLoadData();
			}
		}else if (serviceCaller instanceof DEServiceCallerURLImageGet){
			// The tag was set in onSchoolDataFinishOk. For example, tag 2 marks the landscape
			// picture. A tag outside the three cases leaves every view unchanged.
			int picType = (int) ((DEServiceCallerURLImageGet)serviceCaller).getTag(); 
			switch(picType){
			case PICK_PRINCIPAL:
				principalImage.setImageResource(R.drawable.ic_error_send);
				break;
			case PICK_SCHOOL:
				schoolImage.setImageResource(R.drawable.ic_error_send);
				break;
			case PICK_SCHOOL_LANDSCAPE:
				schoolImageLandscape.setImageResource(R.drawable.ic_error_send);
				break;
			}			
		}else if ((serviceCaller instanceof DESchoolImageRecorder)||(serviceCaller instanceof DEPrincipalImageRecorder)||(serviceCaller instanceof DESchoolDataRecorder)){
			if ((serviceError != null)&&(serviceError.isErrorMapped())){
				DEWindowHelper.showDialogAlert(this, serviceError.getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		}
		    	});				
			}else{
				failedSaveCaller = serviceCaller;
				retrySaveData();
			}			
		}
	}

	/**
	 * Retry reruns the recorder that failed. The other button closes with RESULT_OK.
	 */
	private void retrySaveData(){
		// Retry runs the same caller object again and reopens the saving dialog, because the error
		// path has already dismissed it.
		DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_err_save_data), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						failedSaveCaller.doExecute();
						showSaveProgress();
					}
				}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		    			setResult(Activity.RESULT_OK);
		    			DESchoolDataView.this.finish();
					}
				}
		);
	}

	private void retryLoadData(){
		// Retry reruns the shared loader, whose onServiceStart reopens the loading dialog. The
		// other button closes the screen with RESULT_OK.
		DEWindowHelper.showDialogConfirm(this, getResources().getString(R.string.msg_err_school_data_load), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						schoolDataLoader.doExecute();
					}
				}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		    			setResult(Activity.RESULT_OK);
		    			DESchoolDataView.this.finish();
					}
				}
		);
	}

	public void onServiceCancel(DEServiceCaller serviceCaller) {
		// A cancelled service gets exactly the same handling as one that answered with an error.
		onServiceResponseError(serviceCaller);
	}

	public void onServiceFinish(DEServiceCaller serviceCaller) {
		// Only a response with isResponseOk counts as success. Every other response goes through
		// the shared error path, whatever the caller's class.
		if (serviceCaller.getServiceResponse().isResponseOk()){
			if (serviceCaller instanceof DESchoolDataLoader){
				onSchoolDataFinishOk((DESchoolDataLoader)serviceCaller);	
			}else if (serviceCaller instanceof DEPrincipalThumbnailLoader){
				// Shows the bitmap already held by the principal's image in the school model.
				principalImage.setImageBitmap(school.getPrincipal().getImage().getBitmapImage());
			}else if (serviceCaller instanceof DEServiceCallerURLImageGet){
				DEImage img   = ((DEServiceCallerURLImageGet)serviceCaller).getImage(); 
				int picType = (int) ((DEServiceCallerURLImageGet)serviceCaller).getTag(); 
				switch(picType){
				case PICK_PRINCIPAL:
					principalImage.setImageBitmap(img.getBitmapImage());
					break;
				case PICK_SCHOOL:
					schoolImage.setImageBitmap(img.getBitmapImage());
					break;
				case PICK_SCHOOL_LANDSCAPE:
					schoolImageLandscape.setImageBitmap(img.getBitmapImage());
					break;
				}
			}else if((serviceCaller instanceof DESchoolImageRecorder)||(serviceCaller instanceof DEPrincipalImageRecorder)||(serviceCaller instanceof DESchoolDataRecorder)){
				onRecorderFinishOk();
			}
		}else{
			onServiceResponseError(serviceCaller);
		}
	}

	/**
	 * Runs after every successful recorder. Since each picked picture is saved on its own, each
	 * pick gives its own toast.
	 */
	private void onRecorderFinishOk() {
		if (progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Toast toast = Toast.makeText(this, R.string.msg_data_saved, Toast.LENGTH_SHORT);
		toast.show();
		if (exitFlag){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Replaces the school with the loader's result and then starts up to three downloads. The
	 * principal thumbnail is fetched when its URL is non-empty. Each school picture is fetched
	 * only when its media id is above 0 and its URL is non-empty. putOnScreen runs at once without
	 * waiting, and the downloads fill their views later in onServiceFinish.
	 */
	private void onSchoolDataFinishOk(DESchoolDataLoader serviceCaller){
		if (progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		school = serviceCaller.getSchool();
		DEImage img = school.getPrincipal().getImage();
		String principalImageURL = school.getPrincipal().getThumbnailURL();
		if (!principalImageURL.isEmpty()){
			// The principal download is given the principal's own DEImage, while the school
			// picture downloads below each get a new DEImage.
			DEServiceCallerURLImageGet serviceCallerImagePrincipal = new DEServiceCallerURLImageGet(this, img, principalImageURL);
			serviceCallerImagePrincipal.setTag(PICK_PRINCIPAL);
			serviceCallerImagePrincipal.doExecute();
		}
		if ((school.getImage().getIdMedia() > 0)&&(!school.getMediaURL().isEmpty())){
			DEServiceCallerURLImageGet schoolPictureGet = new DEServiceCallerURLImageGet(this, new DEImage(), school.getMediaURL());
			schoolPictureGet.setTag(PICK_SCHOOL);
			schoolPictureGet.doExecute();
		}
		if ((school.getImageLandscape().getIdMedia() > 0)&&(!school.getMediaURLLandscape().isEmpty())){
			DEServiceCallerURLImageGet schoolPictureGet = new DEServiceCallerURLImageGet(this, new DEImage(), school.getMediaURLLandscape());
			schoolPictureGet.setTag(PICK_SCHOOL_LANDSCAPE);
			schoolPictureGet.doExecute();
		}
		putOnScreen();
	}
	
	/**
	 * Copies the form into the existing school object in place. Principal fields are skipped when
	 * there is no principal. If reading the lists fails, the text fields are already copied.
	 */
	private void getFromScreen(){
		DEProfessional principal = school.getPrincipal();
		if (principal != null){
			principal.setName(this.principalName.getText().toString());
			principal.setCPF(this.principalCPF.getText().toString());
		}		
		school.setSchoolName(schoolName.getText().toString());
		school.setCNPJ(schoolCNPJ.getText().toString());
		school.setCity_registration(schoolCityRegistration.getText().toString());
		school.setAddress(schoolAddress.getText().toString());
		school.setNeighborhood(schoolNeighborhood.getText().toString());
		school.setCity(schoolCity.getText().toString());
		school.setState(schoolState.getText().toString());
		school.setZIP(schoolZip.getText().toString());
		try{
			school.setTelephones(telephones.getValues());
			school.setEmails(emails.getValues());
		}catch(Exception e){
			new DEBug(this.getClass().getSimpleName(),"onCreate",e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);	
		}
		
	}
	
	/**
	 * Fills the form from the school. The principal picture is set only when a bitmap is present
	 * or thumbnailFromSD returns true. A school picture is set only when its status is COMPLETED;
	 * otherwise the view keeps what it already shows.
	 */
	private void putOnScreen(){
		DEProfessional principal = school.getPrincipal();
		if (principal != null){
			DEImage img = school.getPrincipal().getImage();
			if ((img.getBitmapImage() != null)||(img.thumbnailFromSD())){
				principalImage.setImageBitmap(school.getPrincipal().getImage().getBitmapImage());
			}
			principalName.setText(principal.getName());
			principalCPF.setText(principal.getCPF());
		}
		schoolName.setText(school.getSchoolName());
		schoolCNPJ.setText(school.getCNPJ());
		schoolCityRegistration.setText(school.getCityRegistration());
		schoolNeighborhood.setText(school.getNeighborhood());
		schoolAddress.setText(school.getAddress());
		schoolCity.setText(school.getCity());
		schoolState.setText(school.getState());
		schoolZip.setText(school.getZIP());
		if (school.getImage().getServiceStatus() == DEServiceStatus.COMPLETED){
			schoolImage.setImageBitmap(school.getImage().getBitmapImage());
		}
		if (school.getImageLandscape().getServiceStatus() == DEServiceStatus.COMPLETED){
			schoolImageLandscape.setImageBitmap(school.getImageLandscape().getBitmapImage());
		}

		//Setting data's on run-time
		try{
			telephones.setInitialValues(school.getTelephones());
			emails.setInitialValues(school.getEmails());
		}catch(Exception e){
			new DEBug(this.getClass().getSimpleName(),"onCreate",e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);	
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			getMenuInflater().inflate(R.menu.menu_school_data, menu);
		}catch(Exception e){
			new DEBug(this.getClass().getSimpleName(),"onCreateOptionsMenu",e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);	
		}
		// A failed inflate is reported, but the parent's result is still returned, so the menu
		// opens without the confirm item.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPickedImage(DEImage image) {
		//If this method is called than one of the pictures from school data view was selected.
		//The parameter pickImageType indicates which picture has been selected.
		switch(pickImageType){
		case PICK_PRINCIPAL: 
			school.getPrincipal().getImage().setBitmapImage(image.getBitmapImage());
			principalImage.setImageBitmap(image.getBitmapImage());
			//Finalizar imediatamente esta imagem
			DEPrincipalImageRecorder principalImageRecorder = new DEPrincipalImageRecorder(this, school.getPrincipal());
			principalImageRecorder.doExecute();
			showSaveProgress();
			break;
		case PICK_SCHOOL: 
			school.setImage(image);
			schoolImage.setImageBitmap(image.getBitmapImage());
			//Finalizar imediatamente esta imagem
			DESchoolImageRecorder schoolImageRecorder = new DESchoolImageRecorder(this, school, false);
			schoolImageRecorder.doExecute();
			showSaveProgress();
			break;
		case PICK_SCHOOL_LANDSCAPE:
			school.setImageLandscape(image);
			schoolImageLandscape.setImageBitmap(image.getBitmapImage());
			//Finalizar imediatamente esta imagem
			schoolImageRecorder = new DESchoolImageRecorder(this, school, true);
			schoolImageRecorder.doExecute();
			showSaveProgress();
			break;	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPickedVideo(DEVideo video){
		//This method is not used in SchoolDataView.
	}

	/**
	 * Nothing happens, and no message is shown, unless isDataChanged returns true. getFromScreen
	 * must run before the recorder is built so that the recorder gets the edited school.
	 */
	private void doSaveChanges(){
		if (isDataChanged()){
			getFromScreen();
    		DESchoolDataRecorder recorder = new DESchoolDataRecorder(this, school);
    		recorder.doExecute();
    		showSaveProgress();
    	}		
	}
	
	/**
	 * Used by both form saves and picture saves. The message is updated even when the dialog is
	 * already showing, for example while a picture is still being saved.
	 */
	private void showSaveProgress(){
		progressDialog.setMessage(getString(R.string.msg_data_saving));
		if (!progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
		    // The home arrow behaves like back. The method returns true for every item, even one
		    // it does not handle.
		    switch (item.getItemId()) {
		        case android.R.id.home:
		        	onBackPressed();
		            return true;
		        case R.id.menu_confirm:
		        	doSaveChanges();        	
		            return true;            
		    }
		}catch(Exception e){
			new DEBug(this.getClass().getSimpleName(),"onOptionsItemSelected",e).doReportBug();
			DEWindowHelper.showDialogUnexpectedError(this, e);
		}
		return true;
	}

	/**
	 * Compares without regard to order by checking equal size and that each list contains the
	 * other. For example, [a,b] against [b,a] is equal, and so is [a,a,b] against [a,b,b], because
	 * counts of repeated entries are not compared.
	 */
	private Boolean arrayListEquals(ArrayList<String> ar1, ArrayList<String> ar2){
		return ((ar1.size()==ar2.size())&&(ar1.containsAll(ar2))&&(ar2.containsAll(ar1)));
	}
	
	/**
	 * An empty school name blocks saving with an alert, even if other fields changed. Otherwise
	 * this returns true at the first field on screen that differs from the model, e.g. "A" stored
	 * and "B" typed as the school name. Any exception gives false, so the save is skipped.
	 */
	private Boolean isDataChanged(){
		
		try{
			//If schoolName is empty then the data can't be saved.
			if (schoolName.getText().toString().isEmpty()){
				DEWindowHelper.showDialogAlert(this, getResources().getString(R.string.msg_error_school_empty_name), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				return false;
			}
			//If only one of the fields had changed we need to proceed with the saving data.
			if(!principalName.getText().toString().equals(school.getPrincipal().getName()))
				return true;

			if(!principalCPF.getText().toString().equals(school.getPrincipal().getCPF()))
				return true;

			if(!principalCPF.getText().toString().equals(school.getPrincipal().getCPF()))
				return true;

			if(!schoolName.getText().toString().equals(school.getSchoolName()))
				return true;

			if(!schoolCNPJ.getText().toString().equals(school.getCNPJ()))
				return true;

			if(!schoolCityRegistration.getText().toString().equals(school.getCityRegistration()))
				return true;

			if(!schoolAddress.getText().toString().equals(school.getAddress()))
				return true;

			if(!schoolNeighborhood.getText().toString().equals(school.getNeighborhood()))
				return true;

			if(!schoolCity.getText().toString().equals(school.getCity()))
				return true;

			if(!schoolState.getText().toString().equals(school.getState()))
				return true;

			if(!schoolZip.getText().toString().equals(school.getZIP()))
				return true;

			// Because the lists are compared without regard to order, reordering phones or emails
			// alone is not a change.
			if(!arrayListEquals(school.getEmails(),emails.getValues()))
				return true;
			
			if(!arrayListEquals(school.getTelephones(),telephones.getValues()))
				return true;
			
		}catch (Exception e){
			return false;
		}
		return false;
	}
	
}
