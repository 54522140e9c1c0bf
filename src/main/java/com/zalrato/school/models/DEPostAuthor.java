/*
 * Holds the author of a post and turns it into an avatar on screen. loadFromPost reads the author
 * fields from a post's JSON and, when a positive media id is found, loads the image from storage;
 * saveToPost writes the same keys back. putImageInView shows that image once its status is
 * COMPLETED. While the status is UNKNOWN it starts a single download from the thumbnail URL. Until
 * then it draws a default avatar picked from role, gender and the principal flag.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import org.json.JSONObject;

public class DEPostAuthor {
	int idAuthor;
	
	/**
	 * Starts empty and is filled by loadFromPost; putImageInView reads its service status to
	 * choose between download, real image and default avatar.
	 */
	DEImage						image = new DEImage();

	String name;
	String gender;
	String role;
	String type;
	Boolean isPrincipal;
	
	int idMediaContent;
	String thumbnailURL;
	
	public void setIdAuthor(int idAuthor) {
		this.idAuthor = idAuthor;
	}

	public void setIdMediaContent(int idMediaContent) {
		this.idMediaContent = idMediaContent;
	}

	public int getIdAuthor() {
		return idAuthor;
	}

	public int getIdMediaContent() {
		return idMediaContent;
	}

	public DEImage getImage() {
		return image;
	}
	
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setImage(DEImage image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void loadFromPost(JSONObject jsonPost) throws Exception {
		JSONSafe postAuthor = new JSONSafe(jsonPost);		

		idAuthor = postAuthor.getInt("idAuthor");
		name = postAuthor.getString("authorName");
		role = postAuthor.getString("authorRole");
		gender = postAuthor.getString("authorGender");
		type = postAuthor.getString("authorType");
		isPrincipal = postAuthor.getBoolean("authorIsPrincipal"); 
		
		idMediaContent = postAuthor.getInt("authorAvatarIdMediaContent");  

		// A zero avatar id falls back to authorIdMediaBytes when that key exists; for example
		// avatar id 0 and bytes id 57 give 57, which then drives the image load below.
		if (idMediaContent == 0 && postAuthor.has("authorIdMediaBytes")) {
			idMediaContent = postAuthor.getInt("authorIdMediaBytes");
		}
		thumbnailURL = postAuthor.getString("authorThumbnailURL");
		// Only a positive id loads a stored image; otherwise nothing is loaded here and
		// putImageInView starts no download.
		if (idMediaContent > 0) {
			image.setPrefix("postAuthor");
			image.setIdMedia(idMediaContent);
			image.loadFromSD(120);
		}
				
	}
	
	public void saveToPost(JSONObject jsonPost) throws Exception {
		jsonPost.put("idAuthor", idAuthor);
		jsonPost.put("authorName", name);
		jsonPost.put("authorRole", role);
		jsonPost.put("authorGender", gender);
		jsonPost.put("authorType", type);
		jsonPost.put("authorIsPrincipal", isPrincipal);
		// An id taken from authorIdMediaBytes is written back under the avatar key, so a reloaded
		// post finds it there directly.
		jsonPost.put("authorAvatarIdMediaContent", idMediaContent);
		jsonPost.put("authorThumbnailURL", thumbnailURL);
		
	}
	
	public void putImageInView(ImageView imgView){
		
		// A download is tried only for a positive media id, an UNKNOWN status and a non-empty
		// thumbnail URL; the view's context must be an Activity for the cast below.
		if(idMediaContent > 0 && image.getServiceStatus() == DEServiceStatus.UNKNOWN){
			if(!this.thumbnailURL.isEmpty()){
				//get image by service
				Activity activity = (Activity) imgView.getContext();
				DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(activity, this.image, this.thumbnailURL);
				serviceCaller.setTag(this);
				// Marking the image EXCECUTING before doExecute keeps later calls from starting a
				// second download while the first runs.
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				serviceCaller.doExecute();
			}
		}
		
		DEImage defaultImage = null;
		if(image.getServiceStatus() == DEServiceStatus.COMPLETED){
			imgView.setImageBitmap(image.getRoundedShapeBitmapImage());
		}
		else{
			//image not loaded yet: use the default avatar for the author's role and gender
			if(this.role.equals("Profissional")){
				// A gender of exactly "M" picks the male drawable and any other value the female
				// one; for example role "Responsável" with gender "F" gives avatar_mae.
				if(this.isPrincipal)
					defaultImage = new DEImage(BitmapFactory.decodeResource(imgView.getContext().getResources(), (this.gender.equals("M") ? R.drawable.avatar_diretor : R.drawable.avatar_diretora)));
				else
					defaultImage = new DEImage(BitmapFactory.decodeResource(imgView.getContext().getResources(), (this.gender.equals("M") ? R.drawable.avatar_professor : R.drawable.avatar_professora)));
			}
			else if(this.role.equals("Responsável")){
				defaultImage = new DEImage(BitmapFactory.decodeResource(imgView.getContext().getResources(), (this.gender.equals("M") ? R.drawable.avatar_pai : R.drawable.avatar_mae)));
			}
			else{
				// Any role other than the two above gets the child avatars.
				defaultImage = new DEImage(BitmapFactory.decodeResource(imgView.getContext().getResources(), (this.gender.equals("M") ? R.drawable.avatar_menino : R.drawable.avatar_menina)));
			}		

			if(defaultImage != null){
				imgView.setImageBitmap(defaultImage.getRoundedShapeBitmapImage());
			}			
		}
	}

}
