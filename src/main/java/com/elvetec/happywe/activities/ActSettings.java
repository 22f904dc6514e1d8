/*
 * Runs the settings screen: it shows profile and app options, writes edits into AppPreferences,
 * and queues the values the server must receive in changedFields, which onPause hands to
 * RefreshHelper.updateUser before clearing it. onCreate wires every preference to the change or
 * click handler, fills the summaries and loads three preview sounds. Text fields pass through
 * valid before they are saved, toggles play a sound or send a request, and dialog-based fields
 * queue their value when OK is pressed. Email addresses are fetched on a single background thread,
 * and the summary is redrawn on the UI thread.
 */
package com.elvetec.happywe.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.MyApplication;
import com.elvetec.happywe.RefreshHelper;
import com.elvetec.happywe.backend.ApiCall;
import com.elvetec.happywe.backend.GsonAuthRequest;
import com.elvetec.happywe.backend.GsonErrorListener;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.elvetec.happywe.backend.models.ApiOkResponse;
import com.elvetec.happywe.events.EventConnectionsRefreshed;
import com.elvetec.happywe.events.EventRefreshGroups;
import com.elvetec.happywe.helper.Dialogs;
import com.elvetec.happywe.models.EmailAddress;
import com.elvetec.happywe.utils.Utils;
import com.elvetec.happywe.views.DatePreference;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.talvarix.happywe.R;

