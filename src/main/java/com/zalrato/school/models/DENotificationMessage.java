/*
 * Represents one notification message, either text or media, with its sender, read state, send
 * status and draft state. The server's org.json form is loaded through JSONSafe; the saved form is
 * written by save and read back by either load method. The Jackson load reads only part of the
 * saved keys. A draft is any message with draftIndex above zero: save stores an image bitmap on SD
 * under the "notificationDraft" prefix keyed by draftIndex, or records the media's URI and path,
 * and the org.json load restores them the same way. The lists of who viewed and who did not view
 * are filled by separate calls, and messages sort by idMessage.
 */
package com.zalrato.school.models;

import android.net.Uri;
import android.view.View;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DENotificationMessage implements Comparable<DENotificationMessage> {
  public boolean canRemove() {
    return canRemove;
  }

  public void setCanRemove(boolean canRemove) {
    this.canRemove = canRemove;
  }

  /**
   * A new instance starts as SENDING; both loads turn a missing "sendStatus" key into SENT. An
   * unknown name makes valueOf throw IllegalArgumentException.
   */
  public enum SendStatus {
    SENDING,
    SENT,
    ERROR
  }

  private Integer idMessage;
  private DEDate date;
  private DETime time;
  private DEImage image;
  private Boolean isRead;
  private String message;
  private String mimeType;
  private boolean isFavorite;
  private Integer idNotificationInbox;
  private DENotificationSender from;
  private SendStatus sendStatus = SendStatus.SENDING;
  private int draftIndex = 0; // This attribute is used to "link" images with a draft
  private  boolean canRemove;

  private String sendScope;
  private int sendIdClass;
  private int sendIdStudent;
  private int sendIdChannel;
  private int sendIdDestination;

  private DEUploadFile uploadFile;

  private String mediaURL;
  private String thumbnailURL;
  private int viewCount;
  private ArrayList<DENotificationSender> whoViewed;
  private ArrayList<DENotificationSender> whoDidntView;
  private String originalFileName;

  /**
   * Package-private and set only through setView; it is neither saved nor loaded.
   */
  View view;
  /**
   * idMessage starts at 0 and from starts null. While from is null, save logs the message instead
   * of writing the sender keys.
   */
  public DENotificationMessage() {
    this.idMessage = 0;
    draftIndex = 0;
    this.mimeType = "text/plain";
    this.date = new DEDate();
    this.time = new DETime();
    this.image = new DEImage();
    this.isRead = false;
    this.canRemove = false;
    this.message = "";
    this.sendScope = "";
    this.sendIdStudent = 0;
    this.sendIdClass = 0;
    this.sendIdDestination = 0;
    this.sendIdChannel = 0;
    this.thumbnailURL = "";
    this.mediaURL = "";
    this.uploadFile = null;
    this.isFavorite = false;
    this.idNotificationInbox = 0;
    this.whoViewed = new ArrayList<>();
    this.whoDidntView = new ArrayList<>();
    this.viewCount = 0;
    this.originalFileName = "";
    this.from = null;
  }

  public ArrayList<DENotificationSender> getWhoViewed() {
    return whoViewed;
  }

  public ArrayList<DENotificationSender> getWhoDidntView() {
    return whoDidntView;
  }

  public DEUploadFile getUploadFile() {
    return uploadFile;
  }

  public void setUploadFile(DEUploadFile uploadFile) {
    this.uploadFile = uploadFile;
  }

  public void setThumbnailURL(String thumbnailURL) {
    this.thumbnailURL = thumbnailURL;
  }

  public void setMediaURL(String mediaURL) {
    this.mediaURL = mediaURL;
  }

  public String getMediaURL() {
    return mediaURL;
  }

  public final Integer getIdMessage() {
    return idMessage;
  }
  public final void setIdMessage(Integer idMessage) {
    this.idMessage = idMessage;
  }

  public final DEDate getDate() {
    return date;
  }
  public final DETime getTime() {
    return time;
  }

  public final Boolean isRead() {
    return isRead;
  }
  final void setIsRead(Boolean isRead) {
    this.isRead = isRead;
  }
  public final Boolean isFavorite() {
    return isFavorite;
  }
  public final Integer getIdNotificationInbox() {
    return idNotificationInbox;
  }
  public void setFavorite(boolean favorite) {
    this.isFavorite = favorite;
  }

  public final String getMessage() {
    return message;
  }
  public final void setMessage(String message) {
    this.message = message;
  }

  public final String getMimeType() {
    return mimeType;
  }
  public final void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * Reads the full key set that save writes. The image is swapped for a DEVideo when the MIME type
   * is exactly "video/mp4", and this happens before setIdMedia, so the media id and status land on
   * the object that stays in the message.
   */
  public void load(JSONObject jSON, DENotificationSenderList notificationContacts) throws Exception {
    JSONSafe jSONSafe = new JSONSafe(jSON);

    this.idMessage = jSONSafe.getInt("idNotification");
    this.mimeType = jSONSafe.getString("mimeType");
    if (mimeType.equals("video/mp4")) {
      this.image = new DEVideo();
    }
    this.image.setIdMedia(jSONSafe.getInt("idMedia"));
    // mediaStatus is applied only when present, so an image without it keeps its default status.
    if (jSONSafe.has("mediaStatus")) {
      this.image.setMediaStatus(jSONSafe.getString("mediaStatus"));
    }
    this.date = new DEDate(jSONSafe.getString("date"));
    this.time = new DETime(jSONSafe.getString("time"));
    this.isRead = jSONSafe.getBoolean("isRead");
    this.message = jSONSafe.getString("contents");
    this.viewCount = jSONSafe.getInt("viewCount");
    this.originalFileName = jSONSafe.getString("originalFileName");
    this.thumbnailURL = jSONSafe.getString("thumbnailURL");
    this.mediaURL = jSONSafe.getString("mediaURL");
    this.sendScope = jSONSafe.getString("sendScope");
    this.sendIdChannel = jSONSafe.getInt("sendIdChannel");
    this.sendIdStudent = jSONSafe.getInt("sendIdStudent");
    this.sendIdDestination = jSONSafe.getInt("sendIdDestination");
    this.sendIdClass = jSONSafe.getInt("sendIdClass");
    this.draftIndex = jSONSafe.getInt("draftIndex");
    this.canRemove = jSONSafe.getBoolean("canRemove");
    this.isFavorite = jSONSafe.getBoolean("isFavorite");
    this.idNotificationInbox = jSONSafe.getInt("idNotificationInbox");

    // Mirrors the draft branch of save. An image draft replaces idMedia with draftIndex and
    // reloads its bitmap from SD under the draft prefix. Other non-text media get back the URI and
    // absolute path when those strings are non-empty. Text drafts need nothing restored.
    if (draftIndex > 0) {
      if (mimeType.contains("text") == false) {
        if (mimeType.contains("image")) {
          this.image.setPrefix("notificationDraft");
          this.image.setIdMedia(draftIndex);
          this.image.loadFromSD(2000);
        } else {
          Uri uri;
          String uriString = jSONSafe.getString("draftUri");
          if (uriString.isEmpty() == false) {
            uri = Uri.parse(uriString);
            this.image.setUri(uri);
          }
          String path = jSONSafe.getString("draftPath");
          if (path.isEmpty() == false) {
            this.image.setAbsolutePath(path);
          }
        }
      }
    }
    // The sender is looked up in the shared list by id and by whether it is a responsible, rather
    // than built from the JSON.
    this.from = notificationContacts.getContact(jSONSafe.getInt("fromID"), jSONSafe.getBoolean("isFromResponsible"));
    if (jSONSafe.has("sendStatus")) {
      this.sendStatus = SendStatus.valueOf(jSONSafe.getString("sendStatus"));
    } else {
      this.sendStatus = SendStatus.SENT;
    }
  }

  /**
   * The list is cleared first, so a null argument or a missing "whoViewedList" key leaves it
   * empty. Each entry becomes a new DENotificationSender filled from its JSON object.
   */
  public void loadWhoViewed(JSONObject jSON) throws Exception {
    this.whoViewed.clear();
    if (jSON != null && jSON.has("whoViewedList")) {

      JSONArray jsonViewers = jSON.getJSONArray("whoViewedList");
      for (int i=0; i < jsonViewers.length(); i++) {
        DENotificationSender viewer = new DENotificationSender();
        viewer.load(jsonViewers.getJSONObject(i));
        this.whoViewed.add(viewer);
      }
    }
  }
  /**
   * Same as loadWhoViewed but reads "whoDidNotViewList"; the key spelling differs from the field
   * name.
   */
  public void loadWhoDidntView(JSONObject jSON) throws Exception {
    this.whoDidntView.clear();
    if (jSON != null && jSON.has("whoDidNotViewList")) {
      JSONArray jsonViewers = jSON.getJSONArray("whoDidNotViewList");
      for (int i=0; i < jsonViewers.length(); i++) {
        DENotificationSender viewer = new DENotificationSender();
        viewer.load(jsonViewers.getJSONObject(i));
        this.whoDidntView.add(viewer);
      }
    }
  }

  /**
   * idMessage is stored under "idNotification" and the text under "contents". The viewer lists are
   * not saved.
   */
  public void save(JSONObject jSON) throws JSONException {
    jSON.put("idNotification", this.idMessage);
    jSON.put("idMedia", this.image.getIdMedia());
    jSON.put("mediaStatus", this.image.getMediaStatus());
    jSON.put("mimeType", this.mimeType);
    jSON.put("date", this.date.toString());
    jSON.put("time", this.time.toString());
    jSON.put("isRead", this.isRead);
    jSON.put("contents", this.message);
    jSON.put("viewCount", this.viewCount);
    jSON.put("originalFileName", this.originalFileName);
    jSON.put("thumbnailURL", this.thumbnailURL);
    jSON.put("mediaURL", this.mediaURL);
    jSON.put("sendScope", this.sendScope);
    jSON.put("sendIdChannel", this.sendIdChannel);
    jSON.put("sendIdClass", this.sendIdClass);
    jSON.put("sendIdStudent", this.sendIdStudent);
    jSON.put("sendIdDestination", this.sendIdDestination);
    jSON.put("draftIndex", this.draftIndex);
    jSON.put("canRemove", this.canRemove);
    jSON.put("isFavorite", this.isFavorite);
    jSON.put("idNotificationInbox", this.idNotificationInbox);

    // With no sender, "fromID" and "isFromResponsible" are left out of the output, and a log line
    // records the message id and text.
    if (this.from == null) {
      DELogger.info(DEConnectionManager.class.getSimpleName(), "save", "Please check why from is null on message id", this.idMessage.toString().concat(this.message));
    } else {
      jSON.put("fromID", this.from.getIdContact());
      jSON.put("isFromResponsible", from.isResponsible());
    }
    jSON.put("sendStatus", this.sendStatus.name());
    // The JSON already holds the original idMedia. The prefix and draftIndex are set on the image
    // only afterwards, for the SD save, so the stored id is not replaced. With no bitmap, the URI
    // and non-empty path are saved instead, matching the keys the org.json load reads.
    if (draftIndex > 0) {
      if (image.getBitmapImage() != null) {
        this.image.setPrefix("notificationDraft");
        this.image.setIdMedia(draftIndex);
        this.image.saveImage();
      } else {
        if (image.getUri() != null) {
          jSON.put("draftUri", image.getUri().toString());
        }
        String path = image.getAbsolutePath();
        if (path != null && !path.isEmpty()) {
          jSON.put("draftPath", path);
        }
      }
    }
  }

  public DENotificationSender getFrom() {
    return from;
  }

  public void setFrom(DENotificationSender from) {
    this.from = from;
  }



  public SendStatus getSendStatus() {
    return sendStatus;
  }

  public void setSendStatus(SendStatus sendStatus) {
    this.sendStatus = sendStatus;
  }

  public DEImage getImage() {
    return image;
  }

  public void setImage(DEImage image) {
    this.image = image;
  }

  public String getSendScope() {
    return sendScope;
  }

  public void setSendScope(String sendScope) {
    this.sendScope = sendScope;
  }

  public int getSendIdStudent() {
    return sendIdStudent;
  }

  public void setSendIdStudent(int sendIdStudent) {
    this.sendIdStudent = sendIdStudent;
  }

  public int getSendIdClass() {
    return sendIdClass;
  }

  public void setSendIdClass(int sendIdClass) {
    this.sendIdClass = sendIdClass;
  }

  public int getSendIdDestination() {
    return sendIdDestination;
  }

  public void setSendIdDestination(int sendIdDestination) {
    this.sendIdDestination = sendIdDestination;
  }

  public int getSendIdChannel() {
    return sendIdChannel;
  }

  public void setSendIdChannel(int sendIdChannel) {
    this.sendIdChannel = sendIdChannel;
  }


  /**
   * Reads a subset of the saved keys. The send* targets, draftIndex, mediaStatus and the draft URI
   * and path are not read and keep their constructor defaults. viewCount, mediaURL and canRemove
   * are optional; any other missing key makes get return null, and the following call throws
   * NullPointerException.
   */
  public void load(JsonNode jSON, DENotificationSenderList notificationContacts) {
    this.idMessage = jSON.get("idNotification").asInt();
    this.mimeType = jSON.get("mimeType").asText();
    if (mimeType.equals("video/mp4")) {
      this.image = new DEVideo();
    }
    this.image.setIdMedia(jSON.get("idMedia").asInt());
    this.date = new DEDate(jSON.get("date").asText());
    this.time = new DETime(jSON.get("time").asText());
    this.isRead = jSON.get("isRead").asBoolean();
    this.message = jSON.get("contents").asText();
    this.viewCount = jSON.has("viewCount") ? jSON.get("viewCount").asInt() : 0;
    this.originalFileName = jSON.get("originalFileName").asText();
    this.thumbnailURL = jSON.get("thumbnailURL").asText();
    this.mediaURL = jSON.has("mediaURL") ? jSON.get("mediaURL").asText() : "";
    this.canRemove = jSON.has("canRemove") ? jSON.get("canRemove").asBoolean() : false;
    this.isFavorite = jSON.get("isFavorite").asBoolean();
    this.idNotificationInbox = jSON.get("idNotificationInbox").asInt();
    this.from = notificationContacts.getContact(jSON.get("fromID").asInt(), jSON.get("isFromResponsible").asBoolean());
    if (jSON.has("sendStatus")) {
      this.sendStatus = SendStatus.valueOf(jSON.get("sendStatus").asText());
    } else {
      this.sendStatus = SendStatus.SENT;
    }
  }

  @Override
  public int compareTo(DENotificationMessage onotificationMessage) {
    return this.idMessage.compareTo(onotificationMessage.idMessage);
  }

  public String getOriginalFileName() {
    return originalFileName;
  }

  public void setOriginalFileName(String originalFileName) {
    this.originalFileName = originalFileName;
  }

  public int getViewCount() {
    return viewCount;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }

  public String getThumbnailURL() {
    return thumbnailURL;
  }

  public int getDraftIndex() {
    return draftIndex;
  }

  /**
   * Setting the draft index also sets idMessage to Integer.MAX_VALUE. For example, messages with
   * ids 5 and 12 plus a draft sort as 5, 12, then the draft.
   */
  public void setDraftIndex(int draftIndex) {
    this.draftIndex = draftIndex;
    this.idMessage = Integer.MAX_VALUE;
  }
}
