/*
 * Builds and caches one Retrofit Api client for the app. Every request it sends passes through an
 * interceptor that adds session, platform, version and language headers. Every failure passes
 * through CustomErrorHandler, which turns server error bodies and lost connections into
 * ApiErrorException. The session token lives in a static field that the interceptor reads on each
 * request, so setToken changes later calls without rebuilding the client.
 */
package com.elvetec.happywe.backend;

import android.content.Context;
import android.text.TextUtils;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.MyApplication;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.elvetec.happywe.exception.ApiErrorException;
import com.google.gson.Gson;

import java.util.Locale;

import nl.talvarix.happywe.R;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class Backend {
    /**
     * Created on the first getInstance call and reused afterwards, so only the Context of that
     * first call is ever read.
     */
    static Api instance;
    static String token;
    static String networkErrorMessage = "";

    public static Api getInstance(Context ctx) {
        if (instance == null) {
            instance = createInstance(ctx);
        }
        return instance;
    }

    private static Api createInstance(Context ctx) {
        AppPreferences appPreferences = new AppPreferences(ctx);
        // The stored token is read only once, here; later logins or logouts must call setToken to
        // reach the interceptor.
        token = appPreferences.sessionToken().get();
        // Resolved once at creation, so the message stays in the language that was active at that
        // moment.
        networkErrorMessage = ctx.getString(R.string.network_error_message);
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // With a null or empty token the SessionToken header is left out, while the other
                // three headers are always sent.
                if (!TextUtils.isEmpty(token)) {
                    request.addHeader("SessionToken", token);
                }
                request.addHeader("Platform", "Android");
                request.addHeader("AppVersion", MyApplication.versionName);
                request.addHeader("Language", Locale.getDefault().getLanguage());
            }
        };
        Gson gson = new Gson();
        // Uses the same base URL as ApiCall, so both HTTP stacks reach one server.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ApiCall.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(new CustomErrorHandler())
                .build();
        return restAdapter.create(Api.class);
    }

    public static void setToken(String token) {
        Backend.token = token;
    }

    public static class CustomErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            // A server error body with at least one error wins over everything else. A response
            // with no errors array, or a body that is no JSON at all, falls through.
            if (cause.getResponse() != null) {
                ApiErrorResponse errorResponse = null;
                try {
                    errorResponse = (ApiErrorResponse)cause.getBodyAs(ApiErrorResponse.class);
                } catch (RuntimeException notAnErrorBody) {
                    // e.g. a proxy's HTML error page
                }
                if (errorResponse != null &&
                        errorResponse.errors != null &&
                        errorResponse.errors.length > 0) {
                    return new ApiErrorException(errorResponse);
                }
            }
            if (cause.isNetworkError()) {
                // no internet connection
                return new ApiErrorException(networkErrorMessage);
            }
            return cause;
        }
    }
}
