/*
 * Checks the runtime permissions needed to pick images and reports the outcome through the
 * OnResult callback. The gallery check reports success at once without asking. The camera check
 * runs a Dexter single-permission request for CAMERA on the given activity. Its listener turns
 * granted into success and denied into failure; when a rationale is due, it shows the Dialogs
 * rationale with the camera error text and an ask-later label, and that dialog resolves the token.
 */
package com.elvetec.happywe.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import nl.talvarix.happywe.R;

public class Permissions {


    /**
     * If listener is null the call has no effect at all.
     */
    public static void checkGalleryPermissions(final Activity context, final int messageResId, final OnResult listener){
        // Gallery access needs no runtime permission here
        if(listener != null) listener.success();
    }

    public static void checkCameraPermissions(final Activity context, final OnResult listener){
        Dexter.withActivity(context)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(getPermissionListener(context, listener, R.string.permission_error_camera)).check();
    }


    /**
     * Every callback skips a null listener. The rationale branch shows its own dialog rather than
     * calling OnResult.showRationale.
     */
    private static PermissionListener getPermissionListener(final Context context, final OnResult listener, final int rationaleResId){
        return new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                if(listener != null) listener.success();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                if(listener != null) listener.failure();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                // negativeText overrides the label set in createRationale and keeps its cancel
                // action.
                Dialogs.createRationale(context, context.getString(rationaleResId), permissionToken)
                        .negativeText(R.string.ask_later)
                        .show();
            }
        };
    }


    public interface OnResult {
        void success();
        void failure();
        void showRationale(PermissionToken token);
    }
}
