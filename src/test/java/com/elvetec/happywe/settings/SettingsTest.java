/*
 * Drives ActSettings row by row as a user would: tapping preferences, typing into their dialogs
 * and pressing OK. It then checks summaries, local AppPreferences and the server's user record.
 * Edits reach the server when the activity pauses, after which a login with the new password must
 * work. The static helpers are shared, and tap is also used by EmailAddressesTest.
 */
package com.elvetec.happywe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActSettings;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.backend.models.ApiUser;
import com.elvetec.happywe.utils.Utils;
import com.elvetec.happywe.views.DatePreference;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.Supplier;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
    }

    /** Taps the row of a preference, as a user does. */
    static void tap(ActSettings activity, String key) {
        // The list's adapter holds the Preference objects themselves, so the row is found by
        // identity rather than by title.
        ListView list = activity.getListView();
        Preference pref = activity.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void edit(ActSettings activity, String key, String text) {
        tap(activity, key);
        EditTextPreference pref = (EditTextPreference) activity.findPreference(key);
        // The text is set on the dialog's field and confirmed with OK, so it passes through the
        // same change listener as a typed value.
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted, such as the toast and the
        // summary update, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileSwitchesAndPasswordReachTheServerWhenTheScreenPauses() throws Exception {
        ApiLoginResponse login = TestSupport.loggedIn(context, "Settings");
        ActivityController<ActSettings> controller = Robolectric.buildActivity(ActSettings.class).setup();
        ActSettings activity = controller.get();

        edit(activity, "last_name", "Jansen");
        edit(activity, "phone", "06-1234 5678");
        // "12345" is refused with a toast; the summary checked below still shows the earlier
        // "06-1234 5678".
        edit(activity, "phone", "12345");
        assertEquals(activity.getString(R.string.settings_invalid_phone), ShadowToast.getTextOfLatestToast());
        // "1234 ab" is accepted and stored without its space, while "0123AB" after it is refused,
        // leaving "1234ab".
        edit(activity, "zipcode", "1234 ab");
        edit(activity, "zipcode", "0123AB");
        assertEquals(activity.getString(R.string.setting_invalid_zipcode), ShadowToast.getTextOfLatestToast());
        assertEquals("Jansen", activity.findPreference("last_name").getSummary().toString());
        assertEquals("06-1234 5678", activity.findPreference("phone").getSummary().toString());
        assertEquals("1234ab", activity.findPreference("zipcode").getSummary().toString());
        tap(activity, "birthdate");
        AlertDialog dateDialog = (AlertDialog) ((DialogPreference) activity.findPreference("birthdate")).getDialog();
        // The DatePicker is dug out of the dialog's view tree and set to 21 March 1987 before OK.
        picker(dateDialog.getWindow().getDecorView()).updateDate(1987, Calendar.MARCH, 21);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected summary uses DatePreference's own formatter, so it follows the same locale
        // as the screen.
        String birthdate = DatePreference.summaryFormatter().format(new GregorianCalendar(1987, Calendar.MARCH, 21).getTime());
        assertEquals(birthdate, activity.findPreference("birthdate").getSummary().toString());

        // Each tap flips a switch row; after these taps both settings end off, as asserted below.
        tap(activity, "is_daily_quote_enabled");
        tap(activity, "is_unhappy_alert_enabled");
        tap(activity, "password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("newsecret");
        ((EditText) dialog.findViewById(R.id.password_confirm)).setText("newsecret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Until this pause nothing has reached the server; the poll waits until the new last name
        // is there.
        controller.pause();
        Gson gson = new Gson();
        TestSupport.waitFor("user update", () -> {
            try {
                return "Jansen".equals(gson.fromJson(TestSupport.http("GET", "user", login.token), ApiUser.class).lastName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ApiUser user = gson.fromJson(TestSupport.http("GET", "user", login.token), ApiUser.class);
        assertEquals("06-1234 5678", user.phone);
        assertEquals("1234ab", user.zipcode);
        // On by default, like a new account on the server: the tap turned it off.
        assertFalse(user.isUnhappyAlertEnabled());
        String fields = TestSupport.http("GET", "user", login.token);
        // The raw JSON is checked because the daily quote flag arrives as the number 0.
        assertTrue(fields, fields.contains("\"isDailyQuoteEnabled\":0"));
        ApiLoginResponse relogin = gson.fromJson(TestSupport.http("POST", "login", null, "email", user.email, "password", "newsecret"), ApiLoginResponse.class);
        assertNotNull(relogin.token);
        // The server keeps the birth date in year-month-day form.
        assertEquals("1987-03-21", user.birthdate);
        AppPreferences prefs = new AppPreferences(context);
        assertFalse(prefs.isDailyQuoteEnabled().get());
        assertFalse(prefs.enableUnHappySound().get());

        // Logged out and in again, the birth date comes back from the server
        prefs.clear();
        // Clearing the preferences and replaying the login response rebuilds local state from the
        // server's reply alone, so the new screen's birth date summary can only come from there.
        Utils.processLogin(prefs, relogin);
        ActSettings again = Robolectric.buildActivity(ActSettings.class).setup().get();
        assertEquals(birthdate, again.findPreference("birthdate").getSummary().toString());
    }

    /**
     * Depth-first search for the first DatePicker under the view; returns null when there is none.
     * For a view that is not a ViewGroup the loop condition fails at once.
     */
    private static DatePicker picker(View view) {
        if (view instanceof DatePicker) return (DatePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DatePicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void phoneNeedsTenDigitsAndZipcodeTheDutchForm() throws Exception {
        TestSupport.loggedIn(context, "Rules");
        ActSettings activity = Robolectric.buildActivity(ActSettings.class).setup().get();
        AppPreferences prefs = new AppPreferences(context);
        // Valid phones have ten digits, with dashes or spaces allowed; nine digits, eleven digits,
        // a letter or an empty value are refused.
        check(activity, "phone", R.string.settings_invalid_phone, () -> prefs.phone().get(),
                new String[]{"0612345678", "06-12345678", " 020 123 4567 "},
                new String[]{"12345", "061234567", "06123456789", "06-1234 567a", ""});
        // Valid zipcodes here are four digits not starting with 0 and two letters, with at most
        // one space between. The bad list also refuses the letter pairs SA, SD and SS.
        check(activity, "zipcode", R.string.setting_invalid_zipcode, () -> prefs.zipcode().get(),
                new String[]{"1234AB", "9999 zz", "1000sb"},
                new String[]{"0123AB", "123AB", "12345AB", "1234SA", "1234 sd", "1234ss", "1234  AB", "1234A1"});
    }

    @Test
    public void systemLanguageAfterAChosenOneIsTheDevicesAgain() throws Exception {
        TestSupport.loggedIn(context, "Talen");
        // The default Locale is process-wide, so it is saved here and restored in finally to leave
        // other tests unaffected.
        Locale before = Locale.getDefault();
        try {
            ActSettings activity = Robolectric.buildActivity(ActSettings.class).setup().get();
            Preference language = activity.findPreference("app_language");
            language.getOnPreferenceChangeListener().onPreferenceChange(language, "nl");
            assertEquals("nl", Locale.getDefault().getLanguage());
            language.getOnPreferenceChangeListener().onPreferenceChange(language, "system");
            // Choosing "system" must bring back the first locale of the device configuration, not
            // stay on the chosen Dutch.
            assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage(), Locale.getDefault().getLanguage());
            assertFalse("nl".equals(Locale.getDefault().getLanguage()));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Good values are stored (a zipcode without its space), bad ones refused with the toast, the old value kept. */
    private static void check(ActSettings activity, String key, int error, Supplier<String> stored, String[] good, String[] bad) {
        // The change listener is called directly, without dialogs, so the outcome reflects only
        // its validation and storing.
        Preference pref = activity.findPreference(key);
        for (String value : good) {
            ShadowToast.reset();
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
            // Phone values are stored as typed, " 020 123 4567 " with its spaces, while zipcodes
            // lose every space, so "9999 zz" becomes "9999zz". Each value is also the assertion
            // message, naming the failing case.
            assertEquals(value, key.equals("zipcode") ? value.replace(" ", "") : value, stored.get());
            assertEquals(value, null, ShadowToast.getTextOfLatestToast());
        }
        // The last good value is what every bad one must leave in place, both in storage and in
        // the summary.
        String kept = stored.get();
        for (String value : bad) {
            ShadowToast.reset();
            pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
            assertEquals(value, activity.getString(error), ShadowToast.getTextOfLatestToast());
            assertEquals(value, kept, stored.get());
            assertEquals(kept, pref.getSummary().toString());
        }
    }
}
