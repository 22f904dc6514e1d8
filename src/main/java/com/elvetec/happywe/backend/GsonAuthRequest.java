/*
 * A Volley request that adds a SessionToken header, read fresh from AppPreferences on each
 * getHeaders call, on top of whatever headers GsonRequest supplies.
 */
package com.elvetec.happywe.backend;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.MyApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GsonAuthRequest<T> extends GsonRequest<T> {

    private Context mContext;

    public GsonAuthRequest(int method, String url, Class<T> clazz,
                           Response.Listener<T> listener,
                           GsonErrorListener errorListener,
                           Response.ErrorListener volleyErrorListener) {
        super(method, url, clazz, listener, errorListener, volleyErrorListener);
        // Uses the application-wide context, since this constructor takes none.
        mContext = MyApplication.getAppContext();
    }

    public GsonAuthRequest(Context ctx, ApiCall apiCall, Class<T> clazz,
                           Response.Listener<T> listener,
                           GsonErrorListener errorListener,
                           Response.ErrorListener volleyErrorListener) {
        super(apiCall, clazz, listener, errorListener, volleyErrorListener);
        // Keeps the application context rather than the caller's, so the request does not hold on
        // to the caller's context.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Volley's default getHeaders returns Collections.emptyMap(), which is immutable, so a
        // fresh HashMap is needed before put.
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }

        headers.put("SessionToken", new AppPreferences(mContext).sessionToken().get());

        return headers;
    }

}
