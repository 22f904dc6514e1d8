/*
 * Shows a single-choice dialog of special update types for a user and acts on the choice. Every
 * choice except the last opens ActUpdate, passing the choice's 1-based position as the update type
 * and the user id. The last choice asks for confirmation, then posts a REQUEST_UPDATE call for
 * that user through the app's shared Volley queue. When closeActivity is true, the calling
 * activity finishes once a choice is acted on. Server success shows a short toast naming the user,
 * and both error listeners show the same long generic error toast.
 */
package com.elvetec.happywe.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elvetec.happywe.MyApplication;
import com.elvetec.happywe.activities.ActUpdate;
import com.elvetec.happywe.backend.ApiCall;
import com.elvetec.happywe.backend.GsonAuthRequest;
import com.elvetec.happywe.backend.GsonErrorListener;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.elvetec.happywe.backend.models.ApiOkResponse;

import nl.talvarix.happywe.R;

public class SpecialMessagePopup {

    public static void showDialog(final Activity context, final String userName, final int userId, final boolean closeActivity) {
        // The order of this array sets the type numbers sent to ActUpdate, and its last entry must
        // be the request-update action.
        final String[] choices = context.getResources().getStringArray(R.array.special_update_types);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // -1 starts with no item checked, and a tap acts straight away, since the dialog has no OK
        // button.
        builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                // The last choice sends an update request instead of opening the editor
                if (which == choices.length - 1) {
                        // The choice dialog stays open behind this confirmation; answering No
                        // closes only the confirmation and leaves the list there for another pick.
                        new AlertDialog.Builder(context)
                                .setMessage(String.format(context.getString(R.string.timeline_confirm_title), userName))
                                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                                        sendUpdateRequest(context, userName, userId);
                                        if(closeActivity) context.finish();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.no), null)
                                .create().show();
                } else {
                        Intent i = new Intent(context, ActUpdate.class);
                        // Example: with four choices, tapping position 0 sends type 1 and position
                        // 2 sends type 3, while position 3 is the request action.
                        i.putExtra(ActUpdate.EXTRA_UPDATE_TYPE, which+1);
                        i.putExtra(ActUpdate.EXTRA_USER_ID, userId);
                        context.startActivity(i);
                        dialog.dismiss();
                        if(closeActivity) context.finish();
                }


            }
        });
        // Cancel only closes the dialog; closeActivity is not applied here.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private static void sendUpdateRequest(final Context context, final String userName, final int userId){

        // One error listener receives an ApiErrorResponse and the other a raw VolleyError; both
        // show the same long error toast.
        GsonAuthRequest request = new GsonAuthRequest<>(
                context,
                ApiCall.REQUEST_UPDATE,
                ApiOkResponse.class,
                new Response.Listener<ApiOkResponse>() {
                    @Override
                    public void onResponse(ApiOkResponse response) {
                        Toast.makeText(context, String.format(context.getString(R.string.timeline_happy_update_text), userName), Toast.LENGTH_SHORT).show();
                    }
                },
                new GsonErrorListener() {
                    @Override
                    public void onErrorResponse(ApiErrorResponse response) {
                        Toast.makeText(context, R.string.error_message, Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, R.string.error_message, Toast.LENGTH_LONG).show();
                    }
                }
        );

        // The user id, as a string, is the only parameter. The request goes out when the shared
        // queue sends it, and this method returns at once.
        request.addParam("user_id", String.valueOf(userId));
        MyApplication.requestQueue.add(request);

    }
}
