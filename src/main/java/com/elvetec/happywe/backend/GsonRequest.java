/*
 * A Volley request typed by the response class. Values collected by addParam are sent as form
 * fields through getParams. parseNetworkResponse turns the UTF-8 body into a T on a Volley worker
 * thread, and deliverResponse hands it to the success listener. Failures reach deliverError, which
 * tries to read the body as an ApiErrorResponse and then chooses one of the two error listeners.
 * All requests share one Gson instance.
 */
package com.elvetec.happywe.backend;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that sends its params as form fields and parses the body with Gson. An error
 * body in the ApiErrorResponse shape goes to the GsonErrorListener, anything else to the Volley
 * error listener.
 */
public class GsonRequest<T> extends Request<T> {

    private static final Gson gson = new Gson();

    private final Class<T> mClazz;
    private final Response.Listener<T> mListener;
    private final GsonErrorListener mErrorListener;
    private final Response.ErrorListener mVolleyErrorListener;
    private final Map<String, String> mParams = new HashMap<String, String>();

    public GsonRequest(int method, String url, Class<T> clazz,
                       Response.Listener<T> listener,
                       GsonErrorListener errorListener,
                       Response.ErrorListener volleyErrorListener) {
        // Volley's own error listener is left null because deliverError is overridden below and
        // routes errors itself.
        super(method, url, null);
        mClazz = clazz;
        mListener = listener;
        mErrorListener = errorListener;
        mVolleyErrorListener = volleyErrorListener;
    }

    public GsonRequest(ApiCall apiCall, Class<T> clazz,
                       Response.Listener<T> listener,
                       GsonErrorListener errorListener,
                       Response.ErrorListener volleyErrorListener) {
        this(apiCall.getMethod(), apiCall.getUrl(), clazz, listener, errorListener, volleyErrorListener);
    }

    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    public void addParam(String key, int value) {
        // An int is sent as a decimal string, so 7 becomes "7". Calling addParam again with the
        // same key replaces the earlier value.
        mParams.put(key, Integer.toString(value));
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the headers name. An empty
            // body makes Gson return null, and that null is delivered as a success.
            String json = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(gson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            // Only malformed JSON is turned into a ParseError, which Volley then passes to
            // deliverError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        ApiErrorResponse errorResponse = null;
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                errorResponse = gson.fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), ApiErrorResponse.class);
            } catch (JsonSyntaxException e) {
                errorResponse = null;
            }
        }
        if (errorResponse != null && errorResponse.errors != null && mErrorListener != null) {
            // A code of 0 (for example, one absent from the JSON) is replaced by the HTTP status,
            // so a 422 response with no code in its body is reported with code 422.
            if (errorResponse.code == 0) {
                errorResponse.code = error.networkResponse.statusCode;
            }
            mErrorListener.onErrorResponse(errorResponse);
        } else if (mVolleyErrorListener != null) {
            mVolleyErrorListener.onErrorResponse(error);
        }
    }
}
