/*
 * Gathers app-wide Android helpers around the application context: it stores a login response and
 * its groups, keeps each group's last mood and timestamp in a "PREFS" SharedPreferences file,
 * turns API errors into toasts, and loads or saves picked images. Image handling is chained:
 * saveUriToDisk calls getBitmapFromUri, which decodes the image's bounds, decodes a downsampled
 * bitmap, then asks rotationForUri for the EXIF rotation, so each Uri is opened three times. Every
 * instance holds its own AppPreferences. The static processLogin writes into whatever
 * AppPreferences the caller passes.
 */
package com.elvetec.happywe.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.MyApplication;
import com.elvetec.happywe.MyConstants;
import com.elvetec.happywe.backend.models.ApiErrorMessage;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.events.EventLogin;
import com.elvetec.happywe.exception.ApiErrorException;
import com.elvetec.happywe.models.Group;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.talvarix.happywe.R;

import retrofit.RetrofitError;

public class Utils {
    private final Context mContext;
    private final AppPreferences mPrefs;

    /**
     * Falls back to the global context kept by MyApplication, for callers that have no Context at
     * hand.
     */
    public Utils() {
        this(MyApplication.getAppContext());
    }

    public Utils(Context context) {
        // Keeps the application-wide context rather than the Activity or service passed in, so
        // toasts, preferences and the content resolver use a context that lives as long as the
        // process.
        mContext = context.getApplicationContext();
        mPrefs = new AppPreferences(mContext);
    }

    /**
     * Copies every user field and the session token into preferences. The avatar URL is written
     * only when the user has one, so any earlier stored value stays otherwise. It then saves each
     * group and posts EventLogin last, so subscribers that read preferences or groups see the new
     * session.
     */
    public static void processLogin(AppPreferences pref, ApiLoginResponse response) {
        // Save credentials / token to disk
        pref.userId().put(response.user.id);
        pref.email().put(response.user.email);
        pref.name().put(response.user.firstName);
        pref.lastname().put(response.user.lastName);
        pref.sessionToken().put(response.token);
        pref.phone().put(response.user.phone);
        pref.zipcode().put(response.user.zipcode);
        pref.birthdate().put(response.user.birthdate);
        pref.sex().put(response.user.sex);
        pref.isOgtCafeEnabled().put(response.user.isOGTCafeEnabled());
        if (response.user.hasAvatar()) {
            pref.avatarFullUrl().put(response.user.getAvatar().getFullUrl());
        }
        // response.groups must be non-null here; each entry is converted to a Group and saved on
        // its own.
        for (final ApiGroup group : response.groups) {
            new Group(group).save();
        }
        EventBus.getDefault().post(new EventLogin());
    }

