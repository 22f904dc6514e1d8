/*
 * Drives ActEmailAddressManagement from the settings email row: two addresses are added through
 * the menu dialog, one is removed with a long press, and the server's user record and the settings
 * summary are checked. That summary lists the primary address first. A second test checks that a
 * failed load replaces the loading text with the error message.
 */
package com.elvetec.happywe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActEmailAddressManagement;
import com.elvetec.happywe.activities.ActSettings;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.models.EmailAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class EmailAddressesTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the add dialog from the menu and confirms it; the address goes into the field with id
     * group_name, the id the dialog's layout uses.
     */
    private static void add(ActEmailAddressManagement activity, String email) {
        shadowOf(activity).clickMenuItem(R.id.action_add_email_address);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addTwoAddressesRemoveOneAndSettingsShowsThemPrimaryFirst() throws Exception {
        ApiLoginResponse login = TestSupport.loggedIn(context, "Mails");
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        SettingsTest.tap(settings, "email");
        Intent next = shadowOf(settings).getNextStartedActivity();
        ActEmailAddressManagement activity = Robolectric.buildActivity(ActEmailAddressManagement.class, next).setup().get();
        ListView list = activity.getListView();
        // A fresh account's list already shows two rows before anything is added, so the counts
        // below start from 2.
        TestSupport.waitFor("addresses", () -> list.getAdapter().getCount() == 2);

        String first = "first." + login.user.id + "@example.com";
        String second = "second." + login.user.id + "@example.com";
        add(activity, first);
        TestSupport.waitFor("first added", () -> list.getAdapter().getCount() == 3);
        add(activity, second);
        TestSupport.waitFor("second added", () -> list.getAdapter().getCount() == 4);

        // Row 2 is the first address added, after the two initial rows; a long press on that
        // position leads to a confirmation dialog.
        assertEquals(first, ((EmailAddress) list.getAdapter().getItem(2)).email);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("first removed", () -> list.getAdapter().getCount() == 3);

        String server = TestSupport.http("GET", "user", login.token);
        // The server record is passed as the failure message so a mismatch shows what it held.
        assertTrue(server, server.contains(second) && !server.contains(first));
        String primary = login.user.email;
        activity.finish();
        ActSettings again = Robolectric.buildActivity(ActSettings.class).setup().get();
        // A new settings screen shows the remaining addresses joined by a comma and a space,
        // primary first; the poll waits because the summary fills in asynchronously.
        TestSupport.waitFor("summary", () -> String.valueOf(again.findPreference("email").getSummary())
                .equals(primary + ", " + second));
    }

    @Test
    public void aFailedLoadNoLongerSaysLoading() throws Exception {
        ApiLoginResponse login = TestSupport.loggedIn(context, "Offline");
        // Logging out on the server voids the token still stored on the device, so the screen's
        // load request fails.
        TestSupport.http("POST", "logout", login.token);
        ActEmailAddressManagement activity = Robolectric.buildActivity(ActEmailAddressManagement.class).setup().get();
        TextView empty = activity.findViewById(R.id.empty_view);
        // Waits for the empty view to leave its loading text, then requires the error message in
        // its place.
        TestSupport.waitFor("load failed", () -> !activity.getString(R.string.loading_).contentEquals(empty.getText()));
        assertEquals(activity.getString(R.string.error_message), empty.getText().toString());
    }
}
