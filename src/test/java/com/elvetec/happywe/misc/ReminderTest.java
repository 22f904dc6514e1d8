/*
 * Checks the reminder management screen against the server and the local database. The first test
 * seeds one weekday reminder on the server, then adds, changes and deletes reminders through the
 * screen's dialogs. After each step it compares what the list shows, what the server returns and
 * what Room stores. The second test makes a change fail, first by deleting the reminder on the
 * server and then by logging the session out, and expects the stored reminder to stay and be shown
 * again. Each reminder is compared as a describe() string of time plus a 0/1 flag per weekday.
 */
package com.elvetec.happywe.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActReminderManagement;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.backend.models.ApiReminder;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Reminder;
import com.elvetec.happywe.views.MultiSpinner;
import com.google.gson.Gson;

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

import java.util.ArrayList;
import java.util.List;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void remindersLoadAreAddedChangedDeletedAndTheServerHoldsTheList() throws Exception {
        ApiLoginResponse me = TestSupport.loggedIn(RuntimeEnvironment.getApplication(), "Rita");
        // Seeds 08:30 UTC on Monday to Friday straight on the server, so the screen must load it
        // rather than create it.
        TestSupport.http("POST", "reminders", me.token, "hour", "8", "minute", "30", "timezone", "UTC",
                "days[monday]", "1", "days[tuesday]", "1", "days[wednesday]", "1", "days[thursday]", "1", "days[friday]", "1");

        ActReminderManagement screen = Screens.fromMainMenu(R.id.action_reminder_management, ActReminderManagement.class);
        ListView list = screen.getListView();
        // The adapter has one reminder but the list has two children, because position 0 is a
        // header row.
        TestSupport.waitFor("list", () -> screen.getListAdapter().getCount() == 1 && list.getChildCount() == 2);
        assertEquals("08:30", ((TextView) list.getChildAt(1).findViewById(R.id.time)).getText().toString());
        assertEquals(List.of("08:30 1111100"), shown(screen));

        // Add 21:05 on the weekend: untick Monday to Friday.
        shadowOf(screen).clickMenuItem(R.id.action_add_reminder);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = dialog.findViewById(R.id.select_time);
        time.setHour(21);
        time.setMinute(5);
        ((MultiSpinner) dialog.findViewById(R.id.select_days)).performClick();
        // The day picker is a separate androidx dialog opened by the MultiSpinner, not part of the
        // reminder dialog.
        androidx.appcompat.app.AlertDialog days = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView dayList = days.getListView();
        TestSupport.waitFor("weekdays", () -> dayList.getChildCount() == 7);
        // Each click passes the row index as both position and id.
        for (int i = 0; i < 5; i++) dayList.performItemClick(dayList.getChildAt(i), i, i);
        // The day picker is confirmed before the reminder dialog, so the chosen days are in place
        // when the reminder is saved.
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("added", () -> screen.getListAdapter().getCount() == 2);
        assertEquals("Reminder added", ShadowToast.getTextOfLatestToast());
        // The server must now hold the seeded reminder and the new weekend one, in this order.
        assertEquals(List.of("08:30 1111100", "21:05 0000011"), onServer(me));

        // Change the first one (position 0 is the header) to 07:15.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        time = dialog.findViewById(R.id.select_time);
        // The edit dialog opens filled with the reminder's stored hour.
        assertEquals(8, time.getHour());
        time.setHour(7);
        time.setMinute(15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A change keeps the count at 1, so the toast is the only sign that the change finished.
        TestSupport.waitFor("changed", () -> "Reminder changed".equals(ShadowToast.getTextOfLatestToast()));

        // Delete the weekend one by a long press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("deleted", () -> screen.getListAdapter().getCount() == 1);

        // Waits until the remaining row has been redrawn with the changed time.
        TestSupport.waitFor("row", () -> list.getChildCount() == 2
                && "07:15".equals(((TextView) list.getChildAt(1).findViewById(R.id.time)).getText().toString()));
        assertEquals(List.of("07:15 1111100"), shown(screen));
        // The list, the server and the local reminder table must all agree on the single remaining
        // reminder.
        assertEquals(shown(screen), onServer(me));
        List<String> stored = new ArrayList<>();
        for (Reminder r : AppDatabase.getInstance(screen).reminderDao().getAll()) stored.add(describe(r));
        assertEquals(shown(screen), stored);
    }

    @Test
    public void failedChangeAndFailedLoadKeepTheStoredReminders() throws Exception {
        ApiLoginResponse me = TestSupport.loggedIn(RuntimeEnvironment.getApplication(), "Ruud");
        // Keeps the server id so the reminder can be deleted behind the screen's back below.
        int id = new Gson().fromJson(TestSupport.http("POST", "reminders", me.token, "hour", "8", "minute", "30",
                "timezone", "UTC", "days[monday]", "1"), ApiReminder.class).id;
        // The controller is kept so this screen can be torn down before the next one opens.
        ActivityController<ActReminderManagement> first = Robolectric.buildActivity(ActReminderManagement.class).setup();
        ActReminderManagement screen = first.get();
        ListView list = screen.getListView();
        TestSupport.waitFor("stored", () -> screen.getListAdapter().getCount() == 1 && list.getChildCount() == 2);

        // Removed on another device: the change is refused and the list shows what is stored.
        TestSupport.http("DELETE", "reminders/" + id, me.token);
        changeToSevenIsRefused(screen);
        first.pause().stop().destroy();

        // The session ends on the server: the load fails and the stored reminder stays.
        TestSupport.http("POST", "logout", me.token);
        ActReminderManagement again = Robolectric.buildActivity(ActReminderManagement.class).setup().get();
        // A failed load shows the generic error toast.
        TestSupport.waitFor("load failed", () -> again.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        ListView rows = again.getListView();
        // After the failed load, the list still shows the reminder already stored locally.
        TestSupport.waitFor("stored list", () -> again.getListAdapter().getCount() == 1 && rows.getChildCount() == 2);
        assertEquals(List.of("08:30 1000000"), shown(again));

        // Refused with no error body from the server, the change is shown as not saved too.
        changeToSevenIsRefused(again);
    }

    /** Changes the one reminder to 7 o'clock; the change is refused and the stored 08:30 shows again. */
    private static void changeToSevenIsRefused(ActReminderManagement screen) {
        // Clears earlier toasts so the wait below only passes on a toast caused by this change.
        ShadowToast.reset();
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) dialog.findViewById(R.id.select_time)).setHour(7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("change refused", () -> ShadowToast.getTextOfLatestToast() != null);
        // The list must go back to the stored 08:30 instead of keeping the refused 07:00.
        TestSupport.waitFor("stored values shown", () -> List.of("08:30 1000000").equals(shown(screen)));
    }

    private static List<String> shown(ActReminderManagement screen) {
        List<String> out = new ArrayList<>();
        // Adapter items are Reminder objects; the header row is not among them.
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) out.add(describe((Reminder) screen.getListAdapter().getItem(i)));
        return out;
    }

    private static List<String> onServer(ApiLoginResponse me) throws Exception {
        List<String> out = new ArrayList<>();
        for (ApiReminder r : new Gson().fromJson(TestSupport.http("GET", "reminders", me.token), ApiReminder[].class)) {
            // Server reminders are turned into Reminder objects so they are described exactly like
            // local ones.
            out.add(describe(new Reminder(r)));
        }
        return out;
    }

    /** "hh:mm" and a 0/1 per weekday, Monday first. */
    private static String describe(Reminder r) {
        // 7:05 on Monday to Friday gives "07:05 1111100".
        return String.format("%02d:%02d %d%d%d%d%d%d%d", r.hour, r.minute, r.monday, r.tuesday, r.wednesday, r.thursday, r.friday, r.saturday, r.sunday);
    }
}
