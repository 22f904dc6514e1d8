/*
 * Produces MaterialDialog builders from one light-themed base with an OK button, and returns them
 * unshown so callers can add options and call show themselves. Plain messages and item lists add
 * content or items on top of that base, and the titled list also attaches a selection callback.
 * The rationale builder ties both buttons and the dismiss listener to a Dexter permission token,
 * so a pending permission request is either continued or cancelled.
 */
package com.elvetec.happywe.helper;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.karumi.dexter.PermissionToken;

public class Dialogs {

    /**
     * Every public builder starts here, so a caller that sets positiveText later, as ImageHelper
     * does with an empty string, replaces this OK label.
     */
    private static MaterialDialog.Builder dialogBase(Context context){
        return new MaterialDialog.Builder(context)
                .positiveText("OK")
                .theme(Theme.LIGHT);
    }

    public static MaterialDialog.Builder createSimple(Context context, String content){
       return dialogBase(context)
                .content(content);
    }

    public static MaterialDialog.Builder createListWithTitle(final Context context,
                                               String[] items,
                                               String title,
                                               MaterialDialog.ListCallback callback){
        // The callback receives the tapped item's position and text; callers such as ImageHelper
        // switch on that position, so it must follow the order of the items array.
        return createList(context, items)
                .itemsCallback(callback)
                .title(title);
    }

    public static MaterialDialog.Builder createList(Context context, String... items){
        return dialogBase(context)
                .items(items);
    }

    /**
     * Both buttons dismiss the dialog first, then resolve the token, so the pending permission
     * request either continues or is cancelled. Dismissed any other way, the request is cancelled
     * (a token that a button already resolved ignores that).
     */
    public static MaterialDialog.Builder createRationale(Context context, String message, final PermissionToken permissionToken){
        // Callers may still override these labels afterwards; Permissions replaces the negative
        // text and the cancel action stays as it is.
        return createSimple(context, message)
                .positiveText("OK")
                .negativeText("Annuleer")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        permissionToken.continuePermissionRequest();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        permissionToken.cancelPermissionRequest();
                    }
                })
                .dismissListener(dialog -> permissionToken.cancelPermissionRequest());
    }
}
