package com.zalrato.common.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.school.R;

import java.io.File;

/**
 * Activity that lets the user take or choose pictures, videos and files. The gallery, camera and
 * file pickers are other apps: the answer comes back in onActivityResult and is handed to the
 * subclass as a DEImage (onPickedImage), a DEVideo (onPickedVideo) or a Uri (onSelectUri,
 * onPickedFile). Camera photos are written to a cache file shared through the FileProvider
 * authority given.
 */
public abstract class DEImagePickActivity extends Activity {

    private static final int REQUEST_PICK_IMAGE = 7101;
    private static final int REQUEST_CAPTURE_IMAGE = 7102;
    private static final int REQUEST_PICK_IMAGE_AND_VIDEO = 7103;
    private static final int REQUEST_SELECT_URI = 7104;

    /** Longest side of pictures picked with doPickImage, unless a size is given. */
    private static final int PICTURE_SIZE = 800;
    /** Longest side of pictures picked as media. */
    private static final int MEDIA_SIZE = 2000;

    private String captureFileName = null;
    private int imageSize = MEDIA_SIZE;

    /**
     * The camera may run while this activity is recreated, so the pending capture is kept in the
     * saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            captureFileName = savedInstanceState.getString("DEImagePickActivity.captureFileName");
            imageSize = savedInstanceState.getInt("DEImagePickActivity.imageSize", MEDIA_SIZE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DEImagePickActivity.captureFileName", captureFileName);
        outState.putInt("DEImagePickActivity.imageSize", imageSize);
    }

    /**
     * Photo from the camera or a picture from the gallery, delivered to onPickedImage.
     */
    protected void doPickImage(String fileProviderAuthority) {
        doPickImage(0, fileProviderAuthority);
    }

    /**
     * As doPickImage(String); maxSize is the longest side of the picture in pixels, 0 for the
     * default.
     */
    protected void doPickImage(int maxSize, String fileProviderAuthority) {
        imageSize = (maxSize > 0) ? maxSize : PICTURE_SIZE;
        Intent gallery = newGetContentIntent("image/*");
        Intent chooser = Intent.createChooser(gallery, getString(R.string.common_pick_image));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { newCaptureIntent(fileProviderAuthority) });
        startActivityForResult(chooser, REQUEST_PICK_IMAGE);
    }

    /**
     * Photo or video from the camera, or a picture or video from the gallery.
     */
    protected void doPickImageAndVideo(String fileProviderAuthority) {
        imageSize = MEDIA_SIZE;
        Intent gallery = newGetContentIntent("*/*");
        gallery.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        Intent chooser = Intent.createChooser(gallery, getString(R.string.common_pick_image_or_video));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {
                newCaptureIntent(fileProviderAuthority), new Intent(MediaStore.ACTION_VIDEO_CAPTURE) });
        startActivityForResult(chooser, REQUEST_PICK_IMAGE_AND_VIDEO);
    }

    /**
     * Photo from the camera only.
     */
    protected void doCaptureImage(String fileProviderAuthority) {
        imageSize = MEDIA_SIZE;
        startActivityForResult(newCaptureIntent(fileProviderAuthority), REQUEST_CAPTURE_IMAGE);
    }

    /**
     * One item of the given type from the gallery, delivered to onSelectUri.
     */
    protected void doPickFromLibrary(String mimeType) {
        imageSize = MEDIA_SIZE;
        startActivityForResult(newGetContentIntent(mimeType), REQUEST_SELECT_URI);
    }

    /**
     * Several pictures from the gallery, each delivered to onSelectUri.
     */
    protected void doPickMultipleImages() {
        imageSize = MEDIA_SIZE;
        Intent intent = newGetContentIntent("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_SELECT_URI);
    }

    /**
     * A file of the given type, delivered to onSelectUri.
     */
    protected void doPickFile(String mimeType) {
        imageSize = MEDIA_SIZE;
        startActivityForResult(newGetContentIntent(mimeType), REQUEST_SELECT_URI);
    }

    /**
     * Hands the video at uri to onPickedVideo.
     */
    protected void doPickVideoUri(Uri uri) {
        DEVideo video = new DEVideo();
        video.setUri(uri);
        onPickedVideo(video);
    }

    /**
     * Hands the picture in the file to onPickedImage. Camera photos arrive here.
     */
    protected void doPickImageFile(String fileName) {
        DEImage image = DEImage.fromFileName(fileName, imageSize);
        if (image != null) {
            onPickedImage(image);
        }
    }

    protected abstract void onPickedImage(DEImage image);

    protected abstract void onPickedVideo(DEVideo video);

    protected void onPickedFile(Uri uri) {
    }

    /**
     * A Uri chosen in a picker. Pictures go to onPickedImage, videos to doPickVideoUri, other
     * files to onPickedFile; a Uri without a known type is ignored.
     */
    protected void onSelectUri(Uri uri) throws Exception {
        String mimeType = getMimeType(uri);
        if (mimeType == null) {
            return;
        }
        if (mimeType.startsWith("image")) {
            pickImageUri(uri);
        } else if (mimeType.startsWith("video")) {
            doPickVideoUri(uri);
        } else {
            onPickedFile(uri);
        }
    }

    /**
     * The Uri's type from its provider, or else from its extension; null when unknown.
     */
    public String getMimeType(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && !extension.isEmpty()) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return mimeType;
    }

    /**
     * The name the provider shows for the Uri, or else its last path segment.
     */
    public String getFileName(Uri uri) {
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            Uri uri = (data != null) ? data.getData() : null;
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    if (uri != null) {
                        pickImageUri(uri);
                    } else {
                        pickCapturedImage();
                    }
                    break;
                case REQUEST_PICK_IMAGE_AND_VIDEO:
                    if (uri != null) {
                        onSelectUri(uri);
                    } else {
                        pickCapturedImage();
                    }
                    break;
                case REQUEST_CAPTURE_IMAGE:
                    pickCapturedImage();
                    break;
                case REQUEST_SELECT_URI:
                    ClipData clipData = (data != null) ? data.getClipData() : null;
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            onSelectUri(clipData.getItemAt(i).getUri());
                        }
                    } else if (uri != null) {
                        onSelectUri(uri);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void pickImageUri(Uri uri) throws Exception {
        Bitmap bitmap = DEFileManager.doDecodeImageUri(uri, this, imageSize);
        if (bitmap != null) {
            DEImage image = new DEImage(bitmap);
            image.setUri(uri);
            onPickedImage(image);
        }
    }

    private void pickCapturedImage() {
        if (captureFileName != null && new File(captureFileName).length() > 0) {
            doPickImageFile(captureFileName);
        }
    }

    private Intent newGetContentIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Camera intent writing to a new cache file, whose path is kept for the result.
     */
    private Intent newCaptureIntent(String fileProviderAuthority) {
        File file = new File(getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        captureFileName = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, fileProviderAuthority, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
