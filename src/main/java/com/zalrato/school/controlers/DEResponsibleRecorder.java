/*
 * Creates or updates a responsible through the "school" service and uploads its image in the same
 * request. An id of Integer.MAX_VALUE marks a responsible that is not yet on the server. For such
 * a responsible the constructor picks "createResponsible" instead of "setResponsibleData", and
 * onServiceFinished replaces that placeholder entry in the school's responsibles with one keyed by
 * the new id. A positive returned media id saves the image and sets isImageChanged.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DEResponsible;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEResponsibleRecorder extends DEServiceCallerImageSet {

	private DEResponsible responsible = null;
	private DESchool school = null;
	private boolean isImageChanged = false;

	public DEResponsibleRecorder( Activity activity, DEResponsible responsible, DESchool school ){

		// The operation is chosen here: an id of 2147483647 gives createResponsible, while an id
		// of 15 gives setResponsibleData.
		super(activity, "school", responsible.getId() == Integer.MAX_VALUE ? "createResponsible" : "setResponsibleData" );

		responsible.setServiceStatus( DEServiceStatus.EXCECUTING );

		this.responsible = responsible;
		this.school = school;

		this.isImageChanged = false;

	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {

		JSONObject requestData = new JSONObject();
		JSONObject data = new JSONObject();


		requestData.put( "registerCode", DEUserPreferences.getRegisterCode( super.activity ) );
		requestData.put( "password", DEUserPreferences.getPassword( super.activity ) );

		responsible.save( data );
		data.put( "mimeType", "image/jpeg" );
		data.put( "bytes", "" );

		requestData.put( "data", data );

		return requestData;

	}

	@Override
	public void onServiceFinished(DEServiceResponse r, JSONObject response ) throws Exception {

		if( r.isResponseOk() ){

			JSONObject data = response.getJSONObject("data");

			if( responsible.getId() == Integer.MAX_VALUE ){
				int id = data.getInt( "idResponsible" );
				responsible.setId( id );
				// The Integer.MAX_VALUE key is removed before the responsible is appended under
				// its real id. For example, if id 87 comes back, the entry moves from key
				// MAX_VALUE to key 87.
				this.school.getResponsibles().remove( Integer.MAX_VALUE );
				this.school.getResponsibles().append( responsible.getId(), this.responsible );
			}

			int idMedia = 0;

			// A null idMedia is treated as 0, and 0 skips the image save below, so only a positive
			// id counts as a stored image.
			if( data.isNull( "idMedia" ) ){
				idMedia = 0;
			}else{
				idMedia = data.getInt( "idMedia" );
			}

			responsible.getImage().setIdMedia( idMedia );

			if( idMedia > 0 ){
				this.isImageChanged = true;
				responsible.getImage().saveImage();
				responsible.setRoundedBitmap( null );
			}

			if( data.has( "registerCode" ) ){
				responsible.setRegisterCode( data.getString( "registerCode" ) );
			}

			this.responsible.setServiceStatus(DEServiceStatus.COMPLETED);

		}else{

			responsible.setServiceStatus(DEServiceStatus.ERROR);

		}

	}

	public DEResponsible getResponsible() {
		return responsible;
	}

	public DEImage getImage(){

		// The base class gets an image only when it has no media id yet and is flagged as changed.
		// Otherwise this returns null, as for an unchanged photo or one that is already stored.
		if( responsible.getImage().getIdMedia() == 0 && responsible.getImage().isChanged() ){
			return responsible.getImage();
		}

		return null;

	}

	public boolean isImageChanged(){
		return this.isImageChanged;
	}


}
