/*
 * Album media item, an image or a video, that keeps its media URL, thumbnail URL, the file names
 * taken from them, its MIME type and a DEImage holder. putInImageView picks the thumbnail for
 * videos and the media file otherwise. It tries the cached copy on storage, starts a single
 * download through DEServiceCallerURLImageGet if needed, and shows whatever bitmap the DEImage
 * holds once its status is COMPLETED.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.R;

public class DEAlbum {
  private DEImage image;
  private String mediaURL;
  private String fileName;
  private String thumbnailURL;
  private String thumbnailFileName;
  private String mimeType;
  private Boolean isCoverPageImage;
  private String originalFileName;
  private String filePath;
  private DEUploadFile uploadFile;
  private boolean isDownloadingVideo;


  /**
   * Strings start empty rather than null because putInImageView and isVideoConverted call methods
   * on them directly.
   */
  public DEAlbum() {
    image               = new DEImage();
    mediaURL            = "";
    fileName            = "";
    thumbnailURL        = "";
    thumbnailFileName   = "";
    mimeType            = "";
    isCoverPageImage    = false;
    originalFileName    = "";
    isDownloadingVideo = false;
  }

  /**
   *
   * @return filePath - The filePath
   */
  public String getFilePath() {
    return filePath;
  }

  /**
   *
   * @param filePath
   */
  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public DEUploadFile getUploadFile() {
    return uploadFile;
  }

  public void setUploadFile(DEUploadFile uploadFile) {
    this.uploadFile = uploadFile;
  }

  public boolean isDownloadingVideo() {
    return isDownloadingVideo;
  }

  public void setDownloadingVideo(boolean downloadingVideo) {
    isDownloadingVideo = downloadingVideo;
  }

  public DEImage getImage() {
    return image;
  }

  public void setImage(DEImage image) {
    this.image = image;
  }

  /**
   * Treats the item as converted when the media URL contains ".mp4" anywhere.
   */
  public boolean isVideoConverted() {
    return mediaURL.contains(".mp4");
  }

  /**
   *
   * @return mediaURL - The mediaURL
   */
  public String getMediaURL() {
    return mediaURL;
  }

  /**
   *
   * @param mediaURL - The mediaURL
   */
  public void setMediaURL(String mediaURL) {
    // The file name is the last "/" segment, so "a/b/photo.jpg" gives "photo.jpg". A URL without
    // "/" becomes its own file name.
    this.mediaURL = mediaURL;

    String[] split = mediaURL.split("/");

    this.fileName = split[split.length-1];
  }

  /**
   *
   * @return fileName - The fileName
   */
  public String getFileName() {
    return fileName;
  }

  /**
   *
   * @return mimeType - The mimeType
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   *
   * @param mimeType - The mimeType
   */
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   *
   * @param isCoverPageImage -The isCoverPageImage
   */
  public void setCoverPageImage(Boolean isCoverPageImage) {
    this.isCoverPageImage = isCoverPageImage;
  }

  /**
   *
   * @return originalFileName - The originalFileName
   */
  public String getOriginalFileName() {
    return originalFileName;
  }

  /**
   *
   * @param originalFileName - The originalFileName
   */
  public void setOriginalFileName(String originalFileName) {
    this.originalFileName = originalFileName;
  }


  /**
   *
   * @return thumbnailURL - The thumbnailURL
   */
  public String getThumbnailURL() {
    return thumbnailURL;
  }

  /**
   *
   * @param thumbnailURL - The thumbnailURL
   */
  public void setThumbnailURL(String thumbnailURL) {
    // Derives thumbnailFileName the same way as setMediaURL does for fileName.
    this.thumbnailURL = thumbnailURL;

    String[] split = thumbnailURL.split("/");

    this.thumbnailFileName = split[split.length-1];
  }
  /**
   *
   * @return thumbnailFileName - The thumbnailFileName
   */
  public String getThumbnailFileName() {
    return thumbnailFileName;
  }

  public void putInImageView(ImageView view) {
    // A MIME type containing "video" switches to the thumbnail; any other type, including the
    // empty default, loads the media file itself.
    if (mimeType.contains("video")) {
      putInImageView(view, thumbnailFileName, thumbnailURL);

    } else {
      putInImageView(view, fileName, mediaURL);
    }
  }

  private void putInImageView(ImageView view, String theFileName, String theMediaUrl) {
    // Loading starts only while the status is UNKNOWN and a file name exists, so each DEImage is
    // fetched at most once per object.
    if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !theFileName.isEmpty()) {

      image.setPrefix(theFileName);
      image.setIdMedia(1); // Dummy id so the image can be loaded from SD
      image.loadHighResFromSD();

      // Image is not on cache, do caching
      if (!image.hasBitmap()) {
        // The view must sit in an Activity context, because the download caller and the decode
        // below both take an Activity.
        final Activity activity = (Activity) view.getContext();

        DEServiceCallerURLImageGet callerImage = new DEServiceCallerURLImageGet(activity, image, theMediaUrl);
        // The status is marked as executing before the call starts, so repeated binds during the
        // download skip this block.
        image.setServiceStatus(DEServiceStatus.EXCECUTING);

        // Tags the call with this album so the download result can be matched to it.
        callerImage.setTag(this);
        callerImage.doExecute();
      }

    }

    Bitmap bitmap = image.getBitmapImage();

    // A bitmap is shown only after the status reaches COMPLETED; until then the view keeps its
    // current image.
    if (image.getServiceStatus() == DEServiceStatus.COMPLETED && bitmap != null) {
      view.setImageBitmap(bitmap);
    } else {
      // Videos without a ready bitmap show a grey placeholder instead of decoding anything.
      if (image instanceof DEVideo) {
        view.setImageResource(R.drawable.de_tube_grey);
      }
      else if (image.getUri() != null && image.getServiceStatus() == DEServiceStatus.COMPLETED) {
        // A completed image that has only a URI is decoded here and stored back, so later binds
        // take the fast path above. Decode errors are swallowed and the view stays as it was.
        try {
          bitmap = DEFileManager.doDecodeImageUri(image.getUri(), (Activity) view.getContext(), 800);
          image.setBitmapImage(bitmap);
          view.setImageBitmap(bitmap);
        } catch (Exception e) {
        }

      }
    }

  }
}
