/*
 * Models one timeline post, built either locally by a constructor or from JSON by load, and
 * written back by save under the same keys. load gets the author from the DETimelineHolder, and
 * builds and adds a DEPostAuthor only when the holder returns none for that id. It then decodes
 * type-specific content: a survey goes into loadedData and news attachments into the attachment
 * list. The remaining methods serve display: a relative or formatted posting time, the text of the
 * first content field, and an album cover taken from SD or downloaded, with its own service
 * status.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEPost {
	/**
	 * Values of postType, read from and written to the "postType" key. load handles only ALBUM,
	 * SURVEY and NEWS specially; every other type keeps just the raw contentJSON.
	 */
	public static final int POST_TYPE_TEXT = 1;
	public static final int POST_TYPE_DIARY = 2;
	public static final int POST_TYPE_FINANCE = 3;
	public static final int POST_TYPE_ALBUM = 4;
	public static final int POST_TYPE_INTERNAL_FINANCE = 5;
	public static final int POST_TYPE_SURVEY = 6;
	public static final int POST_TYPE_MEAL = 7;
	public static final int POST_TYPE_MEDICINE_RECORD = 8;
	public static final int POST_TYPE_ACCESS = 9;
	public static final int POST_TYPE_CLASSROOM = 10;
	public static final int POST_TYPE_NEWS = 11;
	public static final int POST_TYPE_CLASS_DIARY_EVENT = 12;
	public static final int POST_TYPE_PDF = 13;
	public static final int POST_TYPE_TEST_RESULTS = 14;
	public static final int POST_TYPE_TEST_CONTENTS = 15;

	private int idPost;
	private int idTimeline;
	private int numberOfRates;
	private int numberOfShares;
	private int numberOfComments;
	private String timelineName;
	private String timelineOwner;

	private Timestamp timestamp;
	private Timestamp originalTimestamp;

	private int idOriginalPost;
	private int idOriginalAuthor;
	private String originalAuthorName;
	private String originalAuthorRole;
	private int idOriginalTimeline;
	private String originalTimelineName;
	private String originalTimelineOwner;
	
	
	private int postType;
	/**
	 * Post body; for text and news posts, the first element of its "fields" array holds
	 * fieldContent or attachments. It is null for a post built with only a holder until load sets
	 * it.
	 */
	private JSONObject contentJSON;
	private String pageIndex;
	/**
	 * A DESurveyDocument for survey posts after load; otherwise it stays null.
	 */
	private Object loadedData;
	private boolean canEdit;
	private Timestamp scheduleTo;
	private boolean isRead;
	private Timestamp readTimestamp;
	private int idFeed;

	private DEImage albumCover = new DEImage();

	/**
	 * Shared holder passed to every constructor; load looks authors up in it and adds new ones to
	 * it.
	 */
	DETimelineHolder holder;	
	/**
	 * Starts as null, so isBusy is false until a status is set. It is separate from albumCover's
	 * own status.
	 */
	DEServiceStatus serviceStatus;

	DEPostOperation operation = DEPostOperation.OPERATION_NONE;
	
	DEPostAuthor author;
	
	private ArrayList<DENewsAttachment> attachments = new ArrayList<DENewsAttachment>();	
	private int uploadProgress;
	private Object tag;
	
	public ArrayList<DENewsAttachment> getAttachments() {
		return this.attachments;
	}
	
	public Timestamp getScheduleTo() {
		return scheduleTo;
	}
	
	public Timestamp getReadTimestamp() {
		return this.readTimestamp;
	}
	
	public boolean isRead() {
		return this.isRead;
	}
	
	/**
	 * Builds
	 * {"fields":[{fieldIcon:"",fieldName:"",fieldType:"largeText",fieldContent:text}],postTitle:"",postSearch:text,postContentDate:""}.
	 * getContentText reads back exactly fieldContent of fields[0]. A JSONException is only
	 * printed, and the partly filled object is returned.
	 */
	private JSONObject getContentJSONForText(String text) {
		JSONObject jobj = new JSONObject();
		JSONArray fields = new JSONArray();
		
		JSONObject field1 = new JSONObject();
		
		//populate the contentJSON
		try {
			field1.put("fieldIcon", "");
			field1.put("fieldName", "");
			field1.put("fieldType", "largeText");
			field1.put("fieldContent", text);
			
			fields.put(field1);

			jobj.put("fields", fields);
			jobj.put("postTitle", "");
			jobj.put("postSearch", text);
			jobj.put("postContentDate", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jobj;
	}

	public DEPost(DETimelineHolder holder) {
		this.holder = holder;
	}

	/**
	 * Local text post: timestamp and readTimestamp are both set to now, idPost stays 0, and
	 * pageIndex and originalTimestamp stay null until load or a setter fills them.
	 */
	public DEPost(DETimelineHolder holder, DEPostAuthor author, DETimeline timeline, String text) {
		this.holder = holder;
		
		this.author = author;
		
		//store the id for the timeline
		this.idTimeline = timeline.getIdTimeline();
		this.timelineName = timeline.getDescription();
		this.timelineOwner = timeline.getOwnerType();
		
		//we set the timestamp to current time, even if it will be overwritten by load
		this.timestamp = new Timestamp(System.currentTimeMillis());
		this.readTimestamp = new Timestamp(System.currentTimeMillis());

		this.postType = POST_TYPE_TEXT;
		
		this.contentJSON = getContentJSONForText(text);
	}

	/**
	 * Like the text constructor but with an empty contentJSON. getContentText then returns "",
	 * because the missing "fields" array raises a JSONException that is caught there.
	 */
	public DEPost(DETimelineHolder holder, DEPostAuthor author, DETimeline timeline) {
		this.holder = holder;
		this.author = author;
		
		//store the id and owner for the timeline
		this.idTimeline = timeline.getIdTimeline();
		this.timelineName = timeline.getDescription();
		this.timelineOwner = timeline.getOwnerType();
		
		//we set the timestamp to current time, even if it will be overwritten by load
		this.timestamp = new Timestamp(System.currentTimeMillis());
		this.readTimestamp = new Timestamp(System.currentTimeMillis());
		
		this.postType = POST_TYPE_TEXT;
		this.contentJSON = new JSONObject();
	}
	
	public DEPostAuthor getAuthor() {
		return this.author;
	}
	
	public void setAuthor(DEPostAuthor author) {
		this.author = author;
	}

	/**
	 * Fills every field through JSONSafe. Only scheduleTo is checked for absence or JSON null, and
	 * it becomes null in either case. The author lookup and the type switch come last because
	 * loadAttachments needs idPost and contentJSON already set. Exceptions from survey or
	 * attachment parsing propagate and leave the post partly loaded.
	 */
	public final void load (JSONObject jobj) throws Exception  {
		JSONSafe jsonSafe = new JSONSafe(jobj);
		
		// set values
		idPost = jsonSafe.getInt("idPost");
		numberOfRates = jsonSafe.getInt("numberOfRates");
		numberOfShares = jsonSafe.getInt("numberOfShares");
		numberOfComments = jsonSafe.getInt("numberOfComments");

		idTimeline = jsonSafe.getInt("idTimeline");
		timelineName = jsonSafe.getString("timelineName");
		timelineOwner = jsonSafe.getString("timelineOwner");
		
		timestamp = jsonSafe.getTimestamp("timestamp");
		scheduleTo = jobj.has("scheduleTo") && !jobj.isNull("scheduleTo") ? jsonSafe.getTimestamp("scheduleTo") : null;
		
		idOriginalPost = jsonSafe.getInt("idOriginalPost");
		idOriginalAuthor = jsonSafe.getInt("idOriginalAuthor");
		originalAuthorName = jsonSafe.getString("originalAuthorName");
		originalAuthorRole = jsonSafe.getString("originalAuthorRole");
		idOriginalTimeline = jsonSafe.getInt("idOriginalTimeline");
		originalTimelineName = jsonSafe.getString("originalTimelineName");
		originalTimelineOwner = jsonSafe.getString("originalTimelineOwner");

		originalTimestamp = jsonSafe.getTimestamp("originalTimestamp");

		postType = jsonSafe.getInt("postType");
		contentJSON = jsonSafe.getJSONObject("contentJSON");

		pageIndex = jsonSafe.getString("pageIndex");	
		canEdit = jsonSafe.getBoolean("canEdit");
		
		// Read state arrives as an int; only 1 counts as read.
		isRead = jsonSafe.getInt("isRead") == 1;
		idFeed = jsonSafe.getInt("idFeed");
		readTimestamp = jsonSafe.getTimestamp("readTimestamp");
		
		// now finally, get the author object from holder list
		// Everybody is an AUTHOR...
		int idAuthor = jsonSafe.getInt("idAuthor");
		// When the holder returns null for this id, the author is built from this post's own
		// author keys and added to the holder.
		this.author = holder.getAuthor(idAuthor);
				
		if (author == null) {
			// not read yet, we create it from post information
			this.author = new DEPostAuthor();
			this.author.loadFromPost(jobj);
			
			// add in list
			holder.addAuthor(this.author);
		}

		switch (this.postType) {
		case POST_TYPE_ALBUM:
			break;
		case POST_TYPE_SURVEY:
			DESurveyDocument survey = new DESurveyDocument();
			// getJSONObject throws JSONException when contentJSON has no "content" object, which
			// aborts load.
			JSONObject jcontent = contentJSON.getJSONObject("content");
			survey.load(jcontent);
			this.loadedData = survey;
			break;
		case POST_TYPE_NEWS:
			loadAttachments();
			break;
		}
	}

	/**
	 * Reads fields[0].attachments. Clearing first keeps a repeated load from duplicating entries.
	 * Each attachment gets the post id and its 1-based position, so three attachments are numbered
	 * 1, 2 and 3.
	 */
	private void loadAttachments() throws Exception {
		//get the fields array with this post attachments
		//get the array for that field and load all of them
		JSONArray fields = contentJSON.getJSONArray("fields");
		JSONArray attachments = ((JSONObject) fields.get(0)).getJSONArray("attachments");
		
		int len = attachments.length();
		
		// make sure it's cleared
		this.attachments.clear();
		
		for(int i = 0; i < len; i++) {
			JSONObject attachment = attachments.getJSONObject(i);
			DENewsAttachment newsAtt = new DENewsAttachment();
			newsAtt.load(attachment, this.idPost, i+1);
			this.attachments.add(newsAtt);
		}		
	}

	public Object getLoadedData() {
		return loadedData;
	}
	
	/**
	 * Dereferences timestamp, originalTimestamp, pageIndex and author, so all of them must be
	 * non-null. The timeline constructors set only timestamp and author, so such a post needs load
	 * before save.
	 */
	public final JSONObject save() throws Exception  {
		JSONObject jobj = new JSONObject();
		//set values
		jobj.put("idPost", idPost);
		jobj.put("numberOfRates", numberOfRates);
		jobj.put("numberOfShares", numberOfShares);
		jobj.put("numberOfComments", numberOfComments);
		jobj.put("idTimeline", idTimeline);
		jobj.put("timelineName", timelineName);
		jobj.put("timelineOwner", timelineOwner);
		jobj.put("timestamp", timestamp.toString());
		if (this.scheduleTo != null) {
			jobj.put("scheduleTo", this.scheduleTo.toString());
		}
		else {
			// The cast selects put(String, Object). With a null value, org.json removes the key,
			// and load reads that absence back as a null scheduleTo.
			jobj.put("scheduleTo", (Object)null);
		}
		
		jobj.put("idOriginalPost", idOriginalPost);
		jobj.put("idOriginalAuthor", idOriginalAuthor);
		jobj.put("originalAuthorName", originalAuthorName);
		jobj.put("originalAuthorRole", originalAuthorRole);
		jobj.put("idOriginalTimeline", idOriginalTimeline);
		jobj.put("originalTimelineName", originalTimelineName);
		jobj.put("originalTimelineOwner", originalTimelineOwner);
		jobj.put("originalTimestamp", originalTimestamp.toString());

		jobj.put("postType", postType);
		jobj.put("contentJSON", contentJSON);

		jobj.put("pageIndex", pageIndex.toString());
		jobj.put("canEdit", canEdit);

		jobj.put("isRead", isRead ? 1 : 0);
		jobj.put("idFeed", idFeed);
		
		jobj.put("readTimestamp", readTimestamp);
		
		// The author writes its own keys into the same object, the counterpart of loadFromPost in
		// load.
		this.author.saveToPost(jobj);
		
		return jobj;
	}

	public String getPageIndex() {
		return pageIndex;
	}

	/**
	 * Works in whole seconds since timestamp. Up to 120 s gives "a little ago", and a future
	 * timestamp also lands there. From 121 to 3600 s it gives minutes, for example 3000 s gives
	 * 50. From 3601 to 86400 s it gives hours, for example 7300 s gives 2. Counts are truncated,
	 * and the count replaces "{0}" in the plural strings.
	 */
	public String getFormatedTime(Context context) {
		long timeDifference = (System.currentTimeMillis() - timestamp.getTime()) / 1000;
		long counter;
		
		if (timeDifference <= 2 * 60) 
	    	return context.getResources().getString(R.string.feed_a_little_ago);
	    else if ((timeDifference > 2 * 60) && (timeDifference <= (3600))) {
		    counter = timeDifference/60;
	    	if (counter == 1)
	    		return context.getResources().getString(R.string.feed_a_minute_ago);
	    	else
	    		return context.getResources().getString(R.string.feed_a_minutes_ago).replace("{0}", counter+"");
	    }
	    else if ((timeDifference > 3600) && (timeDifference <= (24 * 3600))) {
	    	counter = timeDifference/60/60;
	    	if (counter == 1)
	    		return context.getResources().getString(R.string.feed_hour_ago);
	    	else
	    		return context.getResources().getString(R.string.feed_hours_ago).replace("{0}", counter+"");
	    } else {
	    	// Older than a day: an absolute short date and time in the default locale.
	    	DateFormat dateFormat = DateFormat.getDateTimeInstance(
	    		    DateFormat.SHORT, DateFormat.SHORT);
	    	return dateFormat.format(timestamp);
	    }
	}

	/**
	 * Returns fields[0].fieldContent as text, or "" when the array or key is missing. contentJSON
	 * itself must not be null.
	 */
	public String getContentText() {
		try {
			JSONArray fields = contentJSON.getJSONArray("fields");			
			JSONObject jsonFields = (JSONObject)fields.get(0);
			
			return jsonFields.get("fieldContent").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public DEImage getAlbumCover() {
		return this.albumCover;
	}
	
	/**
	 * A local URI on a non-video cover is shown directly, and no download starts. Otherwise a
	 * lookup runs only while the cover status is UNKNOWN and the URL is non-empty. It tries SD
	 * first, then a download, with the status set to EXCECUTING before doExecute.
	 */
	public void putInImageView(ImageView imgView, String urlThumbnail) {
		Activity context = (Activity) imgView.getContext();
		
		if (this.albumCover.getUri() != null && !(this.albumCover instanceof DEVideo)) {
			imgView.setImageURI(this.albumCover.getUri());
			return;
		}
		
		if (this.albumCover.getServiceStatus() == DEServiceStatus.UNKNOWN && !urlThumbnail.isEmpty()) {
			
			String prefix = urlThumbnail;
			String parts[] = prefix.split("/");

			// The cache prefix is the URL's last path segment, for example "a/b/pic.jpg" gives
			// "pic.jpg".
			prefix = parts[parts.length-1];
			
			this.albumCover.setPrefix(prefix);
			this.albumCover.setIdMedia(1);
			
			this.albumCover.loadHighResFromSD();
			
			// The view is changed only when the cover status is COMPLETED; while a download runs
			// or the status is still UNKNOWN, the view keeps its current content.
			if (!this.albumCover.hasBitmap()) {

				// create get service
				DEServiceCallerURLImageGet service = new DEServiceCallerURLImageGet(context, this.albumCover, urlThumbnail);
	
				// prepare for getting image
				this.albumCover.setServiceStatus(DEServiceStatus.EXCECUTING);
				
				// start getting for image
				service.setTag(this);
				service.doExecute();

			}
		}
		
		// only show something if completed!
		if (this.albumCover.getServiceStatus() == DEServiceStatus.COMPLETED ) {
			// if there is a image would putin image view
			imgView.setImageBitmap(this.albumCover.getBitmapImage());
		}
	}
	
	public String getTimelineName() {
		return timelineName;
	}

	public String getTimelineOwner() {
		return timelineOwner;
	}

	public int getPostType() {
		return postType;
	}
	
	public JSONObject getContentJSON() {
		return contentJSON;
	}
	
	public void setContentJSON(JSONObject contentJSON) {
		this.contentJSON = contentJSON;
	}
	
	public boolean canEdit() {
		return canEdit;
	}
	
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	/**
	 * True only while serviceStatus is EXCECUTING; the initial null counts as not busy.
	 */
	public boolean isBusy() {
		return serviceStatus == DEServiceStatus.EXCECUTING;
	}

	public int getIdPost() {
		return idPost;
	}

	public int getIdTimeline() {
		return this.idTimeline;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public void setPageIndex(String pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setIdPost(int idPost) {
		this.idPost = idPost;
	}

	public DEServiceStatus getServiceStatus() {
		return serviceStatus;
	}	

	public void setServiceStatus(DEServiceStatus serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public DEPostOperation getOperation() {
		return operation;
	}

	public void setOperation(DEPostOperation type) {
		this.operation = type;
	}

	public int getIdFeed() {
		return this.idFeed;
	}

	public void setPostType(int postType) {
		this.postType = postType;
	}

	public void setAlbumCover(DEImage albumCover) {
		this.albumCover = albumCover;
	}

	public int getUploadProgress() {
		return this.uploadProgress;
	}

	public void setUploadProgress(int percent) {
		this.uploadProgress = percent;
	}

	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
