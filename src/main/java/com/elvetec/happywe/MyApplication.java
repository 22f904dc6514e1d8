/*
 * Sets up process-wide services when the app process starts: it reads the installed version name,
 * initializes Joda time-zone data, opens the database singleton, starts Fresco and creates one
 * Volley request queue that other classes share through a static field. A static reference to the
 * application lets any code get the application context through getAppContext, which fails until
 * onCreate has run. On API 35 and above, a lifecycle callback pads each started activity's content
 * view by the system bar, cutout and keyboard insets. deleteDb closes, deletes and then reopens
 * the database, in that order.
 */
package com.elvetec.happywe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elvetec.happywe.models.AppDatabase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.Tracker;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApplication extends Application {

    public static Tracker gaTracker;
    public static boolean appOpen = false;
    /**
     * Keeps this default only if the package lookup below fails.
     */
    public static String versionName = "7.0.0";
    public static RequestQueue requestQueue;
    
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getAppContext already works for code that runs during the
        // initialization steps below.
        instance = this;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JodaTimeAndroid.init(this);

        initDatabase();

        Fresco.initialize(this);
        // Creates the queue only once; onTerminate sets it back to null.
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(this);
        }
        // API 35 draws apps edge to edge, so content would otherwise sit under the status and
        // navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            registerActivityLifecycleCallbacks(new EdgeToEdgeInsets());
        }
    }

    public static Context getAppContext(){
        // Throws when called before onCreate has stored the instance.
        if(instance == null){
            throw new IllegalStateException("Application has not been created");
        }
        return instance.getApplicationContext();
    }

    private void initDatabase(){

        AppDatabase.getInstance(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        requestQueue = null;
    }

    /**
     * The database is closed before its file is deleted so no open handle remains, and
     * initDatabase then creates a fresh, empty one.
     */
    public void deleteDb(){
        AppDatabase.closeInstance();
        this.deleteDatabase("HappyWe.db");
        initDatabase();
    }

    /**
     * Runs on every activity start, so the listener is installed again each time an activity
     * becomes visible.
     */
    private static class EdgeToEdgeInsets implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            View content = activity.findViewById(android.R.id.content);
            // Activities whose content root cannot be found are left unpadded.
            if (content == null) return;

            ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                // Bottom padding takes the larger of the bar and keyboard insets, so content sits
                // above an open keyboard; for example, a bar inset of 48 and a keyboard inset of
                // 300 give 300.
                v.setPadding(
                        systemBars.left,
                        systemBars.top,
                        systemBars.right,
                        Math.max(systemBars.bottom, imeInsets.bottom)
                );
                // Returning CONSUMED stops child views from receiving the same insets, so they do
                // not pad a second time.
                return WindowInsetsCompat.CONSUMED;
            });

            // Asks for insets right away, so the padding applies now rather than at the next
            // insets change.
            ViewCompat.requestApplyInsets(content);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override public void onActivityResumed(Activity activity) {}

        @Override public void onActivityPaused(Activity activity) {}

        @Override public void onActivityStopped(Activity activity) {}

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override public void onActivityDestroyed(Activity activity) {}
    }

}
