/*
 * Holds one answer to a protocol question for a single student, professional or class, and
 * serializes it. Each constructor sets the question and one target. save writes the id, the target
 * key, an optional batch name, the active flag, the value and the question id.
 */
package com.zalrato.school.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DEProtocolMeasurement {

	int idMeasurement = 0;
	DEProtocolBatch batch = null;

	DEClass clas;
	DEStudent student;
	DEProfessional professional;
	DEProtocolQuestion question;

	/**
	 * Starts empty, which isEmpty treats the same as null.
	 */
	String value = "";

	boolean isActive = true;

	public DEProtocolMeasurement(){};

	public DEProtocolMeasurement(DEClass clas, DEProtocolQuestion question){
		this.clas = clas;
		this.question = question;
	}

	public DEProtocolMeasurement(DEProfessional professional, DEProtocolQuestion question){
		this.professional = professional;
		this.question = question;
	}

	public DEProtocolMeasurement(DEStudent student, DEProtocolQuestion question){
		this.student = student;
		this.question = question;
	}

	public DEProtocolBatch getBatch() {
		return batch;
	}

	public void setBatch(DEProtocolBatch batch) {
		this.batch = batch;
	}

	public DEProfessional getProfessional() {
		return professional;
	}

	public void setProfessional(DEProfessional professional) {
		this.professional = professional;
	}

	public DEStudent getStudent() {
		return student;
	}

	public void setStudent(DEStudent student) {
		this.student = student;
	}

	public DEProtocolQuestion getQuestion() {
		return question;
	}

	public void setQuestion(DEProtocolQuestion question) {
		this.question = question;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEmpty(){
		return (value == null || value.isEmpty());
	}

	public int getIdMeasurement() {
		return idMeasurement;
	}

	public void setIdMeasurement(int idProtocolMeasurement) {
		this.idMeasurement = idProtocolMeasurement;
	}

	public void setActive(boolean isActive){
		this.isActive = isActive;
	}

	/**
	 * The question must be set, since its id is read directly. Student wins over professional and
	 * professional over class, so at most one target key is written. Example: a student with
	 * idReference 12, value "37.5" and no batch gives idMeasurement 0, idReference 12, isActive
	 * true, value "37.5", the question id and idOption null.
	 */
	public void save(JSONObject jsonMeasurement) throws JSONException{
		jsonMeasurement.put("idMeasurement", idMeasurement);

		/* Salva o id do aluno ou do profissional em idReference, ou o id da turma em idClass */
		if (student != null) {
			jsonMeasurement.put("idReference", student.getIdReference());
		} else if (professional != null) {
			jsonMeasurement.put("idReference", professional.getIdReference());
		} else if (clas != null) {
			jsonMeasurement.put("idClass", clas.getClassId());
		}
		if (batch != null) {
			jsonMeasurement.put("batch", batch.getName());
		}
		jsonMeasurement.put("isActive", isActive);
		jsonMeasurement.put("value", value);
		jsonMeasurement.put("idQuestion", question.idQuestion);
		// idOption is always sent as JSON null, never an option id.
		jsonMeasurement.put("idOption", JSONObject.NULL);
	}
}
