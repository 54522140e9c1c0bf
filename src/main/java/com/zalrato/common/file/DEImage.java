/*
 * Keeps one bitmap together with its media id, storage prefix and load status, and moves it
 * between memory and files. saveImage and saveImageThumbnail write JPEGs named from prefix and
 * idMedia into DEFileManager's images directory. The load methods read them back through
 * DEFileManager.decodeFile and mark the status COMPLETED when a bitmap is read. Other methods
 * derive new bitmaps (a round crop, a centre fill) or hand a cached copy to an image viewer.
 * Because file names come from prefix and idMedia, changing either points the same object at other
 * files.
 */
package com.zalrato.common.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.zalrato.common.services.DEServiceStatus;

import java.io.File;

/**
 * An image in memory plus its media state. On the device it is stored under (prefix, idMedia):
 * a full-size file and a reduced thumbnail file, in the directory DEFileManager gives.
 */
public class DEImage {

    private static final String DEFAULT_PREFIX = "DEImage";
    private static final String VIEWER_DIRECTORY = "viewer";
    /**
     * Longest side, in pixels, of the thumbnail file.
     */
    private static final int THUMBNAIL_SIZE = 200;
    private static final int JPEG_QUALITY = 90;

    private Bitmap bitmapImage;
    private int idMedia;
    private String prefix = DEFAULT_PREFIX;
    /**
     * Set to COMPLETED by a successful file load; otherwise only setServiceStatus changes it.
     */
    private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;
    private String mediaStatus = "READY";
    private Uri uri;
    private String absolutePath;
    private boolean changed;
    private boolean showHighResImage;
    private boolean isThumbnail;

    public DEImage() {
    }

    public DEImage(Bitmap bitmap) {
        this.bitmapImage = bitmap;
    }

