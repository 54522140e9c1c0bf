/*
 * Holds one responsible person's record and the avatar image shown for them. load reads the record
 * from a server JSON object, and save writes it back, adding the kinships as student id and
 * kinship type pairs. putInImageView shows a thumbnail and putHighResInImageView a full-size
 * image. Each checks the image's service status, tries local storage, and otherwise starts a
 * download tagged with this object, showing a gender-based placeholder until a bitmap exists.
 * Instances sort by name through a primary-strength Collator.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import java.text.Collator;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEResponsible implements Comparable<DEResponsible> {

	private boolean isNew;

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	private boolean isPaymentAlert;

	public boolean isPaymentAlert() {
		return isPaymentAlert;
	}

	public void setPaymentAlert(boolean isPaymentAlert) {
		this.isPaymentAlert = isPaymentAlert;
	}

	/**
	 * Stays Integer.MAX_VALUE until load or setId replaces it.
	 */
	private int id = Integer.MAX_VALUE;
	private int idMedia = 0;
	private String name = "";
	private String registerCode = "";
	/**
	 * With the "F" default, any responsible without a loaded gender gets the avatar_mae
	 * placeholder, since only "M" selects avatar_pai.
	 */
	private String gender = "F";
	private String thumbnailURL = "";
	private String mediaURL = "";
	private String comments = "";
	private String cpf = "";
	private String externalReference = "";
	private ArrayList<String> telephones = new ArrayList<String>();
	private ArrayList<String> emails = new ArrayList<String>();

	/**
	 * image carries both the bitmap and its own download status, which the putIn methods read and
	 * change. roundedBitmap is a cache filled by getRoundedBitmap and cleared by setImage.
	 */
	private DEImage image = new DEImage();
	private Bitmap roundedBitmap = null;

	private ArrayList<DEKinship> kinships = new ArrayList<DEKinship>();

	/**
	 * This status is separate from image's status; in this class only its getter and setter touch
	 * it.
	 */
	private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;

	/**
	 * idResponsible, name, idMedia, registerCode and gender are required, so a missing one throws
	 * JSONException. The other keys fall back to false or an empty string. kinships are left as
	 * they are.
	 */
	public void load(JSONObject e) throws JSONException {

		id = e.getInt("idResponsible");
		name = e.getString("name");
		idMedia = e.getInt("idMedia");
		registerCode = e.getString("registerCode");
		gender = e.getString("gender");
		isPaymentAlert = e.has("isPaymentAlert") ? e
				.getBoolean("isPaymentAlert") : false;
		comments = e.has("comments") ? e.getString("comments") : "";

		image.setIdMedia(idMedia);

		thumbnailURL = e.has("thumbnailURL") ? e.getString("thumbnailURL")
				: "";
		mediaURL = e.has("mediaURL") ? e.getString("mediaURL") : "";
		cpf = e.has("cpf") ? e.getString("cpf") : "";
		externalReference = e.has("externalReference") ? e
				.getString("externalReference") : "";

		// Clearing first makes a second load replace the lists rather than append to them; a
		// missing key leaves a list empty. Elements pass through toString, so a numeric phone
		// entry such as 5551234 is stored as text.
		emails.clear();
		if (e.has("emails")) {
			JSONArray es = e.getJSONArray("emails");
			int size = es.length();

			for (int i = 0; i < size; i++) {
				emails.add(es.get(i).toString());
			}
		}
		telephones.clear();
		if (e.has("telephones")) {
			JSONArray ts = e.getJSONArray("telephones");
			int size = ts.length();

			for (int i = 0; i < size; i++) {
				telephones.add(ts.get(i).toString());
			}
		}

	}

	/**
	 * Writes every field, including optional ones as empty strings, so the output always has all
	 * keys. Each kinship becomes {"idStudent", "idKinshipType"}, with idStudent taken from the
	 * kinship's student reference.
	 */
	public void save(JSONObject e) throws JSONException {

		e.put("idResponsible", id);
		e.put("name", name);
		e.put("idMedia", idMedia);
		e.put("registerCode", registerCode);
		e.put("gender", gender);
		e.put("isPaymentAlert", isPaymentAlert);
		e.put("comments", comments);
		e.put("thumbnailURL", thumbnailURL);
		e.put("mediaURL", mediaURL);
		e.put("cpf", cpf);
		e.put("externalReference", externalReference);

		JSONArray jsonArray = new JSONArray();

		for (String email : emails)
			jsonArray.put(email);

		e.put("emails", jsonArray);

		jsonArray = new JSONArray();

		for (String telephone : telephones)
			jsonArray.put(telephone);

		e.put("telephones", jsonArray);
		jsonArray = new JSONArray();

		for (DEKinship kin : kinships) {
			JSONObject je = new JSONObject();

			je.put("idStudent", kin.getStudentReference().getId());
			je.put("idKinshipType", kin.getIdKinshipType());

			jsonArray.put(je);
		}

		e.put("students", jsonArray);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegisterCode() {
		return registerCode;
	}

	public void setRegisterCode(String registerCode) {
		this.registerCode = registerCode;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getExternalReference() {
		return externalReference;
	}

	public void setExternalReference(String externalReference) {
		this.externalReference = externalReference;
	}

	/**
	 * Clearing the cached rounded bitmap makes getRoundedBitmap rebuild it from the new image on
	 * its next call.
	 */
	public void setImage(DEImage image) {
		roundedBitmap = null;
		this.image = image;
	}

	public DEImage getImage() {
		return image;
	}

	/**
	 * The getters hand out the live lists, and the setters store the caller's list itself, so
	 * outside edits change this object's data and what save writes.
	 */
	public ArrayList<DEKinship> getKinships() {
		return kinships;
	}

	public ArrayList<String> getTelephones() {
		return telephones;
	}

	public void setTelephones(ArrayList<String> telephones) {
		this.telephones = telephones;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setKinships(ArrayList<DEKinship> kinships) {
		this.kinships = kinships;
	}

	/**
	 * A null other, or one with a null name, compares as equal (0). At PRIMARY strength, names
	 * that differ only in case, such as "ana" and "Ana", also compare as 0.
	 */
	@Override
	public int compareTo(DEResponsible o) {
		if ((o == null) || (o.name == null))
			return 0;

		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);

		return collator.compare(name, o.getName());
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * The view's context must be an Activity for the cast. First call after a completed thumbnail:
	 * the image is cleared and its status reset to UNKNOWN. Local storage is tried next, and on a
	 * miss a download starts with status EXCECUTING, so the placeholder shows meanwhile. With an
	 * empty mediaURL there is no switch and no download, and the current bitmap or a placeholder
	 * is shown.
	 */
	public void putHighResInImageView(ImageView imgView) {

		Activity activity = (Activity) imgView.getContext();

		// Switch from the thumbnail to the high resolution image once the thumbnail is loaded
		if (!image.isShowHighResImage()
				&& (image.getServiceStatus() == DEServiceStatus.COMPLETED)
				&& !mediaURL.isEmpty()) {
			image.clearImage();
			image.setShowHighResImage(true);
			image.setServiceStatus(DEServiceStatus.UNKNOWN);
		}

		// Runs right after the switch above or on a first call. Requiring UNKNOWN keeps a second
		// download from starting while one is EXCECUTING.
		if (image.getServiceStatus() == DEServiceStatus.UNKNOWN
				&& !mediaURL.isEmpty()) {
			image.loadHighResFromSD();

			if (!image.hasBitmap()) {
				DEServiceCallerURLImageGet getImage = new DEServiceCallerURLImageGet(
						activity, image, mediaURL);
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				getImage.setTag(this);

				getImage.doExecute();
			}
		}

		if (!image.hasBitmap()) {
			image.setChanged(false);

			if (gender.equals("M"))
				image.setBitmapImage(BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.avatar_pai));
			else
				image.setBitmapImage(BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.avatar_mae));

			// A running download keeps its EXCECUTING status. Otherwise COMPLETED stops later
			// calls from retrying the UNKNOWN branch, though a non-empty mediaURL still triggers
			// the switch above.
			if (image.getServiceStatus() != DEServiceStatus.EXCECUTING)
				image.setServiceStatus(DEServiceStatus.COMPLETED);
		}
		imgView.setImageBitmap(image.getRoundedShapeBitmapImage());
	}

	/**
	 * Thumbnail version of putHighResInImageView. It reads thumbnailFromSD and thumbnailURL
	 * instead, and never switches resolution.
	 */
	public void putInImageView(ImageView imgView) {

		Activity activity = (Activity) imgView.getContext();

		if (image.getServiceStatus() == DEServiceStatus.UNKNOWN
				&& !thumbnailURL.isEmpty()) {
			image.thumbnailFromSD();

			if (!image.hasBitmap()) {
				DEServiceCallerURLImageGet getImage = new DEServiceCallerURLImageGet(
						activity, image, thumbnailURL);
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				getImage.setTag(this);

				getImage.doExecute();
			}
		}

		if (!image.hasBitmap()) {
			// Only an exact "M" picks avatar_pai; every other value, including "F" and lowercase
			// "m", picks avatar_mae.
			if (gender.equals("M"))
				image.setBitmapImage(BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.avatar_pai));
			else
				image.setBitmapImage(BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.avatar_mae));

			if (image.getServiceStatus() != DEServiceStatus.EXCECUTING)
				image.setServiceStatus(DEServiceStatus.COMPLETED);
		}

		imgView.setImageBitmap(image.getRoundedShapeBitmapImage());
	}

	public DEServiceStatus getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(DEServiceStatus serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	/**
	 * Builds the rounded bitmap lazily from the in-memory bitmap or, failing that, from the
	 * thumbnail on local storage. When both are missing it returns null and tries again on the
	 * next call.
	 */
	public Bitmap getRoundedBitmap() {
		if (roundedBitmap == null) {
			if ((image.getBitmapImage() != null) || image.thumbnailFromSD()) {
				roundedBitmap = image.getRoundedShapeBitmapImage();
			}
		}

		return roundedBitmap;
	}

	public void setRoundedBitmap(Bitmap roundedBitmap) {
		this.roundedBitmap = roundedBitmap;
	}

	/**
	 * The new URL only takes effect in putInImageView while the image status is still UNKNOWN.
	 */
	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

}
