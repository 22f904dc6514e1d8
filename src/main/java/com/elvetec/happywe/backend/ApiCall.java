/*
 * Lists the endpoints used with Volley. Each constant pairs a path relative to the server root
 * with a Volley Request.Method code, and callers such as GsonAuthRequest read both through getUrl
 * and getMethod.
 */
package com.elvetec.happywe.backend;

import com.android.volley.Request;

public enum ApiCall {

    ADD_USER("user", Request.Method.POST),
    LOGIN("login", Request.Method.POST),
    LOGOUT("logout", Request.Method.POST),
    FACEBOOK_LOGIN("login/facebook", Request.Method.POST),
    REGISTER_DEVICE("register_device", Request.Method.POST),
    INVITE_USER("invite_user", Request.Method.POST),
    SAVE_FACEBOOK_INVITES("save_facebook_invites", Request.Method.POST),
    CHANGE_INVITE_STATUS("change_invite_status", Request.Method.POST),
    ACCEPT_INVITE_TOKEN("accept_invite_token", Request.Method.POST),
    UPDATE("update", Request.Method.POST),
    TOKEN_TEST("token_test", Request.Method.GET),
    CONNECTIONS("connections", Request.Method.GET),
    TIMELINE("timeline", Request.Method.GET),
    TIMELINE_ALL("timeline/all", Request.Method.GET),
    INVITE_LIST("invites", Request.Method.GET),
    REACT("react", Request.Method.POST),
    HISTORY("history", Request.Method.GET),
    REQUEST_UPDATE("request_update", Request.Method.POST),
    MOVE_CONNECTION("move_connection", Request.Method.POST),
    UPDATE_USER("user/update", Request.Method.POST),
    RESET_PASSWORD("user/reset_password", Request.Method.POST),
    FACEBOOK_FRIEND_CHECK("facebook_intersect", Request.Method.POST);

    private static final String LOCALDEV_URL_MARK = "https://localdev.example/";
    private static final String DEV_URL = "https://backend.example/";
    private static final String LOCALDEV_URL_ROY = "http://10.0.2.2:40630/";
    private static final String PRODUCTION_URL = "https://backend.example/";
    private static final String STAGING_URL = "https://backend.example/";

    /**
     * Path appended to the base URL, without a leading slash.
     */
    private String mPath;
    /**
     * One of Volley's Request.Method int codes, such as POST or GET.
     */
    private int mMethod;

    ApiCall(String path, int method) {
        mPath = path;
        mMethod = method;
    }

    /**
     * PRODUCTION_URL unless the system property happywe.backend names another server. Backend
     * uses the same value as the Retrofit endpoint.
     */
    public static String getBaseUrl() {
        return System.getProperty("happywe.backend", PRODUCTION_URL);
    }

    /**
     * This is plain concatenation: with the default base, which ends in a slash, LOGIN yields the
     * base followed by login. A base set through the property must also end in a slash, or the
     * path runs into it.
     */
    public String getUrl() {
        return getBaseUrl() + mPath;
    }

    public int getMethod() {
        return mMethod;
    }

}