    /**
     * Decodes an image file reduced to maxSize on its longer side; null when it cannot be read.
     */
    public static DEImage fromFileName(String fileName, int maxSize) {
        DEImage image = new DEImage();
        // absolutePath is set only when the file decoded, so a returned image always has it.
        if (image.loadImageIfExists(new File(fileName), maxSize)) {
            image.setAbsolutePath(fileName);
            return image;
        }
        return null;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public void setBitmapImage(Bitmap bitmap) {
        this.bitmapImage = bitmap;
    }

    public boolean hasBitmap() {
        return bitmapImage != null;
    }

    public int getIdMedia() {
        return idMedia;
    }

    public void setIdMedia(int idMedia) {
        this.idMedia = idMedia;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(String mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isShowHighResImage() {
        return showHighResImage;
    }

    public void setShowHighResImage(boolean showHighResImage) {
        this.showHighResImage = showHighResImage;
    }

    public boolean isThumbnail() {
        return isThumbnail;
    }

    public void setIsThumbnail(boolean isThumbnail) {
        this.isThumbnail = isThumbnail;
    }

    /**
     * The full-size file of (prefix, idMedia), whether or not it exists yet; null while no
     * context is registered with DEFileManager.
     */
    public File getBitmapImageFile() {
        File directory = DEFileManager.getImagesDirectory();
        if (directory == null)
            return null;
        // With prefix "DEImage" and idMedia 12 this is DEImage_12.jpg, and the thumbnail is
        // DEImage_12_thumbnail.jpg. Two images with the same prefix and id share both files.
        return new File(directory, prefix + "_" + idMedia + ".jpg");
    }

    public File getThumbnailFile() {
        File directory = DEFileManager.getImagesDirectory();
        if (directory == null)
            return null;
        return new File(directory, prefix + "_" + idMedia + "_thumbnail.jpg");
    }

    /**
     * Writes the bitmap as the full-size file; afterwards getAbsolutePath gives that file.
     */
    public void saveImage() {
        File file = getBitmapImageFile();
        // Without a bitmap or a registered context nothing is written, and absolutePath keeps its
        // value.
        if (bitmapImage == null || file == null)
            return;
        try {
            DEFileManager.writeJpeg(bitmapImage, file, JPEG_QUALITY);
            // Set only after the write returns; a failed write is printed and leaves absolutePath
            // as it was.
            absolutePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveImageThumbnail() {
        File file = getThumbnailFile();
        if (bitmapImage == null || file == null)
            return;
        try {
            Bitmap thumbnail = bitmapImage;
            int longerSide = Math.max(bitmapImage.getWidth(), bitmapImage.getHeight());
            // An 800 x 600 bitmap becomes 200 x 150; one already within 200 is written as it is.
            if (longerSide > THUMBNAIL_SIZE) {
                thumbnail = Bitmap.createScaledBitmap(bitmapImage,
                        Math.max(1, bitmapImage.getWidth() * THUMBNAIL_SIZE / longerSide),
                        Math.max(1, bitmapImage.getHeight() * THUMBNAIL_SIZE / longerSide), true);
            }
            DEFileManager.writeJpeg(thumbnail, file, JPEG_QUALITY);
            // Only the scaled copy is recycled, so bitmapImage stays usable.
            if (thumbnail != bitmapImage)
                thumbnail.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean existsImage() {
        File file = getBitmapImageFile();
        return file != null && file.exists();
    }

    /**
     * Loads the thumbnail file; true when a bitmap was read (the image is then COMPLETED).
     */
    public boolean thumbnailFromSD() {
        // Integer.MAX_VALUE means no reduction: the sample size stays 1 and scaleToMaxSize returns
        // the bitmap unchanged.
        return loadImageIfExists(getThumbnailFile(), Integer.MAX_VALUE);
    }

    public boolean loadHighResFromSD() {
        return loadImageIfExists(getBitmapImageFile(), Integer.MAX_VALUE);
    }

    public boolean loadFromSD(int maxSize) {
        return loadImageIfExists(getBitmapImageFile(), maxSize);
    }

    public boolean loadFromSD(int idMedia, int maxSize) {
        // idMedia is changed even when the load then fails.
        setIdMedia(idMedia);
        return loadFromSD(maxSize);
    }

    public boolean loadImageIfExists(File file, int maxSize) {
        // On any failure the current bitmap and status are left as they were.
        if (file == null || !file.exists())
            return false;
        Bitmap bitmap = DEFileManager.decodeFile(file, maxSize);
        if (bitmap == null)
            return false;
        bitmapImage = bitmap;
        serviceStatus = DEServiceStatus.COMPLETED;
        return true;
    }

    /**
     * Decodes Base64 image bytes into the bitmap.
     */
    public void setImage(String base64) {
        // Base64.decode throws on malformed input. Bytes that are not an image make
        // decodeByteArray return null, which clears the bitmap.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public void clearImage() {
        // Drops the reference without recycling, unlike recycle below, so a bitmap shared
        // elsewhere stays drawable.
        bitmapImage = null;
    }

    public void recycle() {
        // Frees the bitmap's pixels; any other holder of this bitmap must not draw it afterwards.
        if (bitmapImage != null)
            bitmapImage.recycle();
        bitmapImage = null;
    }

    /**
     * A circular copy of the bitmap (centre square); the bitmap itself is left as it is.
     */
    public Bitmap getRoundedShapeBitmapImage() {
        if (bitmapImage == null)
            return null;
        int width = bitmapImage.getWidth();
        int height = bitmapImage.getHeight();
        int size = Math.min(width, height);

        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        BitmapShader shader = new BitmapShader(bitmapImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shader is shifted so the centre square lands on the circle: a 300 x 200 bitmap gives
        // size 200 and a shift of -50, 0.
        matrix.setTranslate(-(width - size) / 2f, -(height - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Pixels outside the circle stay transparent in the ARGB_8888 bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return rounded;
    }

    public void convertToRounded() {
        // The previous bitmap is not recycled, and with no bitmap the field stays null.
        bitmapImage = getRoundedShapeBitmapImage();
    }

    /**
     * The bitmap scaled to fill width x height and cropped at the centre. When it already has that
     * size the same bitmap is returned.
     */
    public Bitmap getEnhancedBitmapImage(int width, int height) {
        if (bitmapImage == null)
            return null;
        int bitmapWidth = bitmapImage.getWidth();
        int bitmapHeight = bitmapImage.getHeight();
        if (bitmapWidth == width && bitmapHeight == height)
            return bitmapImage;

        // The larger ratio makes the image cover both sides. For example, 400 x 200 into 100 x 100
        // scales by 0.5 to 200 x 100 and is shifted -50 on x, so the middle is kept.
        float scale = Math.max((float) width / bitmapWidth, (float) height / bitmapHeight);
        Bitmap enhanced = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(enhanced);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmapWidth * scale) / 2f, (height - bitmapHeight * scale) / 2f);
        canvas.drawBitmap(bitmapImage, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return enhanced;
    }

    /**
     * Writes the bitmap to a file in the cache and opens it in the system's image viewer through
     * the FileProvider of the given authority.
     */
    public void showInImageViewer(Activity activity, String fileProviderAuthority) {
        if (bitmapImage == null)
            return;
        try {
            File directory = new File(activity.getCacheDir(), VIEWER_DIRECTORY);
            directory.mkdirs();
            // This file has the same name as the stored file, so each call for this prefix and id
            // overwrites the previous viewer copy.
            File file = new File(directory, prefix + "_" + idMedia + ".jpg");
            DEFileManager.writeJpeg(bitmapImage, file, JPEG_QUALITY);

            // getUriForFile needs a FileProvider paths entry that covers the cache viewer
            // directory, or it throws. That exception is printed, the same as a missing viewer
            // app.
            Uri fileUri = FileProvider.getUriForFile(activity, fileProviderAuthority, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "image/*");
            // Lets the receiving viewer read the content Uri without its own storage access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
