// Stand-in for com.kbeanie:multipicker (com.kbeanie.multipicker.api.CameraImagePicker), not served here.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Opens the camera (ACTION_IMAGE_CAPTURE) with request code 4222, its output going to a file in the
 * app's cache dir shared through the app's "&lt;package&gt;.fileprovider"; {@link #submit(Intent)}
 * hands that file to the callback (or the returned thumbnail, written there, if the camera app
 * ignored the output).
 */
public class CameraImagePicker extends ImagePicker {
    public static final int REQUEST_CODE = 4222;

    private File outputFile;

    public CameraImagePicker(Activity activity) {
        super(activity);
    }

    @Override
    public void pickImage() {
        try {
            outputFile = File.createTempFile("camera-", ".jpg", activity.getCacheDir());
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", outputFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : "Camera could not be started");
        }
    }

    @Override
    public void submit(Intent data) {
        if (outputFile == null) {
            callback.onError("No picture was requested");
            return;
        }
        Bitmap thumbnail = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
        if (outputFile.length() == 0 && thumbnail != null) {
            try (OutputStream out = new FileOutputStream(outputFile)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                callback.onError(e.getMessage());
                return;
            }
        }
        callback.onImagesChosen(Collections.singletonList(
                new ChosenImage(outputFile.getAbsolutePath(), outputFile.length() > 0)));
    }
}
