/*
 * Represents a school professional and moves it between JSON and the screen. load and save handle
 * the profile fields and the email and telephone lists, and loadLogin and saveLogin handle a
 * smaller login subset. saveProfessionalClasses and loadProfessionalClasses handle the class
 * links, which are resolved against a SparseArray of classes supplied by the caller.
 * putInImageView and putHighResInImageView share the one DEImage: each tries storage first, then a
 * download marked EXCECUTING, and otherwise stores a default avatar chosen from gender and the
 * principal flag. compareTo orders professionals by name with a Collator.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import java.text.Collator;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEProfessional implements Comparable<DEProfessional>, iDEFilterItem {
	private int idProfessionalRole = 0;
	private int id = 0;
	private int idReference = 0;
	private String name = "";
	private String cpf = "";
	private String registerCode = "";
	private String initialPassword = "";
	/**
	 * Defaults to "F", the same value load uses when the key is absent, so the female avatars are
	 * drawn unless gender is exactly "M".
	 */
	private String gender = "F";
	private String thumbnailURL = "";
	private String mediaURL = "";
	private ArrayList<String> emails = new ArrayList<String>();
	private ArrayList<String> telephones = new ArrayList<String>();
	/**
	 * Shared by both image methods; its status, not serviceStatus below, decides whether a storage
	 * load or download is started.
	 */
	private DEImage image = new DEImage();
	private ArrayList<DEClassTeacher> classes = new ArrayList<DEClassTeacher>();
	/**
	 * Kept apart from the image's own status; neither image method in this class reads or writes
	 * it.
	 */
	private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;
	private Boolean isNew = false;
	private Boolean isPrincipal = false;
	/**
	 * Only set by load; save does not write it back.
	 */
	private boolean isHealthAbsence;

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public int getIdReference() {
		return idReference;
	}

	public void setIdReference(int idReference) {
		this.idReference = idReference;
	}

	public boolean isHealthAbsence() {
		return isHealthAbsence;
	}

	/**
	 * Copies fields from a profile object. Keys read behind has() fall back to defaults: "" for
	 * the password and URLs, "F" for gender, false for the flags. The other keys are read
	 * unconditionally through JSONSafe.
	 */
	public void load(JSONObject jsonProfessional) throws JSONException{
		JSONSafe professional = new JSONSafe(jsonProfessional);
		
		this.id = professional.getInt("idProfessional");
		this.idReference = professional.getInt("idReference");
		this.name = professional.getString("name");
		this.cpf = professional.getString("cpf");
		this.image.setIdMedia(professional.getInt("idMedia"));
		this.idProfessionalRole = professional.getInt("idProfessionalRole"); 
		this.registerCode = professional.getString("registerCode");
		this.initialPassword = professional.has("initialPassword") ? professional.getString("initialPassword"):"";
		//Gênero do professional
		this.gender = professional.has("gender") ? professional.getString("gender") : "F";
		//URL da Thumbnail da imagem do professional
		this.thumbnailURL = professional.has("thumbnailURL") ? professional.getString("thumbnailURL") : "";
		//URL da imagem de alta resolução do professional
		this.mediaURL = professional.has("mediaURL") ? professional.getString("mediaURL") : "";
		//É um novo registro
		this.isNew = professional.has("isNew") ? professional.getBoolean("isNew") : false;
		//É o diretor
		this.isPrincipal = professional.has("isPrincipal") ? professional.getBoolean("isPrincipal") : false;
		// Indica se o profissional está com Atestado Médico válido
		isHealthAbsence = professional.has("isHealthAbsence") ? professional.getBoolean("isHealthAbsence") : false;
		
		// Clearing first means a repeated load replaces the lists instead of appending; each array
		// element is stored via toString, so numbers become strings.
		this.emails.clear();
		if(professional.has("emails")){
			JSONArray jsonEmails = professional.getJSONArray("emails");
			int length = jsonEmails.length();

			for(int i = 0; i < length; i++){
				this.emails.add(jsonEmails.get(i).toString());
			}					
		}

		this.telephones.clear();
		if(professional.has("telephones")){
			JSONArray jsonTelephones = professional.getJSONArray("telephones");
			int length = jsonTelephones.length();

			for(int i = 0; i < length; i++){
				this.telephones.add(jsonTelephones.get(i).toString());
			}			
		}
	}

	/**
	 * Writes the profile keys load reads, except idReference and isHealthAbsence; both lists are
	 * always written, as empty arrays when there are no entries.
	 */
	public void save(JSONObject jsonProfessional) throws JSONException{
		jsonProfessional.put("idProfessional", this.id);
		jsonProfessional.put("name", this.name);
		jsonProfessional.put("cpf", this.cpf);
		jsonProfessional.put("idMedia", this.image.getIdMedia()); 
		jsonProfessional.put("idProfessionalRole", this.idProfessionalRole);
		jsonProfessional.put("isNew", this.isNew);
		jsonProfessional.put("registerCode", this.registerCode);
		jsonProfessional.put("initialPassword", this.initialPassword);
		//Gênero do professional
		jsonProfessional.put("gender", this.gender);
		//URL da Thumbnail da imagem do professional
		jsonProfessional.put("thumbnailURL",this.thumbnailURL);
		//URL da imagem de alta resolução do professional
		jsonProfessional.put("mediaURL", this.mediaURL);
		//É o diretor
		jsonProfessional.put("isPrincipal", this.isPrincipal);
		
		JSONArray jsonEmails = new JSONArray();
		for(String email: this.emails){
			jsonEmails.put(email);
		}
		jsonProfessional.put("emails", jsonEmails);
		
		JSONArray jsonTelephones = new JSONArray();
		for(String telephone: this.telephones){
			jsonTelephones.put(telephone);
		}
		jsonProfessional.put("telephones", jsonTelephones);
	}

	/*Salva apenas as referências das turmas do profissional*/
	public void saveProfessionalClasses(JSONObject jsonProfessional) throws JSONException{
		// Each link keeps only ids; a class with no subject writes idSubject 0, which
		// loadProfessionalClasses also yields for a missing or null idSubject.
		JSONArray jsonClasses = new JSONArray();

		for(DEClassTeacher classProfessional: this.classes){
			JSONObject jsonClass = new JSONObject();

			jsonClass.put("idClass", classProfessional.getClassReference().getClassId());
			jsonClass.put("idTeacherRole", classProfessional.getIdTeacherRole());
			DESubject subject = classProfessional.getSubject();
			jsonClass.put("idSubject", subject != null ? subject.getIdSubject() : 0);

			jsonClasses.put(jsonClass);
		}
		jsonProfessional.put("classes", jsonClasses);		
	}

	/*Preenche as referências para as turmas do profissional*/
	public void loadProfessionalClasses(JSONObject jsonProfessional,
										SparseArray<DEClass> classes,
										SparseArray<String> teacherRoles) throws JSONException{
		// The classes key is required, as JSONObject.getJSONArray throws when it is missing; links
		// are appended without clearing the list first.
		JSONArray jsonClasses = jsonProfessional.getJSONArray("classes");
		DEClassTeacher classTeacher;

		for(int i = 0; i < jsonClasses.length(); i++){
			JSONObject jsonClass = jsonClasses.getJSONObject(i);

			int idClass = jsonClass.getInt("idClass");
			int idTeacherRole = jsonClass.getInt("idTeacherRole");

			//Tem que verificar se existe este campo pois se não possui causa crash
			int idSubject = ((!jsonClass.has("idSubject") || jsonClass.isNull("idSubject")) ? 0 : jsonClass.getInt("idSubject"));

			classTeacher = new DEClassTeacher();
			// SparseArray.get returns null for an id not in the map, so an unknown idClass gives a
			// link with a null class.
			classTeacher.setClassReference(classes.get(idClass), idSubject);
			classTeacher.setProfessionalReference(this);
			classTeacher.setIdTeacherRole(idTeacherRole);

			this.classes.add(classTeacher);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	//Seta a foto no imageview
	@Override
	public void putInImageView(ImageView imgView, DEServiceFragment.ServiceCallback callback){
		// The interface form always draws the rounded bitmap.
		putInImageView(imgView, true, callback);
	}

	//Seta a foto no imageview, sem callback
	public void putInImageView(ImageView imgView, boolean rounded) {
		putInImageView(imgView, rounded, null);
	}

	/**
	 * The view's context must be an Activity, as it is cast for the download caller and resource
	 * access. Example: gender "F", not principal and an empty thumbnail URL skip storage and
	 * download, store avatar_professora in the image, mark it COMPLETED and show it rounded.
	 */
	public void putInImageView(ImageView imgView, boolean rounded, DEServiceFragment.ServiceCallback callback) {
		Activity currentActivity = (Activity)imgView.getContext();
		
		//Não tem imagem definida
		if(image.getServiceStatus() == DEServiceStatus.UNKNOWN && !this.thumbnailURL.isEmpty()){
			//Tenta através de arquivo
			image.thumbnailFromSD();

			// A download starts only when storage yields nothing; status goes to EXCECUTING before
			// doExecute so later calls skip this block while it runs.
			if(!image.hasBitmap()){
				//Caso não tiver no disco recupera do servidor
				DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(currentActivity, image, this.thumbnailURL);
				if(callback != null)
					serviceCaller.setServiceCallback(callback);

				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				serviceCaller.setTag(this);
				serviceCaller.doExecute();
			}
		}
		
		//Caso não possua imagem seta imagem padrão
		if(!image.hasBitmap()){
			// The default is stored in the image itself, so the next call finds a bitmap and skips
			// this block.
			if(gender.equals("M")){
				image.setBitmapImage(BitmapFactory.decodeResource(currentActivity.getResources(), isPrincipal() ? R.drawable.avatar_diretor : R.drawable.avatar_professor));
			} else {
				image.setBitmapImage(BitmapFactory.decodeResource(currentActivity.getResources(), isPrincipal() ? R.drawable.avatar_diretora : R.drawable.avatar_professora));
			}

			//Verifica se existe chamada de loading em andamento
			if(image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
				// COMPLETED stops later calls from retrying storage or download; while a download
				// runs the placeholder is shown but the status stays EXCECUTING.
				image.setServiceStatus(DEServiceStatus.COMPLETED);
			}
		}

		//Define conforme o parâmetro a imagem a ser utilizada
		if(rounded)
			imgView.setImageBitmap(image.getRoundedShapeBitmapImage());
		else
			imgView.setImageBitmap(image.getBitmapImage());
	}

	public DEProfessional(){
		isNew = false;
		isPrincipal = false;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getCPF() {
		return cpf;
	}

	public void setCPF(String cPF) {
		this.cpf = cPF;
	}

	public DEImage getImage() {
		return image;
	}

	public int getIdProfessionalRole() {
		return idProfessionalRole;
	}
	
	public void setIdProfessionalRole(int idProfessionalRole) {
		this.idProfessionalRole = idProfessionalRole;
	}

	public ArrayList<DEClassTeacher> getClasses() {
		return classes;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public ArrayList<String> getTelephones() {
		return telephones;
	}

	//Seta o status do serviço
	public void setServiceStatus(DEServiceStatus serviceStatus){
		this.serviceStatus = serviceStatus;
	}
	
	//Retorna o status do serviço
	public DEServiceStatus getServiceStatus(){
		return serviceStatus;
	}

	public void setTelephones(ArrayList<String> telephones) {
		this.telephones = telephones;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public void setClasses(ArrayList<DEClassTeacher> classes) {
		this.classes = classes;
	}

	public Boolean isNew() {
		return isNew;
	}

	public void setIsNew(Boolean isNew) {
		this.isNew = isNew;
	}

	public String getRegisterCode() {
		return registerCode;
	}

	public void setRegisterCode(String registerCode) {
		this.registerCode = registerCode;
	}

	public String getInitialPassword() {
		return initialPassword;
	}

	public void setInitialPassword(String initialPassword) {
		this.initialPassword = initialPassword;
	}

	public Boolean isPrincipal() {
		return isPrincipal;
	}

	/**
	 * A null other, or a null other name, compares as equal. PRIMARY strength compares base
	 * letters only, so "Ana" and "ána" tie. The Collator follows the default locale.
	 */
	@Override
	public int compareTo(DEProfessional another) {
		if (another == null || another.getName() == null)
			return 0;

		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(name, another.getName());
	}

	/* Carrega dados do login do profissional */
	public void loadLogin(JSONObject jsonProfessionalLogin) throws JSONException {
		// Only idProfessional is optional and becomes 0 when absent; idMedia, name and
		// registerCode must be present or JSONObject throws JSONException.
		this.id = jsonProfessionalLogin.has("idProfessional") ? jsonProfessionalLogin.getInt("idProfessional") : 0;
		this.image.setIdMedia(jsonProfessionalLogin.getInt("idMedia"));
		this.name = jsonProfessionalLogin.getString("name");
		this.registerCode = jsonProfessionalLogin.getString("registerCode");
	}

	/* Salva dados do login do profissional */
	public void saveLogin(JSONObject jsonProfessionalLogin) throws JSONException {
		// Writes the same four keys loadLogin reads.
		jsonProfessionalLogin.put("idProfessional", this.id);
		jsonProfessionalLogin.put("name", this.name);
		jsonProfessionalLogin.put("idMedia", this.image.getIdMedia());
		jsonProfessionalLogin.put("registerCode", this.registerCode);
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Replaces the shown thumbnail with the high-resolution image, always drawn rounded; the
	 * view's context must be an Activity.
	 */
	public void putHighResInImageView(ImageView imageView) {
		Activity currentActivity = (Activity)imageView.getContext();

		//Caso possua uma imagem de menor resolução prepara o bitmap da imagem de alta resolução
		if(!image.isShowHighResImage() && image.getServiceStatus() == DEServiceStatus.COMPLETED && !mediaURL.isEmpty()){
			// Runs once: after clearing, the high-res flag blocks this branch, and resetting the
			// status to UNKNOWN lets the next block load from storage or mediaURL.
			image.clearImage();
			image.setShowHighResImage(true);
			image.setServiceStatus(DEServiceStatus.UNKNOWN);
		}

		if(image.getServiceStatus() == DEServiceStatus.UNKNOWN && !mediaURL.isEmpty()){
			//Tenta através do arquivo da imagem de alta resolução
			image.loadHighResFromSD();

			// If storage yields nothing, a download from mediaURL starts and the default avatar
			// below is drawn meanwhile.
			if(!image.hasBitmap()){
				//Caso não tiver no disco recupera do servidor
				DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(currentActivity, image, this.mediaURL);
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				serviceCaller.setTag(this);
				serviceCaller.doExecute();
			}
		}

		//Caso não possua imagem seta imagem padrão
		if(!image.hasBitmap()){
			if(gender.equals("M")){
				image.setBitmapImage(BitmapFactory.decodeResource(currentActivity.getResources(), isPrincipal() ? R.drawable.avatar_diretor : R.drawable.avatar_professor));
			} else {
				image.setBitmapImage(BitmapFactory.decodeResource(currentActivity.getResources(), isPrincipal() ? R.drawable.avatar_diretora : R.drawable.avatar_professora));
			}

			//Verifica se existe chamada de loading em andamento
			if(image.getServiceStatus() != DEServiceStatus.EXCECUTING)
				image.setServiceStatus(DEServiceStatus.COMPLETED);
		}

		//Seta a imagem no imageview
		imageView.setImageBitmap(image.getRoundedShapeBitmapImage());
	}

	public void setThumbnailURL(String thumbnailURL){
		this.thumbnailURL = thumbnailURL;
	}

	/**
	 * Always true, matching putInImageView, which always sets some bitmap, a default avatar if
	 * nothing else.
	 */
	@Override
	public boolean hasImage() {
		return true;
	}

	@Override
	public String getExtraInfo(Context context) {
		return null;
	}
}
