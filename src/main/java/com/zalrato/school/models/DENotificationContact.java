/*
 * Represents one contact in the notification inbox: it is read from an org.json object or a
 * Jackson node, written back to org.json, and rendered as a subtitle string and a round avatar.
 * Both load methods fill the same fields from the same keys ("turma" and "aluno" hold the class
 * and student names). Only the Jackson load also restores the contact's message list from
 * "savedMessages", which save writes. putInImageView picks the avatar in this order: the thumbnail
 * cached on SD, then a background download, then a default drawable chosen by scope. Contacts sort
 * by timestamp string in descending order.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;
import com.fasterxml.jackson.databind.JsonNode;

import java.text.Collator;

import org.json.JSONException;
import org.json.JSONObject;

public class DENotificationContact implements iDEFilterItem, Comparable<DENotificationContact> {

  public String getName2() {
    return name2;
  }
  public String getName3() {return name3;}

  public int getSubjectCount() {
    return subjectCount;
  }

  public boolean isFavorite() {
    return isFavorite;
  }
  public void setFavorite(boolean favorite) {
    this.isFavorite = favorite;
  }
  public String getSearchTerm() {
    return searchTerm;
  }
  public void setSearchTerm(String searchTerm) {
    this.searchTerm = searchTerm;
  }

  @Override
  public String getExtraInfo(Context context) {
    String info;
    switch (scope) {
      case "Student":
        // Needs name3 and name2 to be non-null; the constructor and both load methods set them to
        // "" when absent.
        if ( (name3.isEmpty() == false) && (this.subjectCount > 1) ) {
          info = String.format("%s / %s", name3, name2);
        } else if (name2.isEmpty() == false) {
          info = this.name2;
        } else {
          info = this.className;
        }
        break;
      case "StudentChannel":
      case "ResponsibleChannel":
        info = this.className;
        break;
      case "Direct":
        info = this.role;
        break;
      case "ExternalChannel":
        info = context.getString(R.string.notificationExternalChannel);
        break;
      default:
        info = "";
    }
    return  info;
  }

  /* iDEFilterItem methods */
  @Override
  public final String getName() { return name;}
  private String name;

  public final void setName(String name) {
    this.name = name;
  }
  /* end of iDEFilterItem methods */

  public String getChannelType() {
    return channelType;
  }
  private String channelType;

  /**
   * Keys read with getString, getInt or getBoolean are required, since org.json throws
   * JSONException when they are missing; keys checked with has fall back to defaults. The message
   * list is not touched, so messages loaded earlier stay in place.
   */
  public void load(JSONObject jSON) throws Exception {
    this.name = jSON.getString("name");
    this.scope = jSON.getString("scope");
    this.idClass = jSON.getInt("idClass");
    this.idStudent = jSON.getInt("idStudent");
    this.idReferenceOrigin = jSON.getInt("idReferenceOrigin");
    this.idChannel = jSON.getInt("idChannel");
    this.className = jSON.getString("turma");
    this.studentName = jSON.getString("aluno");
    this.channelType =  jSON.has("channelType") ? jSON.getString("channelType") : "";
    this.role = jSON.getString("role");
    this.unreadCount =  jSON.getInt("unreadCount");
    this.timestamp = jSON.getString("timestamp");
    this.idNotificationInbox = jSON.getInt("idNotificationInbox");
    // A missing gender defaults to "F", which putInImageView maps to the female avatar.
    this.gender =  jSON.has("gender") ? jSON.getString("gender") : "F";
    this.thumbnailURL =  jSON.has("thumbnailURL") ? jSON.getString("thumbnailURL") : "";
    this.name2 = jSON.has("name2") ? jSON.getString("name2") : "";
    this.name3 = jSON.has("name3") ? jSON.getString("name3") : "";
    this.subjectCount = jSON.has("subjectCount") ? jSON.getInt("subjectCount") : 0;
    // The media id goes into the existing DEImage, so image must already be non-null, which the
    // constructor ensures.
    this.image.setIdMedia(jSON.getInt("idMedia"));
    this.isFavorite = jSON.getBoolean("isFavorite");

  }
  /**
   * Writes every field under the keys both load methods read, plus the message list nested as its
   * own object under "savedMessages". Adding a field here without adding it to the loads, or the
   * reverse, breaks the round trip.
   */
  public void save(JSONObject jSON) throws JSONException {
    jSON.put("name", this.name);
    jSON.put("scope", this.scope);
    jSON.put("idClass", this.idClass);
    jSON.put("idStudent", this.idStudent);
    jSON.put("idReferenceOrigin", this.idReferenceOrigin);
    jSON.put("idChannel", this.idChannel);
    jSON.put("turma", this.className);
    jSON.put("aluno", this.studentName);
    jSON.put("channelType", this.channelType);
    jSON.put("name2", this.name2);
    jSON.put("name3", this.name3);
    jSON.put("role", this.role);
    jSON.put("unreadCount", this.unreadCount);
    jSON.put("timestamp", this.timestamp);
    jSON.put("idNotificationInbox", this.idNotificationInbox);
    jSON.put("idMedia", this.image.getIdMedia());
    jSON.put("gender", this.gender);
    jSON.put("thumbnailURL", this.thumbnailURL);
    jSON.put("subjectCount", this.subjectCount);
    jSON.put("isFavorite", this.isFavorite);
    JSONObject jSONMessages = new JSONObject();
    messageList.save(jSONMessages);
    jSON.put("savedMessages", jSONMessages);
  }

  public DEImage getImage() {
    return image;
  }
  public void setImage(DEImage image) {
    this.image = image;
  }

  private String scope;
  private int idClass;
  private int idStudent;
  private int idReferenceOrigin;
  private int idChannel;
  private String className;
  private String studentName;
  private String name2;
  private String name3;
  private int subjectCount;
  private String role;
  private int unreadCount;
  private String timestamp;
  private int idNotificationInbox;
  private DEImage image;
  private String gender;
  private String thumbnailURL;
  private boolean isFavorite;

  /**
   * Created in the constructor with this contact as its owner; replaced only through
   * setMessageList.
   */
  private DENotificationMessageList messageList;

  private String searchTerm;

  /**
   * Every String field starts non-null so that the isEmpty, equals and switch calls in
   * getExtraInfo and putInImageView work on a contact that was never loaded.
   */
  public DENotificationContact() {
    this.name = "";
    this.name2 = "";
    this.name3 = "";
    this.scope = "";
    this.searchTerm = "";
    this.image = new DEImage();
    this.gender = "F";
    this.thumbnailURL = "";
    idClass = idStudent = idReferenceOrigin = idChannel = 0;
    this.className = "";
    this.studentName = "";
    this.channelType = "";
    this.role = "";
    unreadCount = 0;
    timestamp = "";
    idNotificationInbox = 0;
    this.subjectCount = 0;
    this.isFavorite = false;
    this.messageList = new DENotificationMessageList(this);
  }
  /**
   * More keys are optional here than in the org.json load: idReferenceOrigin, idChannel and role
   * default to 0 or "". A missing required key makes get return null, and the asText or asInt call
   * then throws NullPointerException.
   */
  public void load(JsonNode jSON, DENotificationSenderList notificationContacts) {
    this.name = jSON.get("name").asText();
    this.scope = jSON.get("scope").asText();
    this.idClass = jSON.get("idClass").asInt();
    this.idStudent = jSON.get("idStudent").asInt();
    this.idReferenceOrigin = jSON.has("idReferenceOrigin") ? jSON.get("idReferenceOrigin").asInt() : 0;
    this.idChannel = jSON.has("idChannel") ? jSON.get("idChannel").asInt() : 0;
    this.className = jSON.get("turma").asText();
    this.studentName = jSON.get("aluno").asText();
    this.role = jSON.has("role") ? jSON.get("role").asText() : "";
    this.channelType =  jSON.has("channelType") ? jSON.get("channelType").asText() : "";
    this.unreadCount =  jSON.get("unreadCount").asInt();
    this.timestamp = jSON.get("timestamp").asText();
    this.idNotificationInbox = jSON.get("idNotificationInbox").asInt();
    this.gender =  jSON.has("gender") ? jSON.get("gender").asText() : "F";
    this.thumbnailURL =  jSON.has("thumbnailURL") ? jSON.get("thumbnailURL").asText() : "";
    this.name2 = jSON.has("name2") ? jSON.get("name2").asText() : "";
    this.name3 = jSON.has("name3") ? jSON.get("name3").asText() : "";
    this.subjectCount = jSON.has("subjectCount") ? jSON.get("subjectCount").asInt() : 0;
    this.isFavorite = jSON.get("isFavorite").asBoolean();
    this.image.setIdMedia(jSON.get("idMedia").asInt());

    // Saved messages are restored only from this load, and notificationContacts is passed along so
    // each message can resolve its sender.
    if (jSON.has("savedMessages"))
      this.messageList.load(jSON.get("savedMessages"), notificationContacts);
  }
  public void putInImageView(ImageView imgView) {
    putInImageView(imgView, null);
  }

  @Override
  public void putInImageView(ImageView imgView, DEServiceFragment.ServiceCallback serviceCallback) {

    // The cast requires the view's context to be an Activity itself; a wrapping context fails with
    // ClassCastException.
    Activity activity = (Activity) imgView.getContext();

    // A download is tried only while the image status is UNKNOWN and a URL exists. The SD cache is
    // checked first, so a thumbnail cached earlier needs no network call.
    if ((image.getServiceStatus() == DEServiceStatus.UNKNOWN) && !thumbnailURL.isEmpty() ) {
      image.thumbnailFromSD();
      if (image.hasBitmap() == false) {
        DEServiceCallerURLImageGet serviceCaller;
        serviceCaller = new DEServiceCallerURLImageGet(serviceCallback, activity, image, thumbnailURL);
        // The status is set before doExecute, so another call for the same contact, such as a list
        // row rebinding, does not start a second download. The tag lets the callback identify this
        // contact.
        image.setServiceStatus(DEServiceStatus.EXCECUTING);
        serviceCaller.setTag(this);
        serviceCaller.doExecute();
      }
    }
    // Also reached while a download is still running, so the row shows a placeholder until the
    // fetched bitmap arrives.
    if (image.hasBitmap() == false) {
      // Fall back to a default image chosen by scope
      switch (scope) {
        case "School":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_school_action_black) );
          break;
        case "Subject":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_subject_black) );
          break;
        case "Class":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_class_action_black) );
          break;
        case "Group":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_group_black) );
          break;
        case "Course":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_course_black) );
          break;
        case "Student":
        case "StudentChannel":
          // Only gender "M" selects the male avatar; any other value, including the "F" default,
          // selects the female one.
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), gender.equals("M") ? R.drawable.avatar_menino : R.drawable.avatar_menina) );
          break;
        case "Subsidiary":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_subsidiary) );
          break;
        case "Direct":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), gender.equals("M") ? R.drawable.avatar_professor : R.drawable.avatar_professora) );
          break;
        case "ExternalChannel":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_send_to_all_black) );
          break;
        case "ResponsibleChannel":
          image.setBitmapImage( BitmapFactory.decodeResource(activity.getResources(), gender.equals("M") ? R.drawable.avatar_pai : R.drawable.avatar_mae) );
          break;
        // An unknown scope leaves the image without a bitmap, and the view gets whatever
        // getRoundedShapeBitmapImage returns for it.
        default:
          break;
      }
      // EXCECUTING is left alone so the running download can still finish. Otherwise the status
      // becomes COMPLETED, and later calls skip both the SD lookup and the download.
      if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
        image.setServiceStatus(DEServiceStatus.COMPLETED);
      }
    }
    Bitmap bitmap = image.getRoundedShapeBitmapImage();
    imgView.setImageBitmap(bitmap);
  }

  public String getGender() {
    return gender;
  }

  public String getThumbnailURL() {
    return thumbnailURL;
  }

  @Override
  public boolean hasImage() {
    // Always true, so filter lists always reserve an avatar slot for contacts.
    return true;
  }

  @Override
  public int compareTo(DENotificationContact otherContact) {
    Collator collator = Collator.getInstance();
    collator.setStrength(Collator.PRIMARY);
    return  collator.compare(otherContact.timestamp, this.timestamp);
  }

  public String getScope() {
    return scope;
  }

  public int getIdClass() {
    return idClass;
  }

  public int getIdStudent() {
    return idStudent;
  }

  public String getStudentName() {
    return studentName;
  }

  public int getUnreadCount() {
    return unreadCount;
  }

  public int getIdNotificationInbox() {
    return idNotificationInbox;
  }

  public DENotificationMessageList getMessageList() {
    return messageList;
  }

  public void setUnreadCount(int unreadCount) {
    this.unreadCount = unreadCount;
  }

  public int getIdReferenceOrigin() {
    return idReferenceOrigin;
  }

  public int getIdChannel() {
    return idChannel;
  }

  public void setMessageList(DENotificationMessageList messageList) {
    this.messageList = messageList;
  }

  public String getClassName() {
    return className;
  }

  public String getRole() {
    return role;
  }
}
