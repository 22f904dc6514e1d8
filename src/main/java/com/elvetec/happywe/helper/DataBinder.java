/*
 * Static helpers that apply a background color, an image resource or a text color to a view they
 * are given; the text-color helper also writes a debug log line with the view and the color.
 */
package com.elvetec.happywe.helper;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DataBinder {

    private static final String TAG = "DataBinding";

    public static void setBackgroundColor(View view, int color){
        view.setBackgroundColor(color);
    }

    public static void setImageResource(ImageView view, int res){
        view.setImageResource(res);
    }

    public static void textColor(TextView view, int color){
        Log.d(TAG, "textColor() called with: view = [" + view + "], color = [" + color + "]");
        view.setTextColor(color);
    }
}