public class ActSettings extends MaterialPreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private SoundPool soundPool;
    /**
     * Sound IDs returned by soundPool.load in onCreate and passed to playSound when a sound toggle
     * is switched on.
     */
    private int SOUNDID_1;
    private int SOUNDID_2;
    private int SOUNDID_3;

    AppPreferences mPrefs = new AppPreferences();
    /**
     * Keys are preference keys and values are strings; toggles are queued as "1" or "0". The map
     * is flushed and emptied in onPause.
     */
    HashMap<String, String> changedFields = new HashMap<>(); // for update call
    /**
     * Maps a stored sex value to its display label; built in onCreate and read by
     * getLocalValueForKey.
     */
    HashMap<String, String> sexToHumanReadable;
    /**
     * Parallel to displayOgtLanguageOptions: index x holds the stored code for the label at the
     * same index, and both setupOgtLang and showOgtLanguageSelect rely on that pairing.
     */
    private String[] ogtLanguageOptions = new String[]{"nl", "en"};
    private int[] displayOgtLanguageOptions = new int[]{R.string.ogt_lang_nl, R.string.ogt_lang_en};
    /**
     * A single thread runs the email loads one after another; it is shut down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected int getPreferencesXmlId() {
        return R.xml.settings;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the field's no-argument instance with one bound to this context before any
        // listener can read it.
        mPrefs = new AppPreferences(this);
        getListView().setBackgroundColor(getResources().getColor(R.color.white));
        setTitle(R.string.action_settings);
        Utils utils = new Utils(this);
        utils.trackView("Settings");
        // Create mapping from sex value to human readable sex (Female, Male)
        String[] rawValues = getResources().getStringArray(R.array.sex_values);
        String[] humanValues = getResources().getStringArray(R.array.sex);
        sexToHumanReadable = new HashMap<>();
        // Pairs the two resource arrays by index, so they must have the same order; a shorter
        // R.array.sex would throw here.
        for(int x = 0; x < rawValues.length; x++) {
            sexToHumanReadable.put(rawValues[x], humanValues[x]);
        }

        findPreference("last_name").setOnPreferenceChangeListener(this);
        findPreference("phone").setOnPreferenceChangeListener(this);
        findPreference("zipcode").setOnPreferenceChangeListener(this);
        findPreference("birthdate").setOnPreferenceChangeListener(this);
        findPreference("enable_pushsound").setOnPreferenceChangeListener(this);
        findPreference("enable_happysound").setOnPreferenceChangeListener(this);
        findPreference("is_daily_quote_enabled").setOnPreferenceChangeListener(this);
        findPreference("is_trainer_enabled").setOnPreferenceChangeListener(this);

        TwoStatePreference ogtCafe = (TwoStatePreference) findPreference("is_ogt_cafe_enabled");

        // The checked state comes from AppPreferences, so the toggle shows the app's own stored
        // value.
        ogtCafe.setChecked(mPrefs.isOgtCafeEnabled().get());
        ogtCafe.setOnPreferenceChangeListener(this);

        TwoStatePreference unhappyAlertPreference = (TwoStatePreference) findPreference("is_unhappy_alert_enabled");
        unhappyAlertPreference.setChecked(mPrefs.enableUnHappySound().get());
        unhappyAlertPreference.setOnPreferenceChangeListener(this);

        findPreference("sex").setOnPreferenceChangeListener(this);
        // These items open a dialog or another screen when tapped instead of changing in place.
        findPreference("email").setOnPreferenceClickListener(this);
        findPreference("first_name").setOnPreferenceClickListener(this);
        findPreference("password").setOnPreferenceClickListener(this);
        findPreference("reset_trainer").setOnPreferenceClickListener(this);
        findPreference("ogt_lang").setOnPreferenceClickListener(this);
        findPreference("profile_picture").setOnPreferenceClickListener(this);

        findPreference("app_language").setOnPreferenceChangeListener(this);

        setupSummary("email");
        setupSummary("first_name");
        setupSummary("last_name");
        setupSummary("password");
        setupSummary("phone");
        setupSummary("zipcode");
        setupSummary("sex");
        setupSummary("birthdate");
        // The load runs asynchronously, so the next line first shows whatever addresses are
        // already cached, and loadEmailAddresses redraws the summary once the fetch succeeds.
        loadEmailAddresses();
        setupEmailSummary();
        setupVersionSummary();
        setupLanguageSummary();
        setupOgtLang();

        // Allows up to 4 simultaneous streams on the music stream. load returns an ID at once,
        // before decoding finishes.
        soundPool = new SoundPool(4/*max soundstreams*/, AudioManager.STREAM_MUSIC, 100);
        SOUNDID_1 = soundPool.load(this, R.raw.sakuhachi, 1);
        SOUNDID_2 = soundPool.load(this, R.raw.shakuhachi2, 1);
        SOUNDID_3 = soundPool.load(this, R.raw.sakuhachi3, 1);

        setEnabledActionBarShadow(true);
    }

    void loadEmailAddresses() {
        backgroundExecutor.execute(() -> {
            boolean success = EmailAddress.loadEmailAddressesFromServer(ActSettings.this);
            // Preference summaries and Toasts must be touched on the main thread, so the result is
            // posted back here.
            this.runOnUiThread(() -> {
                if (success) {
                    setupEmailSummary();
                } else {
                    showError(R.string.error_message);
                }
            });
        });
    }

    void showError(int stringResourceId) {
        Toast.makeText(this, stringResourceId, Toast.LENGTH_SHORT).show();
    }

    private void setupSummary(String key) {
        String value = getLocalValueForKey(key);
        // An empty value leaves the summary defined in the XML in place.
        if (!TextUtils.isEmpty(value)) {
            Preference pref = findPreference(key);
            pref.setSummary(value);
        }
    }

    private void setupOgtLang() {
        // An unset value becomes "", which matches no option, so the default summary stays.
        String setting = mPrefs.ogtLang().getOr("");
        for (int x = 0; x < ogtLanguageOptions.length; x++) {
            if (setting.equals(ogtLanguageOptions[x])) {
                findPreference("ogt_lang").setSummary(displayOgtLanguageOptions[x]);
                return;
            }
        }
    }

    protected void setupEmailSummary() {
        List<EmailAddress> emails = EmailAddress.getEmailAddresses();

        if (emails.size() > 0) {
            // The first address is bold and the rest follow, comma separated; for example, [a, b,
            // c] gives "<strong>a</strong>, b, c". An empty list leaves the summary untouched.
            String s = "<strong>" + emails.get(0).email + "</strong>";

            for (int x = 1; x < emails.size(); x++) {
                s += ", " + emails.get(x).email;
            }
            findPreference("email").setSummary(Html.fromHtml(s));
        }
    }

    protected void setupVersionSummary() {
        findPreference("app_version")
                .setSummary(MyApplication.versionName);
    }

    private void setupLanguageSummary() {
        Preference pref = findPreference("app_language");
        String storedLanguage = pref.getSharedPreferences().getString("app_language", "system");

        // Anything other than "nl" or "en", including the default "system", shows the
        // system-language label.
        int res = storedLanguage.equals("nl") ? R.string.language_nl : storedLanguage.equals("en") ? R.string.language_en : R.string.language_system;
        pref.setSummary(res);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // For toggles, newValue is a Boolean, so this yields "true" or "false", and the branches
        // below compare those strings.
        String newValueAsStr = String.valueOf(newValue);

        if (key.equals("app_language")) {
            // applyLanguage recreates the activity. Returning true lets the framework persist the
            // chosen value.
            applyLanguage(newValueAsStr);
            return true;
        }

        // Sounds
        if (key.equals("enable_pushsound")) {
            if (newValueAsStr.equals("true"))
                playSound(SOUNDID_1);
            mPrefs.enablePushSound().put(newValueAsStr.equals("true"));

        }
        else if (key.equals("enable_happysound")) {
            if (newValueAsStr.equals("true"))
                playSound(SOUNDID_2);
            mPrefs.enableHappySound().put(newValueAsStr.equals("true"));
        }
        else if (key.equals("is_unhappy_alert_enabled")) {
            if (newValueAsStr.equals("true"))
                playSound(SOUNDID_3);
            mPrefs.enableUnHappySound().put(newValueAsStr.equals("true"));

            // Stored locally as a boolean but queued for the server as "1" or "0".
            changedFields.put(preference.getKey(), newValueAsStr.equals("true") ? "1" : "0");
        }

        else if (key.equals("is_daily_quote_enabled")) {
            mPrefs.isDailyQuoteEnabled().put(newValueAsStr.equals("true"));
            changedFields.put(preference.getKey(), newValueAsStr.equals("true") ? "1" : "0");
        }

        else if (key.equals("is_trainer_enabled")) {
            mPrefs.isTrainerEnabled().put(newValueAsStr.equals("true"));
            changedFields.put(preference.getKey(), newValueAsStr.equals("true") ? "1" : "0");
        }

        else if (key.equals("is_ogt_cafe_enabled")) {
            // The cafe flag is sent to the server immediately and also queued with the other
            // changes.
            if (newValueAsStr.equals("true"))
                enableOGTCafe(1);
            else
                enableOGTCafe(0);

            mPrefs.isOgtCafeEnabled().put(newValueAsStr.equals("true"));
            changedFields.put(preference.getKey(), newValueAsStr.equals("true") ? "1" : "0");

        }

        else {
            // Handles the remaining keys: last_name, phone, zipcode, sex and birthdate. Invalid
            // input is rejected, leaving the preference unchanged.
            if (valid(key, newValueAsStr) == false)
                return false;

            // Spaces are stripped from the zipcode; for example, "1234 AB" is queued as "1234AB".
            if (preference.getKey().equals("zipcode"))
                changedFields.put(preference.getKey(), String.valueOf(newValue).replace(" ", ""));
            else
                changedFields.put(preference.getKey(), String.valueOf(newValue));

            saveToLocalPreference(preference.getKey(), String.valueOf(newValue));
            setupSummary(preference.getKey());
            // Returns false even when the value is valid, so the framework does not persist it
            // itself; the value was saved through AppPreferences above and the summary refreshed
            // by hand.
            return false;
        }
        // Returning true lets the framework store the new toggle state.
        return true;
    }

    private void enableOGTCafe(int val) {
        // Sends an authenticated UPDATE_USER request. Success with ok == 1 and API errors are only
        // logged, and network errors reach the empty listener below.
        GsonAuthRequest<ApiOkResponse> updateStatus = new GsonAuthRequest<ApiOkResponse>(this,
                ApiCall.UPDATE_USER,
                ApiOkResponse.class,
                new Response.Listener<ApiOkResponse>() {
                    @Override
                    public void onResponse(ApiOkResponse response) {
                        if (response.ok == 1)
                            Log.d("Settings", "User update successful =D");
                    }
                },
                new GsonErrorListener() {
                    @Override
                    public void onErrorResponse(ApiErrorResponse error) {
                        Log.d("Settings", error.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        // Sent as 1 or 0, matching the toggle state.
        updateStatus.addParam("user[is_one_good_thing_cafe_enabled]", val);
        MyApplication.requestQueue.add(updateStatus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item; otherwise the Up/home button closes
        // the screen.
        if (super.onOptionsItemSelected(item)) return true;
        else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void saveToLocalPreference(String key, String value) {
        setLocalValueForKey(key, value);
        setupSummary(key);
    }

    private boolean valid(String key, String value) {
        if (key.equals("zipcode")) {
            // The pattern matches four digits not starting with 0, an optional space, then two
            // letters other than sa, sd or ss, in any case. For example, "1234 ab" passes, while
            // "0123AB" and "1234SS" fail.
            Pattern pattern = Pattern.compile("^[1-9][0-9]{3} ?(?!sa|sd|ss)[a-z]{2}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(value);
            if (!matcher.matches()) {
                Toast.makeText(this, getString(R.string.setting_invalid_zipcode), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if (key.equals("phone")) {
            // Dashes and spaces are removed only for this check; the caller still stores the value
            // as typed. For example, "06-1234 5678" becomes "0612345678", which has 10 digits and
            // passes.
            value = value.replace("-", "").replace(" ", "").trim();
            Pattern pattern = Pattern.compile("^[0-9]{10}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(value);
            if (!matcher.matches()) {
                Toast.makeText(this, getString(R.string.settings_invalid_phone), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("email")) {
            startActivity(new Intent(this, ActEmailAddressManagement.class));
            return true;
        }
        if (preference.getKey().equals("profile_picture")) {
            startActivity(new Intent(this, ActAvatarUpload.class));
            return true;
        }
        // The trainer reset is queued only when OK is pressed and reaches the server on the next
        // pause.
        if (preference.getKey().equals("reset_trainer")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.reset_trainer_dialog)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            changedFields.put("reset_trainer", "true");
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });
            alert.show();
            return true;
        }
        if (preference.getKey().equals("first_name")) {
            LayoutInflater inflater =
                    this.getLayoutInflater();
            // dialog_edittext is a layout which contains an EditText
            final View view = inflater.inflate(R.layout.dialog_edittext, null);
            final EditText textArea = (EditText) view.findViewById(R.id.edittext);

            // prefill dialog with locally stored data
            textArea.setText(getLocalValueForKey("first_name"));

            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The first name is not validated, so any text, including an empty
                            // string, is saved and queued.
                            setLocalValueForKey("first_name", textArea.getText().toString());
                            setupSummary("first_name");
                            changedFields.put("first_name", textArea.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

            alert.setView(view);

            alert.setMessage(R.string.dialog_first_name_message);
            alert.show();
            return true;
        }
        if (preference.getKey().equals("password")) {
            showPasswordDialog();
            return true;
        }
        if (preference.getKey().equals("ogt_lang")) {
            showOgtLanguageSelect();
            return true;
        }
        return false;
    }

    private void showOgtLanguageSelect() {
        // Labels are built in the same order as ogtLanguageOptions, so the selected index `which`
        // maps straight back to its code.
        String[] options = new String[displayOgtLanguageOptions.length];

        for (int x = 0; x < displayOgtLanguageOptions.length; x++) {
            options[x] = getString(displayOgtLanguageOptions[x]);
        }

        Dialogs.createListWithTitle(this, options, getString(R.string.ogt_lang),
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        changedFields.put("ogt_lang", ogtLanguageOptions[which]);
                        setLocalValueForKey("ogt_lang", ogtLanguageOptions[which]);
                        setupOgtLang();
                    }
                })
                .show();
    }

    private void applyLanguage(String language) {
        // The system resources keep the device's own locale; the JVM default is changed below.
        String appliedLanguage = language.equals("system") ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() : language;

        Locale locale = new Locale(appliedLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        // Updating the resource configuration and then recreating the activity makes every string
        // reload in the new locale.
        getResources().updateConfiguration(
                config,
                getResources().getDisplayMetrics()
        );

        recreate();
    }

    private void showPasswordDialog() {
        LayoutInflater inflater =
                this.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_edit_password, null);

        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_password_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_password_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText password = (EditText) view.findViewById(R.id.password);
                        EditText repeat_password = (EditText) view.findViewById(R.id.password_confirm);

                        String first = password.getText().toString();
                        String second = repeat_password.getText().toString();

                        // On a mismatch, a Toast is shown and nothing is queued; the dialog still
                        // closes.
                        if (!first.equals(second)) {
                            Toast.makeText(ActSettings.this, R.string.dialog_password_no_match, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The new password is queued as typed and sent with the other changes in
                        // onPause.
                        changedFields.put("password", first);
                    }
                })
                .setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    private void playSound(int sound) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Plays at the music stream's current fraction of its maximum; for example, volume 7 of 15
        // gives about 0.47 on both channels.
        float volume = actualVolume / maxVolume;
        // Arguments: priority 1, no loop, normal playback rate.
        soundPool.play(sound, volume, volume, 1, 0, 1f);
    }

    private String getLocalValueForKey(String key) {
        // Returns the display text for a key: a fixed mask for the password, a fallback label for
        // a missing phone or zipcode, and "" for unknown keys.
        if (key.equals("email")) {
            return mPrefs.email().get();
        } else if (key.equals("first_name")) {
            return mPrefs.name().get();
        } else if (key.equals("last_name")) {
            return mPrefs.lastname().get();
        } else if (key.equals("password")) {
            return "******";
        } else if (key.equals("phone")) {
            return mPrefs.phone().getOr(getString(R.string.settings_unknown));
        } else if (key.equals("zipcode")) {
            return mPrefs.zipcode().getOr(getString(R.string.settings_unknown));
        } else if (key.equals("birthdate")) {
            String birthdate = mPrefs.birthdate().getOr("");
            if (TextUtils.isEmpty(birthdate))
                return birthdate;
            try {
                // The birthdate is stored in DatePreference's storage format and reformatted for
                // display; a parse failure yields "".
                Date date = DatePreference.formatter().parse(birthdate);
                DateFormat summaryFormatter = DatePreference.summaryFormatter();
                return summaryFormatter.format(date);
            } catch (ParseException e) {
                return "";
            }
        } else if (key.equals("sex")) {
            String sex = mPrefs.sex().getOr("");
            if (sex.equals(""))
                return "";
            // An unmapped value returns null, which setupSummary treats as empty.
            return sexToHumanReadable.get(mPrefs.sex().get());
        }
        return "";
    }

    private void setLocalValueForKey(String key, String value) {
        // Each branch writes its AppPreferences entry and records an analytics edit event; keys
        // that match no branch are ignored.
        if (key.equals("first_name")) {
            mPrefs.name().put(value);
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "First name");
        }
        if (key.equals("last_name")) {
            mPrefs.lastname().put(value);
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "Last name");
        }
        if (key.equals("phone")) {
            mPrefs.phone().put(value);
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "Phone");
        }
        if (key.equals("zipcode")) {
            // The zipcode is stored without spaces, matching the queued server value.
            mPrefs.zipcode().put(value.replace(" ", ""));
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "Zipcode");
        }
        if (key.equals("birthdate")) {
            mPrefs.birthdate().put(value);
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "Birthdate");
        }
        if (key.equals("is_unhappy_alert_enabled")) {
            mPrefs.enableUnHappySound().put(Boolean.valueOf(value));
        }
        if (key.equals("sex")) {
            mPrefs.sex().put(value);
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "Sex");
        }
        if (key.equals("ogt_lang")) {
            mPrefs.ogtLang().put(value);
        }

        // The password is never stored locally; only the edit event is tracked.
        if (key.equals("password")) {
            Utils utils = new Utils(this);
            utils.trackEvent("Edit", "Password");
        }
    }

    @Override
    protected void onPause() {
        if (changedFields.size() > 0) {
            // Runs only when something changed. It sends the batch, posts refresh events for
            // connections and groups, and then clears the map so the next pause does not resend
            // it.
            RefreshHelper.updateUser(getApplicationContext(), changedFields);
            EventBus.getDefault().post(new EventConnectionsRefreshed());
            EventBus.getDefault().post(new EventRefreshGroups());
            changedFields.clear();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Refreshes the summary on return, for example after addresses were edited in
        // ActEmailAddressManagement.
        setupEmailSummary();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any pending email load and releases the sound pool's resources.
        backgroundExecutor.shutdownNow();
        soundPool.release();
        super.onDestroy();
    }
}