    public static long getUTCTimeInSeconds(Calendar calendar) {
        // Epoch millis are UTC in every time zone already.
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Keys are built from the group id, e.g. group 7 writes "7_timestamp" and "7_mood"; commit
     * writes synchronously before returning.
     */
    public void saveGroupUpdate(int groupId, long timestamp, int mood) {
        SharedPreferences settings = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(String.format("%s_timestamp", groupId), timestamp);
        editor.putInt(String.format("%s_mood", groupId), mood);
        editor.commit();
    }

    public void saveGroupUpdate(int groupId, int mood) {
        SharedPreferences settings = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the current time in seconds, the same unit that getUTCTimeInSeconds produces.
        editor.putLong(String.format("%s_timestamp", groupId), System.currentTimeMillis() / 1000);
        editor.putInt(String.format("%s_mood", groupId), mood);
        editor.commit();
    }

    public int getLastGroupUpdateMood(int groupId) {
        SharedPreferences settings = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Returns 4 when no mood was ever saved for this group.
        return settings.getInt(String.format("%s_mood", groupId), 4);
    }

    public long getLastGroupUpdateTimeStamp(int groupId) {
        SharedPreferences settings = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Returns 0 when the group has no saved update.
        return settings.getLong(String.format("%s_timestamp", groupId), 0);
    }

    public void clearSharedPreferences() {
        SharedPreferences settings = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in the "PREFS" file, so every group's mood and timestamp fall back to
        // the defaults 4 and 0.
        editor.clear();
        editor.commit();
    }

    /**
     * Shows error message
     */
    public void showErrorMessage(RetrofitError retrofitError) {
        // With an HTTP response, the body is parsed as ApiErrorResponse and a toast appears only
        // if it carries at least one error. Without a response, the cause's message is shown
        // instead. If neither applies, nothing is shown.
        if (retrofitError.getResponse() != null) {
            ApiErrorResponse error = (ApiErrorResponse) retrofitError.getBodyAs(ApiErrorResponse.class);
            if (error != null && error.errors != null && error.errors.length > 0) {
                ApiErrorException errorException = new ApiErrorException(error);
                showToast(errorException.getMessage());
            }
        } else if (retrofitError.getCause() != null && retrofitError.getCause().getMessage() != null) {
            showToast(retrofitError.getCause().getMessage());
        }
    }

    public void showToast(String content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    public String getGroupName(String groupName) {
        // Known raw group names map to string resources and so appear translated; any other name
        // is returned unchanged.
        if (MyConstants.groupTranslation.containsKey(groupName)) {
            return mContext.getResources().getString(MyConstants.groupTranslation.get(groupName));
        }
        return groupName;
    }

    /**
     * Here the int is a string resource id, not text.
     */
    public void showToast(int content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String content, int duration) {
        Toast.makeText(mContext, content, duration).show();
    }

    /**
     * Shows error message from an API-response
     */
    public void showErrorResponse(ApiErrorResponse error) {
        // Shows one toast per non-empty message. If every message is empty, nothing is shown. The
        // generic error appears only when the response or its error array is null or empty.
        if (error != null && error.errors != null && error.errors.length > 0) {
            for (final ApiErrorMessage message : error.errors) {
                if (!TextUtils.isEmpty(message.message))
                    showToast(message.message);
            }
        } else {
            showToast(R.string.error_message);
        }
    }

    public boolean isLoggedIn() {
        // Logged-in means a non-empty stored session token; a missing token reads as "" and counts
        // as logged out.
        return !TextUtils.isEmpty(mPrefs.sessionToken().getOr(""));
    }

    /**
     * Gets the directory for temporary files
     */
    private String getTempDirectoryPath() {
        // Android 11+: use the app-specific external pictures dir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Uses the first entry returned for the pictures directory.
            File[] mediaDirs = mContext.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            return mediaDirs[0].getAbsolutePath(); // Usually the first one is the primary storage
        } else {
            // Fallback for lower versions
            File cache;
            // Before R, uses the app's folder on external storage when it is mounted, otherwise
            // internal cache, creating the folder if absent.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/"
                        + mContext.getPackageName()
                        + "/cache/"
                );
            } else {
                cache = mContext.getCacheDir();
            }
            if (!cache.exists()) {
                cache.mkdirs();
            }
            return cache.getAbsolutePath();
        }
    }

    /**
     * Returns a file to save a photo
     */
    public File getOutputImageFileUri() {
        // Names follow the pattern yyyyMMdd_HHmmss in local time, so two calls within the same
        // second return the same path. Only a path is returned; no file is created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File directory = new File(getTempDirectoryPath());
        return new File(directory.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    public boolean isIntentAvailable(String action) {
        final PackageManager packageManager = mContext.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, which are the
        // ones startActivity could launch.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Gets the current app version code
     */
    public int getAppVersion() {
        try {
            // Looks up this app's own package, so the NameNotFoundException branch is rethrown
            // unchecked rather than handled.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public boolean isPlayServicesAvailable() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext.getApplicationContext());
        // Any result other than SUCCESS, such as missing or outdated services, yields false.
        return errorCode == ConnectionResult.SUCCESS;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token to pick which window's soft keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Get a downsampled bitmap of an Uri containing an image. You *always* need to call recycle on
     * the result when you're done with it.
     *
     * @param imageURI URI to the image
     * @param maxDim   Maximum size of the requested bitmap, along any axis.
     * @return The bitmap, or null
     */
    public Bitmap getBitmapFromUri(Uri imageURI, int maxDim) {
        // A null Uri or a non-positive maxDim gives null without touching the content resolver.
        if (imageURI == null || maxDim <= 0)
            return null;

        // Decode the dimensions of the image
        BitmapFactory.Options optionsJustDecodeBounds = new BitmapFactory.Options();
        // This first pass reads only the width and height and allocates no pixels.
        optionsJustDecodeBounds.inJustDecodeBounds = true;
        try {
            // The stream is opened again for each pass, because the bounds pass consumes it.
            try (InputStream stream = mContext.getContentResolver().openInputStream(imageURI)) {
                if (stream == null)
                    return null;
                BitmapFactory.decodeStream(stream, null, optionsJustDecodeBounds);
            }
        } catch (IOException | SecurityException ignored) {
            return null;
        }
        // Non-positive bounds mean the data could not be decoded as an image.
        if (optionsJustDecodeBounds.outWidth <= 0 || optionsJustDecodeBounds.outHeight <= 0)
            return null;

        // Find the smallest power of two that makes both edges fit within maxDim.
        int inSampleSize = 1;
        // Integer division on both edges, e.g. 4000x3000 with maxDim 1200: 4000/2=2000 and
        // 4000/4=1000 with 750, so inSampleSize ends at 4 and gives about 1000x750.
        while (optionsJustDecodeBounds.outWidth / inSampleSize > maxDim ||
                optionsJustDecodeBounds.outHeight / inSampleSize > maxDim) {
            inSampleSize *= 2;
        }

        // Decode the actual bitmap
        BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
        optionsDecode.inSampleSize = inSampleSize;
        // RGB_565 uses 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
        optionsDecode.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap;
        try {
            try (InputStream stream = mContext.getContentResolver().openInputStream(imageURI)) {
                if (stream == null)
                    return null;
                bitmap = BitmapFactory.decodeStream(stream, null, optionsDecode);
            }
        } catch (IOException | SecurityException ignored) {
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        // Apply a rotation if required
        float rotation = rotationForUri(imageURI);
        if (rotation == 0.0f) {
            return bitmap;
        }

        // Apply the rotation
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        try {
            // With filtering on, createBitmap may return the same object, so the source is
            // recycled only when a new bitmap was made; otherwise the result itself would be
            // freed.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true
            );
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            return rotatedBitmap;
        } catch (RuntimeException ignored) {
            // On a runtime failure the decoded bitmap is freed so nothing leaks, and null is
            // returned.
            bitmap.recycle();
            return null;
        }
    }

    /**
     * Divides the shorter side by its requested size and rounds, e.g. 4000x3000 with 1000x1000
     * gives round(3000/1000)=3. It returns 1 when both sides already fit.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public float dpToPixels(int dpIn) {
        Resources r = mContext.getResources();
        // Scales by the screen density, e.g. 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpIn, r.getDisplayMetrics());
    }

    /**
     * Saves a downsampled copy of the image at the given Uri as a JPEG in the cache dir.
     * It *always* recycles the bitmap when it's done.
     *
     * @param pickedImage: Uri of the image
     * @return The absolute path of the saved file, or null
     */
    public String saveUriToDisk(Uri pickedImage) {
        if (pickedImage == null) {
            return null;
        }
        // Limits both edges to 1200 px before compressing.
        Bitmap bitmap = getBitmapFromUri(pickedImage, 1200);
        if (bitmap == null) {
            return null;
        }

        File outputFile;
        try {
            // createTempFile makes a unique, empty file in internal cache, so concurrent calls
            // never share a name.
            outputFile = File.createTempFile("happywe-upload-", ".jpg",
                    mContext.getCacheDir());
        } catch (IOException | SecurityException ignored) {
            bitmap.recycle();
            return null;
        }

        try (FileOutputStream stream = new FileOutputStream(outputFile)) {
            // JPEG quality is 80. If compression fails, the partial file is deleted before
            // returning null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
                outputFile.delete();
                return null;
            }
            stream.flush();
            // An empty output counts as failure and returns null.
            return outputFile.length() > 0 ? outputFile.getAbsolutePath() : null;
        } catch (IOException | SecurityException ignored) {
            outputFile.delete();
            return null;
        } finally {
            // Runs on every path after decoding, so the caller never receives or has to recycle
            // the bitmap.
            bitmap.recycle();
        }
    }

    /**
     * Reads an ExifInterface and returns the corresponding rotation for an photo taken by a camera.
     *
     * @return Required rotation in degrees
     */
    public float rotationForUri(Uri uri) {
        if (uri != null) {
            // Any IO or permission failure, or a null stream, falls through to 0 degrees.
            try (InputStream stream = mContext.getContentResolver().openInputStream(uri)) {
                if (stream != null) {
                    ExifInterface exif = new ExifInterface(stream);
                    // A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0.
                    return exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL));
                }
            } catch (IOException | SecurityException ignored) {
            }
        }
        return 0.0f;
    }

    /**
     * @return - Returns a degree in cw direction.
     */
    private float exifOrientationToDegrees(int orientation) {
        // Only the three pure rotations map to angles; mirrored or transposed orientations fall
        // through to 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90.0f;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180.0f;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270.0f;
        }
        return 0.0f;
    }

    public void trackView(String screen) {
        // Does nothing when no tracker is set. Otherwise the screen name is set on the shared
        // tracker before the view hit is sent, so the hit carries it.
        if (MyApplication.gaTracker != null) {
            MyApplication.gaTracker.setScreenName(screen);
            MyApplication.gaTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void trackEvent(String action, String label) {
        if (MyApplication.gaTracker != null) {
            // Every event is sent under the fixed category "UI", with the caller's action and
            // label.
            MyApplication.gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }
}
