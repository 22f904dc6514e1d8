/*
 * Checks the avatar flow end to end. ActAvatarUpload's button opens a source dialog whose second
 * item starts an ACTION_GET_CONTENT pick, and the returned file is scaled, uploaded and recorded
 * as a URL that the server's user record and a new screen both use.
 */
package com.elvetec.happywe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActAvatarUpload;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pickedImageIsScaledUploadedAndShownFromItsUrl() throws Exception {
        ApiLoginResponse login = TestSupport.loggedIn(context, "Avatar");
        File picked = new File(context.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 2500 by 1000 PNG is written to app storage as the picked image; its size is what
            // makes the scaling visible.
            Bitmap.createBitmap(2500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ActAvatarUpload activity = Robolectric.buildActivity(ActAvatarUpload.class).setup().get();
        activity.findViewById(R.id.button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answering the pick with RESULT_OK and the file's Uri plays the gallery's part.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String updated = activity.getString(R.string.profile_picture_updated);
        // The upload finishes in the background, and the success toast is the signal that it is
        // done.
        TestSupport.waitFor("upload", () -> updated.equals(ShadowToast.getTextOfLatestToast()));
        String url = new AppPreferences(context).avatarFullUrl().get();
        assertTrue(TestSupport.http("GET", "user", login.token).contains(url));
        BitmapFactory.Options served = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header, so width and MIME type are known without
        // decoding the pixels.
        served.inJustDecodeBounds = true;
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.decodeStream(in, null, served);
        }
        // 625 is a quarter of the 2500 picked width, and the served file is JPEG although a PNG
        // was picked.
        assertEquals(625, served.outWidth);
        assertEquals("image/jpeg", served.outMimeType);

        ActAvatarUpload again = Robolectric.buildActivity(ActAvatarUpload.class).setup().get();
        // A fresh screen already has a controller on its avatar view, so it loads the stored URL
        // on creation.
        assertTrue(((SimpleDraweeView) again.findViewById(R.id.avatar)).hasController());
    }
}
