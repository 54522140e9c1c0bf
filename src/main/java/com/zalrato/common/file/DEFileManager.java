package com.zalrato.common.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers. The context registered with setContext serves the classes that take none
 * (DEImage and DEVideo storage).
 */
public class DEFileManager {

    // Set by the app from the storage permission. When false, downloads stay in app-private storage.
    public static boolean writeEnabled = true;

    private static final String IMAGES_DIRECTORY = "images";
    private static final String DOWNLOADS_DIRECTORY = "downloads";
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String ENCRYPTION_SECRET = "DEFileManager.internalFile";
    private static final int IV_LENGTH = 16;

    private static Context context;

    public static void setContext(Context context) {
        DEFileManager.context = context.getApplicationContext();
    }

    /**
     * The directory where DEImage keeps its files, or null while no context is registered.
     */
    static File getImagesDirectory() {
        if (context == null)
            return null;
        File directory = new File(context.getFilesDir(), IMAGES_DIRECTORY);
        directory.mkdirs();
        return directory;
    }

    /**
     * The file where a download with this name is kept. The file itself is neither created nor
     * emptied, so callers can test exists() to skip a second download. Shared (external) app
     * storage is used while writeEnabled, app-private storage otherwise.
     */
    public static File doCreateDownloadFile(Context context, String fileName, String mimeType) {
        String type = getDirectoryType(mimeType);
        File directory = null;
        if (writeEnabled) {
            directory = context.getExternalFilesDir(type);
        }
        if (directory == null) {
            directory = new File(new File(context.getFilesDir(), DOWNLOADS_DIRECTORY), type);
        }
        directory.mkdirs();
        return new File(directory, fileName);
    }

    private static String getDirectoryType(String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("image"))
                return Environment.DIRECTORY_PICTURES;
            if (mimeType.startsWith("video"))
                return Environment.DIRECTORY_MOVIES;
            if (mimeType.startsWith("audio"))
                return Environment.DIRECTORY_MUSIC;
        }
        return Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * Decodes the content at the Uri, reduced so that its longer side is at most maxSize.
     */
    public static Bitmap doDecodeImageUri(Uri uri, Activity activity, int maxSize) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream input = activity.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSize);
        input = activity.getContentResolver().openInputStream(uri);
        try {
            return scaleToMaxSize(BitmapFactory.decodeStream(input, null, options), maxSize);
        } finally {
            input.close();
        }
    }

    /**
     * Decodes an image file reduced so that its longer side is at most maxSize; null when the
     * file cannot be decoded.
     */
    static Bitmap decodeFile(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxSize);
        return scaleToMaxSize(BitmapFactory.decodeFile(file.getAbsolutePath(), options), maxSize);
    }

    // The largest power of two that keeps the decoded longer side at or above maxSize.
    private static int getSampleSize(int width, int height, int maxSize) {
        int sampleSize = 1;
        int longerSide = Math.max(width, height);
        while (longerSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    static Bitmap scaleToMaxSize(Bitmap bitmap, int maxSize) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longerSide = Math.max(width, height);
        if (longerSide <= maxSize)
            return bitmap;

        int scaledWidth = Math.max(1, width * maxSize / longerSide);
        int scaledHeight = Math.max(1, height * maxSize / longerSide);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }

    static void writeJpeg(Bitmap bitmap, File file, int quality) throws Exception {
        OutputStream output = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        } finally {
            output.close();
        }
    }

    public static boolean internalFileExists(Context context, String fileName) {
        return context.getFileStreamPath(fileName).exists();
    }

    public static String getInternalFileContentsDecrypted(Context context, String fileName) throws Exception {
        byte[] contents;
        InputStream input = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            contents = output.toByteArray();
        } finally {
            input.close();
        }

        // The file holds the IV followed by the encrypted text.
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getEncryptionKey(context),
                new IvParameterSpec(Arrays.copyOfRange(contents, 0, IV_LENGTH)));
        byte[] plain = cipher.doFinal(contents, IV_LENGTH, contents.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static void setInternalFileContentsEncrypted(Context context, String fileName, String contents) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey(context), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(contents.getBytes(StandardCharsets.UTF_8));

        OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            output.write(iv);
            output.write(encrypted);
        } finally {
            output.close();
        }
    }

    private static SecretKeySpec getEncryptionKey(Context context) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = digest.digest((context.getPackageName() + ENCRYPTION_SECRET).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
