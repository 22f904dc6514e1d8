/*
 * Lets the user pick a picture from the camera or the gallery, and passes the chosen images or an
 * error message to a listener. startImageChooser shows a list of two choices, and the choice runs
 * a permission check through Permissions. On success a new multipicker picker for that source is
 * created, given this object as its callback and started. The host must pass the activity results
 * to onPickImageResult or onCaptureImageResult, which submit the returned Intent to the picker
 * created earlier; the picker then calls onImagesChosen or onError, and both are passed on to the
 * listener.
 */
package com.elvetec.happywe.helper;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.karumi.dexter.PermissionToken;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

import nl.talvarix.happywe.R;

public class ImageHelper implements ImagePickerCallback{

    /**
     * Both constructors end up here; the fragment constructor reads getActivity when it runs, so
     * the fragment must already be attached or this is null.
     */
    private Activity activity;
    /**
     * Each picker is set only when its source is opened, and the result methods submit to that
     * same instance.
     */
    private CameraImagePicker cameraImagePicker;
    private ImagePicker imagePicker;

    private ImageHelperListener listener;
    private static final int TYPE_CAMERA  = 0;
    private static final int TYPE_GALLERY  = 1;


    public ImageHelper(Fragment fragment, ImageHelperListener listener) {
        this.activity = fragment.getActivity();
        this.listener = listener;
    }

    public ImageHelper(Activity activity, ImageHelperListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startImageChooser() {

        // Position 0 opens the camera and 1 the gallery, following the order of
        // R.array.image_chooser; any other position does nothing. The empty positiveText replaces
        // the base OK label.
        Dialogs.createListWithTitle(activity, activity.getResources().getStringArray(R.array.image_chooser), "Select", (dialog, view, which, item) -> {
            switch (which) {
                case 0:
                    checkCameraPermissions();
                    break;
                case 1:
                    checkGalleryPermissions();
                    break;
            }
        }).positiveText("").show();
    }

    private void checkCameraPermissions() {
        Permissions.checkCameraPermissions(activity, new Permissions.OnResult() {
            @Override
            public void success() {
                openImageChooser(TYPE_CAMERA);
            }

            @Override
            public void showRationale(PermissionToken token) {
                // Continues the pending request without asking the user anything more.
                token.continuePermissionRequest();
            }

            @Override
            public void failure() {
                // A denied camera permission reaches the listener as an error string, the same
                // channel the picker uses for its own errors.
                listener.onError(activity.getString(R.string.permission_error_camera));
            }
        });
    }

    private void checkGalleryPermissions() {
        Permissions.checkGalleryPermissions(activity, R.string.permission_error_gallery, new Permissions.OnResult() {
            @Override
            public void success() {
                openImageChooser(TYPE_GALLERY);
            }

            @Override
            public void showRationale(PermissionToken token) {
                token.continuePermissionRequest();
            }

            @Override
            public void failure() {

            }
        });
    }


    private void openImageChooser(int type){
        if(type == TYPE_CAMERA){
            // A fresh picker is made for each request and kept in the field, so the later activity
            // result is submitted to the same instance that started the pick.
            cameraImagePicker = new CameraImagePicker(activity);
            cameraImagePicker.setCacheLocation(400);
            cameraImagePicker.setImagePickerCallback(this);
            cameraImagePicker.pickImage();
        } else {
            imagePicker = new ImagePicker(activity);
            imagePicker.setCacheLocation(400);
            imagePicker.setImagePickerCallback(this);
            imagePicker.pickImage();
        }
    }

    public void onPickImageResult(int resultCode, Intent data){
            // Only RESULT_OK is passed on, so a cancelled pick leads to no listener call at all;
            // imagePicker must have been created earlier by a gallery pick from this object.
            if(resultCode == Activity.RESULT_OK) {
                imagePicker.submit(data);
            }
    }

    public void onCaptureImageResult(int resultCode, Intent data){
            // Same rule for the camera: only RESULT_OK is submitted, to the cameraImagePicker that
            // the earlier camera pick created.
            if(resultCode == Activity.RESULT_OK) {
                cameraImagePicker.submit(data);
            }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        listener.onImagesChosen(list);
    }

    @Override
    public void onError(final String s) {
       listener.onError(s);
    }

    public interface ImageHelperListener {
        void onImagesChosen(List<ChosenImage> list);
        void onError(String s);
    }
}
