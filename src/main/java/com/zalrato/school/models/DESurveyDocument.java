/*
 * Models a survey, or another document type whose first question is a yes/no choice, together with
 * its questions, and checks and collects the answers to send. load builds each DESurveyQuestion
 * with owner set to this document, and the questions in turn build their options or text answer.
 * validate decides whether the answers are complete, and getAnswersArray packs them into JSON.
 * getStatusText and putInImageView supply display text and an image. load must run first, since
 * the other methods read the fields it sets.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DESurveyDocument {

	/**
	 * idPost is not read by load; it is set only through setIdPost.
	 */
	int idSurveyDocument;
	int idPost;
	DEImage image = new DEImage();
	String title;
	String description;
	DEDate dueDate;
	boolean isAnswerPosted;
	String type;

	String thumbnailURL;

	String attachmentURL;

	ArrayList<DESurveyQuestion> questions = new ArrayList<DESurveyQuestion>();

	/**
	 * Keys other than thumbnailURL, mediaURL and idMedia are required. When mediaURL exists it
	 * becomes the attachment, and a thumbnail URL not containing "png" is dropped. Example:
	 * thumbnail "a.jpg" with media "b.pdf" gives attachment "b.pdf" and an empty thumbnail, so
	 * putInImageView shows ic_attachment. Without mediaURL the thumbnail URL doubles as the
	 * attachment.
	 */
	void load(JSONObject json) throws JSONException {
		idSurveyDocument = json.getInt("idSurveyDocument");
		title = json.getString("name");
		description = json.getString("description");
		thumbnailURL = json.has("thumbnailURL") ? json.getString("thumbnailURL") : "";

		if (json.has("mediaURL")) {
			attachmentURL = json.getString("mediaURL");

			if (!thumbnailURL.contains("png"))
				thumbnailURL = "";
		}
		else
			attachmentURL = thumbnailURL;

		image.setPrefix("DESurveyThumbnail");
		image.setIdMedia((json.has("idMedia") ? json.getInt("idMedia") : 0));

		// Kept as a DEDate and compared later by its string form in getStatusText.
		dueDate = new DEDate(json.getString("dueDate"));

		type = json.getString("type");

		isAnswerPosted = json.getBoolean("isAnswerPosted");

		// Clearing lets a reload replace the questions instead of appending to them.
		questions.clear();

		JSONArray questionsJSON = json.getJSONArray("questions");

		for (int index = 0; index < questionsJSON.length(); index++) {
			JSONObject questionJSON = questionsJSON.getJSONObject(index);

			DESurveyQuestion newQuestion = new DESurveyQuestion();
			newQuestion.owner = this;
			newQuestion.load(questionJSON);
			questions.add(newQuestion);
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAttachmentURL() {
		return attachmentURL;
	}

	public ArrayList<DESurveyQuestion> getQuestions() {
		return questions;
	}

	public boolean isAnswerPosted() {
		return isAnswerPosted;
	}

	public int getIdSurveyDocument() {
		return idSurveyDocument;
	}

	public int getIdPost() {
		return idPost;
	}

	public void setIdPost(int idPost) {
		this.idPost = idPost;
	}

	public void setIsAnswerPosted(boolean b) {
		isAnswerPosted = b;
	}

	/**
	 * Returns false if any choice question has no selected option or any text question has a null
	 * or empty answer. An empty question list returns true. The loop does not stop at the first
	 * failure, but the result is the same.
	 */
	private boolean validateAllAnswered() {
		boolean ret = true;

		Iterator<DESurveyQuestion> itQ = this.questions.iterator();

		while (itQ.hasNext()) {
			DESurveyQuestion postedQuestion = itQ.next();

			if (postedQuestion.isOption) {
				boolean optionFound = false;

				Iterator<DESurveyOption> itO = postedQuestion.options
						.iterator();

				while (itO.hasNext()) {
					if (itO.next().selected)
						optionFound = true;
				}

				if (!optionFound)
					ret = false;
			}
			else if ((postedQuestion.answer.answer == null)
					|| postedQuestion.answer.answer.isEmpty())
				ret = false;
		}

		return ret;
	}

	/**
	 * For any type but "survey", the first question's option 0 is read as yes and option 1 as no.
	 * Yes requires every question to be answered, and no is valid whatever the rest say. Neither
	 * selected returns false. get throws IndexOutOfBoundsException if there are no questions or
	 * fewer than two options.
	 */
	public boolean validate() {
		if (type.equals("survey"))
			return validateAllAnswered();

		// The first question holds the yes/no options of the document
		DESurveyQuestion question = questions.get(0);

		if (question != null) {
			DESurveyOption yesOption = question.options.get(0);
			DESurveyOption noOption = question.options.get(1);

			if ((yesOption != null) && (noOption != null)) {
				if (yesOption.selected)
					return validateAllAnswered();
				else if (noOption.selected)
					return true;
			}
		}

		return false;
	}

	/**
	 * Adds one object per answered question and omits unanswered ones. If several options are
	 * selected, the last one overwrites idSurveyOption. Example: question 7 with option 3 selected
	 * gives {"idSurveyQuestion":7,"idSurveyOption":3}.
	 */
	public JSONArray getAnswersArray() throws JSONException {
		JSONArray ret = new JSONArray();

		Iterator<DESurveyQuestion> itQ = questions.iterator();

		while (itQ.hasNext()) {
			DESurveyQuestion question = itQ.next();

			JSONObject questionJSON = new JSONObject();
			boolean answered = false;
			questionJSON.put("idSurveyQuestion", question.idSurveyQuestion);

			if (question.isOption) {
				Iterator<DESurveyOption> itO = question.options.iterator();

				while (itO.hasNext()) {
					DESurveyOption option = itO.next();

					if (option.selected) {
						questionJSON.put("idSurveyOption", option.idSurveyOption);
						answered = true;
					}
				}
			}
			else if ((question.answer.answer != null) && !question.answer.answer.isEmpty()) {
				questionJSON.put("answer", question.answer.answer);
				answered = true;
			}

			if (answered)
				ret.put(questionJSON);
		}

		return ret;
	}

	public String getType() {
		return type;
	}

	/**
	 * Compares the due date and today as strings. Equal strings count as not expired and give
	 * surveyAnswerTil, and once the answer is posted the date is not checked.
	 */
	public String getStatusText(Context context) {

		String ret;

		if (!this.isAnswerPosted)
		{
			DEDate today = new DEDate();
			if (this.dueDate.toString().compareTo(today.toString()) < 0)
				ret = context.getString(R.string.surveyAnswerExpired);
			else
				ret = context.getString(R.string.surveyAnswerTil);
		}
		else
		{
			ret = context.getString(R.string.surveyAnswerSent);
		}

		return ret;
	}

	/**
	 * Unlike DEResponsible, this tries loadHighResFromSD for the thumbnail and shows the bitmap
	 * unrounded, with ic_attachment as the placeholder.
	 */
	public void putInImageView(ImageView imgView) {

		Activity activity = (Activity) imgView.getContext();

		// thumbnailURL is set only by load, so it must run before this.
		if ((image.getServiceStatus() == DEServiceStatus.UNKNOWN) &&
			!thumbnailURL.isEmpty())
		{
			image.loadHighResFromSD();

			if (!image.hasBitmap()) {
				DEServiceCallerURLImageGet getImage = new DEServiceCallerURLImageGet(activity, image, thumbnailURL);
				image.setServiceStatus(DEServiceStatus.EXCECUTING);
				getImage.setTag(this);

				getImage.doExecute();
			}
		}

		if (!image.hasBitmap())
		{
			image.setBitmapImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_attachment));

			// Setting COMPLETED when no download is running stops later calls from retrying the
			// UNKNOWN branch.
			if (image.getServiceStatus() != DEServiceStatus.EXCECUTING)
				image.setServiceStatus(DEServiceStatus.COMPLETED);
		}

		imgView.setImageBitmap(image.getBitmapImage());
	}
	
	/**
	 * Returns false for every component; DESurveyOption and DESurveyQuestion delegate to this, so
	 * they report disabled as well.
	 */
	public boolean isEnabled(Object component) {
		return false;
	}

}
