/*
 * Describes one message contact: its id, whether it is a responsible or a principal, whether it is
 * the current user, its name, role, gender and thumbnail URL, plus a DEImage for its avatar. Two
 * load overloads read it from org.json or Jackson, and save writes the same keys back.
 * putInImageView fills a view with the contact's picture. It tries the copy on SD first, then a
 * background download, and otherwise uses a built-in avatar chosen from role and gender.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

public class DENotificationSender {
	private Integer idContact = 0;
	private Boolean isResponsible = false;
	private Boolean isPrincipal = false;
	
	private Boolean isMe = false;
	private String name = "";
	private String role = "";
	private DEImage image  = new DEImage();

	/**
	 * Defaults to "F"; only "M" selects the male avatar variants, and any other value selects the
	 * female ones.
	 */
	private String gender = "F";
	private String thumbnailURL = "";
	
	DENotificationSender () {
	}
	
	public final Integer getIdContact() { 
		return idContact; 
	}
	
	public final String getName() { 
		return name; 
	}
	
	public final void setName(String name) { 
		this.name = name; 
	}

	public final String getRole() { 
		return role; 
	}

	public final Boolean isResponsible() { 
		return isResponsible; 
	}
	
	public final Boolean isMe() { 
		return isMe; 
	}
	
	/**
	 * id, isResponsible, name, role and idMedia are required, since getInt, getBoolean and
	 * getString throw JSONException when a key is absent. isPrincipal and isMe default to false,
	 * gender to "F" and thumbnailURL to empty.
	 */
	public void load (JSONObject jobj) throws Exception {
		idContact = jobj.getInt("id");
		
		isResponsible = jobj.getBoolean("isResponsible");
		isPrincipal = jobj.has("isPrincipal") ? jobj.getBoolean("isPrincipal") : false;
		isMe = jobj.has("isMe") ? jobj.getBoolean("isMe") : false;
	
		name = jobj.getString("name");
		role = jobj.getString("role");
		
		gender = jobj.has("gender") ? jobj.getString("gender") : "F";
		thumbnailURL = jobj.has("thumbnailURL") ? jobj.getString("thumbnailURL") : "";
		
		// get image id
		image.setIdMedia(jobj.getInt("idMedia"));
	}
	
	/**
	 * Writes every key that both load overloads read, so a saved contact reloads with the same
	 * values.
	 */
	public void save (JSONObject jobj) throws JSONException {
		// set values
		jobj.put("id", idContact);
		jobj.put("idMedia", image.getIdMedia());
		jobj.put("isResponsible", isResponsible);
		jobj.put("isPrincipal", isPrincipal);
		jobj.put("isMe", isMe);
		jobj.put("name", name);
		jobj.put("role", role);
		jobj.put("gender", gender);
		jobj.put("thumbnailURL", thumbnailURL);		
	}
	
	public DEImage getImage() {
		return this.image;
	}

	public void setImage(DEImage image) {
		this.image = image;
	}

	/**
	 * Unlike the org.json overload, isMe is required here as well. JsonNode.get returns null for a
	 * missing key, so a missing id, isResponsible, isMe, name, role or idMedia throws
	 * NullPointerException.
	 */
	public void load(JsonNode jsonNode) {
		idContact = jsonNode.get("id").asInt();

		isResponsible = jsonNode.get("isResponsible").asBoolean();
		isPrincipal = jsonNode.has("isPrincipal") ? jsonNode.get("isPrincipal").asBoolean() : false;
		isMe = jsonNode.get("isMe").asBoolean();
		
		name = jsonNode.get("name").asText();
		role = jsonNode.get("role").asText();
		
		gender = jsonNode.has("gender") ? jsonNode.get("gender").asText() : "F";
		thumbnailURL = jsonNode.has("thumbnailURL") ? jsonNode.get("thumbnailURL").asText() : "";

		
		// get image id
		image.setIdMedia(jsonNode.get("idMedia").asInt());		
	}

	/**
	 * The view's context must be an Activity, or the cast throws ClassCastException. A lookup runs
	 * only while the image status is UNKNOWN and a thumbnail URL exists.
	 */
	public void putInImageView(ImageView imgView) {
		Activity context = (Activity) imgView.getContext();
		
		if (this.image.getServiceStatus() == DEServiceStatus.UNKNOWN && !thumbnailURL.isEmpty()) {			
			image.thumbnailFromSD();
			
			// The network request starts only when the SD thumbnail gave no bitmap. The status is
			// set to EXCECUTING before doExecute, so later calls don't start a second request.
			if (!image.hasBitmap()) {
				// create get service
				DEServiceCallerURLImageGet service = new DEServiceCallerURLImageGet(context, image, thumbnailURL);
	
				// prepare for getting image
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				
				// start getting for image
				service.setTag(this);
				service.doExecute();
			}
		}
		
		// Fallback order is responsible, then principal, then staff. For example, isResponsible
		// false, isPrincipal true and gender "F" give avatar_diretora. Storing the avatar in the
		// image means hasBitmap is true on later calls, so the avatar is not decoded again.
		if (!image.hasBitmap()) {
			if (this.isResponsible) {
				image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(), 
						this.gender.equals("M") ? R.drawable.avatar_pai : R.drawable.avatar_mae));
				
			} else if (this.isPrincipal) {
				image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(), 
						this.gender.equals("M") ? R.drawable.avatar_diretor : R.drawable.avatar_diretora));
			}
			else {
				image.setBitmapImage(BitmapFactory.decodeResource(context.getResources(), 
						this.gender.equals("M") ? R.drawable.avatar_professor : R.drawable.avatar_professora));				
			}
		
			
			// if not executing SERVICE, we make it completed now, otherwise we let image get and update when finish
			if (image.getServiceStatus()	!= DEServiceStatus.EXCECUTING) {
				// Moving from UNKNOWN to COMPLETED stops later calls from trying SD or the network
				// again.
				image.setServiceStatus(DEServiceStatus.COMPLETED);
			}
		}
		
		// put the image (downloaded, stored or default avatar) in image view
		imgView.setImageBitmap(image.getRoundedShapeBitmapImage());			
	}

	public String getGender() {
		return this.gender;
	}
	
	public String getThumbnailURL() {
		return this.thumbnailURL;
	}
}
