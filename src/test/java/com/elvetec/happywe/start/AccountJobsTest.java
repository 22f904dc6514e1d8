/*
 * Runs the account flows from the launcher. ActLoginRegister sends a logged-in user through the
 * splash screen to main and a new one to onboarding. Its pager pages register and log in against
 * the server, after which the session and groups must be stored locally. Further tests cover
 * forgotten passwords, logout from the More tab with a second user afterwards, and the stopping of
 * Volley's dispatcher threads when the login screen is destroyed. Shared helpers find pager pages,
 * fill forms and wait for a started activity, since server answers arrive off the main thread.
 */
package com.elvetec.happywe.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActLoginRegister;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.activities.ActOnboarding;
import com.elvetec.happywe.activities.ActSplash;
import com.elvetec.happywe.adapters.ViewPagerAdapter;
import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.fragments.FragLogin;
import com.elvetec.happywe.fragments.FragMore;
import com.elvetec.happywe.fragments.FragRegister;
import com.elvetec.happywe.models.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import nl.talvarix.happywe.R;

/** The account jobs, started from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Set once per test instance, and JUnit creates a fresh instance for each test method.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void loggedInUserGoesThroughSplashToMain() throws Exception {
        TestSupport.loggedIn(context, "Sam");
        ActLoginRegister start = Robolectric.buildActivity(ActLoginRegister.class).setup().get();
        // With a session already stored, the launcher finishes itself and hands over to the splash
        // screen.
        assertTrue(start.isFinishing());
        Intent splashIntent = shadowOf(start).getNextStartedActivity();
        assertStarted(ActSplash.class, splashIntent);

        ActSplash splash = Robolectric.buildActivity(ActSplash.class, splashIntent).setup().get();
        // The splash starts nothing on creation; it waits for its timer, which one second of main
        // looper time lets fire.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onboarding not yet seen: it opens above main (the latest start is handed back first)
        assertStarted(ActOnboarding.class, shadowOf(splash).getNextStartedActivity());
        assertStarted(ActMain.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // a tap opens main at once, and the timer after it opens nothing more
        new AppPreferences(context).seenOnBoarding().put(true);
        ActSplash tapped = Robolectric.buildActivity(ActSplash.class, splashIntent).setup().get();
        // Onboarding is now marked seen, so a tap opens only main.
        tapped.findViewById(R.id.splash_wrapper).performClick();
        assertStarted(ActMain.class, shadowOf(tapped).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds pass the timer's time, and no second start follows the tap.
        assertNull(shadowOf(tapped).getNextStartedActivity());
    }

    @Test
    public void onboardingPagesAndSkipOrDoneMarkItSeen() {
        // No session is stored, so the launcher starts onboarding.
        ActLoginRegister start = Robolectric.buildActivity(ActLoginRegister.class).setup().get();
        Intent onboarding = shadowOf(start).getNextStartedActivity();
        assertStarted(ActOnboarding.class, onboarding);

        ActOnboarding done = Robolectric.buildActivity(ActOnboarding.class, onboarding).setup().get();
        ViewPager pager = done.findViewById(R.id.view_pager);
        ViewPagerAdapter pages = (ViewPagerAdapter) pager.getAdapter();
        assertEquals(4, pages.getCount());
        assertEquals("Share how you feel", text(pages.getItem(0).requireView(), R.id.header));
        TextView next = done.findViewById(R.id.button_next);
        // Three next clicks move from page 0 to page 3, the last of 4; idling runs the page
        // changes they post.
        for (int i = 0; i < 3; i++) next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Done", next.getText().toString());
        assertEquals("Ready to start?", text(pages.getItem(3).requireView(), R.id.header));
        assertEquals("Get started", text(pages.getItem(3).requireView(), R.id.button_1));
        // Reaching the last page does not yet mark onboarding seen; only the Done click does.
        assertFalse(seenOnBoarding());
        next.performClick();
        assertTrue(done.isFinishing());
        assertTrue(seenOnBoarding());

        // Resetting the flag lets the skip button be checked on its own.
        new AppPreferences(context).seenOnBoarding().put(false);
        ActOnboarding skipped = Robolectric.buildActivity(ActOnboarding.class, onboarding).setup().get();
        skipped.findViewById(R.id.button_skip).performClick();
        assertTrue(skipped.isFinishing());
        assertTrue(seenOnBoarding());
    }

    @Test
    public void registerCreatesTheAccountAndOpensMain() throws Exception {
        ActLoginRegister start = launcher();
        start.findViewById(R.id.buttonRegistreren).performClick();
        // The register page already sits in the activity's fragment manager, so page finds it by
        // type.
        View form = page(start, FragRegister.class);
        // A nanoTime suffix keeps the address unused on the server across runs.
        String email = "reg" + System.nanoTime() + "@example.com";
        fillRegister(form, email, email, "secret1", "secret1");
        form.findViewById(R.id.bSubmit).performClick();

        waitForStarted(start, ActMain.class);
        AppPreferences prefs = new AppPreferences(context);
        // The stored name is the first name that fillRegister typed.
        assertEquals("Rita", prefs.name().get());
        assertEquals(email, prefs.email().get());
        String me = TestSupport.http("GET", "user", prefs.sessionToken().get());
        assertTrue(me, me.contains(email));
        // Every group the server lists for the new account must be stored locally; containsAll
        // allows extra local ones.
        assertTrue(savedGroupIds().containsAll(groupIds(TestSupport.http("GET", "groups", prefs.sessionToken().get()))));
    }

    @Test
    public void registerChecksShowTheirMessageAndSendNothing() throws Exception {
        ActLoginRegister start = launcher();
        View form = page(start, FragRegister.class);
        String email = "check" + System.nanoTime() + "@example.com";
        // Each case gives the four fields and the message its client-side check must show; no case
        // passes all checks, so none should reach the server.
        String[][] cases = {
                {"not-an-email", "not-an-email", "secret1", "secret1", "Please enter a valid email address"},
                {email, "other" + email, "secret1", "secret1", "The email addresses do not match"},
                {email, email, "abc12", "abc12", "The password must be at least 6 characters"},
                {email, email, "secret1", "secret2", "The passwords do not match"},
        };
        for (String[] c : cases) {
            fillRegister(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.bSubmit).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[4], shadowOf(dialog).getMessage().toString());
            // The latest dialog of any kind is still the message alert, which shows that no
            // progress dialog opened.
            assertSame("no progress dialog", dialog, ShadowDialog.getLatestDialog());
            // Submit stays enabled so the user can correct the form.
            assertTrue(form.findViewById(R.id.bSubmit).isEnabled());
            dialog.dismiss();
        }
        // The server has no account for the address used in the valid-looking cases, which proves
        // none of them was sent.
        assertTrue(TestSupport.http("POST", "user/reset_password", null, "email", email).contains("no account"));

        // an address already taken: the server's message shows
        ApiLoginResponse taken = TestSupport.newUser("Tom");
        fillRegister(form, taken.user.email, taken.user.email, "secret1", "secret1");
        form.findViewById(R.id.bSubmit).performClick();
        // The submit button is enabled again once the server answers, which marks the request as
        // finished.
        TestSupport.waitFor("server error", () -> form.findViewById(R.id.bSubmit).isEnabled());
        assertEquals("This email address is already in use", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void loginChecksEmailShowsServerErrorThenSavesSessionAndGroups() throws Exception {
        ApiLoginResponse user = TestSupport.newUser("Lou");
        ActLoginRegister start = launcher();
        start.findViewById(R.id.buttonInloggen).performClick();

        logIn(start, "lou-at-example.com", "secret1");
        // An address without an @ is refused locally with an alert.
        assertEquals(context.getString(R.string.error_invalid_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        logIn(start, user.user.email, "wrong-password");
        TestSupport.waitFor("server error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong email address or password", ShadowToast.getTextOfLatestToast());
        // A wrong password shows the server's message and starts no activity.
        assertNull(shadowOf(start).getNextStartedActivity());

        logIn(start, user.user.email, "secret1");
        waitForStarted(start, ActMain.class);
        assertTrue(start.isFinishing());
        AppPreferences prefs = new AppPreferences(context);
        // The stored user id and the session token, which token_test accepts, come from the login
        // reply.
        assertEquals(user.user.id, (int) prefs.userId().get());
        assertTrue(TestSupport.http("GET", "token_test", prefs.sessionToken().get()).contains("\"ok\":1"));
        assertTrue(savedGroupIds().containsAll(groupIds(user.groups)));
    }

    @Test
    public void forgotPasswordAsksThenConfirmsOrShowsServerError() throws Exception {
        ApiLoginResponse user = TestSupport.newUser("Fay");
        ActLoginRegister start = launcher();
        View form = page(start, FragLogin.class);

        set(form, R.id.eEmail, "nobody" + System.nanoTime() + "@example.com");
        // For an unknown address the confirmation is accepted at once, and the server's error
        // arrives as a toast.
        form.findViewById(R.id.bForgotPassword).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("server error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is no account with this email address", ShadowToast.getTextOfLatestToast());

        set(form, R.id.eEmail, user.user.email);
        form.findViewById(R.id.bForgotPassword).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send a new password to this email address?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer replaces the confirmation with a new alert, so the wait is for the latest
        // alert to change.
        TestSupport.waitFor("reset answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(context.getString(R.string.login_new_password_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** FragMore is hosted in a plain FragmentActivity here, as ActMain hosts it as its More tab. */
    @Test
    public void logoutFromMoreClearsEverythingAndTheNextUserSeesOnlyTheirOwn() throws Exception {
        ApiLoginResponse first = TestSupport.loggedIn(context, "Olga");
        assertTrue(savedGroupIds().containsAll(groupIds(first.groups)));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragMore more = new FragMore();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();

        ListView list = more.requireView().findViewById(android.R.id.list);
        // Log out is the last entry of the More list.
        int logout = list.getAdapter().getCount() - 1;
        assertEquals("Log out", list.getAdapter().getItem(logout));
        list.performItemClick(null, logout, logout);
        // Confirming the logout dialog starts the launcher from the host.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(host, ActLoginRegister.class);

        assertTrue(host.isFinishing());
        assertEquals("You are logged out", ShadowToast.getTextOfLatestToast());
        assertNull(new AppPreferences(context).sessionToken().get());
        // Logout removes the session token and every stored group, and the server now refuses the
        // old token with 401.
        assertTrue(savedGroupIds().isEmpty());
        assertTrue(TestSupport.http("GET", "token_test", first.token).contains("\"code\":401"));

        ApiLoginResponse second = TestSupport.newUser("Pim");
        // The launcher is built from the intent the logout started, as on a device, and it opens
        // onboarding again.
        ActLoginRegister start = Robolectric.buildActivity(ActLoginRegister.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertStarted(ActOnboarding.class, shadowOf(start).getNextStartedActivity());
        logIn(start, second.user.email, "secret1");
        waitForStarted(start, ActMain.class);
        // Equality rather than containment: none of the first user's groups may remain.
        assertEquals(groupIds(second.groups), savedGroupIds());
    }

    @Test
    public void closedLoginAndRegisterPagesStopTheirRequestThreads() {
        // Dispatcher threads are counted across the whole JVM, so the baseline taken first absorbs
        // threads left by other tests.
        int before = volleyThreads();
        ActivityController<ActLoginRegister> start = Robolectric.buildActivity(ActLoginRegister.class).setup();
        page(start.get(), FragLogin.class);
        page(start.get(), FragRegister.class);
        // Showing both pages starts request queues, each with its own dispatcher threads.
        assertTrue(volleyThreads() > before);
        start.pause().stop().destroy();
        // The threads end asynchronously after destroy, so the count is polled until it is back at
        // the baseline.
        TestSupport.waitFor("request threads stopped", () -> volleyThreads() == before);
    }

    /**
     * Volley's NetworkDispatcher and CacheDispatcher are Thread subclasses, so live instances of
     * either can be counted among all threads.
     */
    private static int volleyThreads() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ((t instanceof NetworkDispatcher || t instanceof CacheDispatcher) && t.isAlive()) count++;
        }
        return count;
    }

    /**
     * With no session stored, every launcher built here opens onboarding first; taking that intent
     * leaves later started activities for the test to read.
     */
    private ActLoginRegister launcher() {
        ActLoginRegister start = Robolectric.buildActivity(ActLoginRegister.class).setup().get();
        assertStarted(ActOnboarding.class, shadowOf(start).getNextStartedActivity());
        return start;
    }

    /**
     * Returns the view of the first fragment of the given type; both pager pages exist without
     * switching to them, so either can be found directly.
     */
    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.requireView();
        }
        throw new AssertionError(type.getSimpleName() + " not in the pager");
    }

    /**
     * Fills the login page and submits; any alert, toast or started activity is left for the
     * caller to check.
     */
    private static void logIn(ActLoginRegister start, String email, String password) {
        View form = page(start, FragLogin.class);
        set(form, R.id.eEmail, email);
        set(form, R.id.ePassword, password);
        form.findViewById(R.id.button_submit).performClick();
    }

    private static void fillRegister(View form, String email, String email2, String password, String password2) {
        set(form, R.id.eFirstName, "Rita");
        set(form, R.id.eLastName, "Test");
        set(form, R.id.eEmail, email);
        set(form, R.id.eEmail2, email2);
        set(form, R.id.ePassword, password);
        set(form, R.id.ePassword2, password2);
    }

    private static void set(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Peeking polls without consuming the intent, so the following get returns that same intent
     * for the check.
     */
    private static void waitForStarted(android.app.Activity activity, Class<?> type) {
        TestSupport.waitFor(type.getSimpleName() + " started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertStarted(type, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Compares class names, since the intent names its target only as a component.
     */
    private static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private boolean seenOnBoarding() {
        return new AppPreferences(context).seenOnBoarding().get();
    }

    /**
     * A TreeSet makes the comparison independent of order and collapses duplicate group rows.
     */
    private Set<Integer> savedGroupIds() {
        Set<Integer> ids = new TreeSet<>();
        for (Group g : Group.getGroups(context)) ids.add(g.groupId);
        return ids;
    }

    private static Set<Integer> groupIds(ApiGroup[] groups) {
        Set<Integer> ids = new TreeSet<>();
        Arrays.stream(groups).forEach(g -> ids.add(g.id));
        return ids;
    }

    /**
     * Parses a JSON array of groups, as the groups endpoint returns it, and reuses the array
     * overload.
     */
    private static Set<Integer> groupIds(String json) {
        return groupIds(new com.google.gson.Gson().fromJson(json, ApiGroup[].class));
    }
}
