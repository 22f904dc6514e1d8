package com.elvetec.happywe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.elvetec.happywe.backend.Backend;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.utils.Utils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import retrofit.RestAdapter;
import stubserver.BackendServer;

/** Shared by the tests: one backend stand-in per JVM, which the app is pointed at, and waiting. */
public final class TestSupport {
    private static BackendServer server;
    private static final AtomicInteger users = new AtomicInteger();

    private TestSupport() {}

    /** Starts the stand-in once and points the app at it; call before the app makes a request. */
    public static synchronized String backend() {
        if (server == null) {
            server = BackendServer.start();
        }
        System.setProperty("happywe.backend", server.url());
        forgetFileProviderRoots();
        return server.url();
    }

    /**
     * FileProvider keeps the roots it resolved in a static map; on a device the app's data dir never
     * changes, but each test here has its own.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the step while the stand-in holds its answers back (it answers under its own lock). */
    public static void whileServerWaits(Runnable step) {
        synchronized (server) {
            step.run();
        }
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits until every call made through the app's Backend (Retrofit 1, e.g. the push service's
     * connection refreshes) has answered and its callback has run on the main looper, so that no
     * answer lands in a later test, whose looper and database it would share.
     */
    public static void settle() throws ReflectiveOperationException {
        Field api = Backend.class.getDeclaredField("instance");
        api.setAccessible(true);
        if (api.get(null) == null) return;
        InvocationHandler handler = Proxy.getInvocationHandler(api.get(null));
        Field adapter = handler.getClass().getDeclaredField("this$0");
        Field executor = RestAdapter.class.getDeclaredField("httpExecutor");
        adapter.setAccessible(true);
        executor.setAccessible(true);
        ThreadPoolExecutor calls = (ThreadPoolExecutor) executor.get(adapter.get(handler));
        waitFor("the app's calls answered", () -> calls.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** An HTTP call to the stand-in, as a second user or to set up state; form is key, value, ... */
    public static String http(String method, String path, String token, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("SessionToken", token);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        return bytes.toString("UTF-8");
    }

    /** Registers a new user on the stand-in and logs them in there (not in the app). */
    public static ApiLoginResponse newUser(String firstName) throws Exception {
        String email = firstName.toLowerCase() + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        http("POST", "user", null, "user[first_name]", firstName, "user[last_name]", "Test",
                "user[email]", email, "user[password]", "secret1");
        return new Gson().fromJson(http("POST", "login", null, "email", email, "password", "secret1"), ApiLoginResponse.class);
    }

    /** A new user, logged in to the app the way a login stores it. */
    public static ApiLoginResponse loggedIn(Context context, String firstName) throws Exception {
        ApiLoginResponse login = newUser(firstName);
        Utils.processLogin(new AppPreferences(context), login);
        Backend.setToken(login.token);
        return login;
    }
}
