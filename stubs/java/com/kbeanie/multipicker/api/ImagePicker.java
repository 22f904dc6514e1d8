// Stand-in for com.kbeanie:multipicker (com.kbeanie.multipicker.api.ImagePicker), not served here.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the gallery (ACTION_GET_CONTENT, image/*) with request code 3111; {@link #submit(Intent)}
 * copies each returned image into the app's cache dir and hands the copies to the callback.
 */
public class ImagePicker {
    public static final int REQUEST_CODE = 3111;

    protected final Activity activity;
    protected ImagePickerCallback callback;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /** Files always go to the app's cache dir, whatever the location asked for. */
    public void setCacheLocation(int cacheLocation) {
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : "No app to pick an image");
        }
    }

    /**
     * Copies the files on the calling thread before calling back, unlike the library, which
     * processes picked images on a background thread.
     */
    public void submit(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            callback.onError("No image was returned");
            return;
        }
        List<ChosenImage> images = new ArrayList<>();
        for (Uri uri : uris) {
            images.add(copyToCache(uri));
        }
        callback.onImagesChosen(images);
    }

    private ChosenImage copyToCache(Uri uri) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
        File file = null;
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return new ChosenImage(null, false);
            file = File.createTempFile("picked-", "." + (extension != null ? extension : "jpg"), activity.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            return new ChosenImage(file.getAbsolutePath(), file.length() > 0);
        } catch (IOException | SecurityException e) {
            if (file != null) file.delete();
            return new ChosenImage(null, false);
        }
    }
}
