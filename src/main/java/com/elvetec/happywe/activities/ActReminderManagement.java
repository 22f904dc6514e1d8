/*
 * Shows the user's reminders in a list and keeps a local database copy in step with a backend. On
 * creation, reload fetches the server's reminders on a single background thread, reconciles the
 * stored rows in one transaction, and loadData then fills the adapter from the database on the UI
 * thread. Tapping a row or the add action opens showDialog, which collects a time and the weekdays
 * Monday to Sunday and hands them to a listener. That listener sends a server update or post, and
 * a long press sends a delete. Each result then changes the database and the adapter through
 * runOnUiThread.
 */
package com.elvetec.happywe.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.adapters.ReminderArrayAdapter;
import com.elvetec.happywe.backend.Api;
import com.elvetec.happywe.backend.Backend;
import com.elvetec.happywe.backend.models.ApiReminder;
import com.elvetec.happywe.exception.ApiErrorException;
import com.elvetec.happywe.interfaces.OnReminderSetListener;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Reminder;
import com.elvetec.happywe.utils.Utils;
import com.elvetec.happywe.views.MultiSpinner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.talvarix.happywe.R;

import retrofit.RetrofitError;

/**
 * A list screen whose first row is a fixed header, so every list position is one more than the
 * matching adapter index.
 */
public class ActReminderManagement extends MyActionBarListActivity {

    private final static String TAG = "ActReminderManagement";

    TextView emptyView;

    private ReminderArrayAdapter mAdapter;
    Utils mUtils = new Utils();
    AppPreferences mPrefs = new AppPreferences();

    /**
     * One worker thread runs reload, post, update and delete one at a time in the order they were
     * queued, so a post queued during the first load starts only after that load has finished.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reminder_management);
        emptyView = (TextView) findViewById(R.id.empty_view);

        setSupportProgressBarIndeterminate(true);

        initActionBar();
        init();
    }

    void initActionBar() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_reminder);
    }

    void init() {

        mAdapter = new ReminderArrayAdapter(this, R.layout.row_reminder);
        emptyView.setText(R.string.loading_);

        // add header
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.row_reminder_header, null);
        // The header is added before setListAdapter; it takes list position 0, which the click
        // handlers below skip.
        getListView().addHeaderView(header);

        setListAdapter(mAdapter);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The spinner stays visible until loadDataOnUiThread hides it, after either a successful
        // sync or a failed fetch.
        setSupportProgressBarIndeterminateVisibility(true);

        reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_reminder_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The add action opens an empty dialog; the Up arrow in the action bar closes the screen.
        if (item.getItemId() == R.id.action_add_reminder) {
            addReminder();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            actionHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // 0 is header
        if (position > 0) {
            // Position 1 is the first reminder, so the adapter index is position minus one.
            final Reminder reminder = mAdapter.getItem(position - 1);
            // The boolean array is in Monday-to-Sunday order, the same order as the day names and
            // the listener arguments that showDialog builds.
            showDialog(
                    reminder.hour, reminder.minute,
                    new boolean[]{reminder.monday == 1, reminder.tuesday == 1, reminder.wednesday == 1, reminder.thursday == 1, reminder.friday == 1, reminder.saturday == 1, reminder.sunday == 1},
                    new OnReminderSetListener() {
                        @Override
                        public void onReminderSet(
                                int hour, int minute, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday) {
                            // These assignments change the reminder object the adapter already
                            // holds, before the server has answered. If the call fails,
                            // updateReminderInBackground reloads the list from the database.
                            reminder.hour = hour;
                            reminder.minute = minute;
                            reminder.monday = monday;
                            reminder.tuesday = tuesday;
                            reminder.wednesday = wednesday;
                            reminder.thursday = thursday;
                            reminder.friday = friday;
                            reminder.saturday = saturday;
                            reminder.sunday = sunday;

                            updateReminder(reminder);
                        }
                    }
            );
        }
    }

    @Override
    protected boolean onListItemLongClick(ListView l, View v, int position, long id) {

        // 0 is header
        if (position <= 0) {
            return false;
        }

        final Reminder reminder = mAdapter.getItem(position - 1);
        // The time is joined without zero padding, so 9:05 reads as "9:5" in the message. Removal
        // only happens when the positive button is pressed.
        new AlertDialog.Builder(this).setTitle(R.string.act_reminders_remove_reminder).setMessage(String.format(getString(R.string.act_reminders_remove_reminder_message), String.valueOf(reminder.hour) + ":" + String.valueOf(reminder.minute))).setPositiveButton(R.string.act_reminders_remove_reminder_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteReminder(reminder);
            }
        }).setNegativeButton(R.string.act_reminders_remove_reminder_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();

        return true;
    }

    void hideProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    void reload() {
        backgroundExecutor.execute(this::reloadInBackground);
    }

    private void reloadInBackground() {
        // A failed fetch leaves the stored rows as they are and only shows them. Here and below a
        // RetrofitError is an HTTP error without the server's error body (e.g. a gateway's page).
        ApiReminder[] reminders = new ApiReminder[0];

        // Backend errors end the sync here. The local rows are left as they are and are shown
        // through loadData.
        try {
            Api backend = Backend.getInstance(this);
            reminders = backend.getReminders();
        }
        catch (ApiErrorException | RetrofitError error) {
            runOnUiThread(() -> mUtils.showToast(R.string.error_message));
            loadData();
            return;
        }

        AppDatabase db = AppDatabase.getInstance(this);
        // reminders is assigned twice, so it is not effectively final; this copy lets the
        // transaction lambda capture it.
        ApiReminder[] fetchedReminders = reminders;
        // Deletes and upserts run as one transaction. Local rows whose reminderId is missing from
        // the server list are deleted, and the rest are matched by server id. Example: local ids
        // {1,2} and server ids {2,3} leave 1 deleted, 2 updated and 3 inserted.
        db.runInTransaction(() -> {
            List<Reminder> localReminders = db.reminderDao().getAll();

            List<Integer> reminderIds = new ArrayList<>();
            for(ApiReminder reminder : fetchedReminders)
                reminderIds.add(reminder.id);

            for (Reminder reminder : localReminders) {
                if(!reminderIds.contains(reminder.reminderId)) {
                    db.reminderDao().delete(reminder);
                }
            }

            for (ApiReminder reminder : fetchedReminders) {
                // The lookup uses the server id, so a row already stored for that reminder is
                // updated in place rather than added again.
                Reminder currentReminder = db.reminderDao().getReminder(reminder.id);
                if(currentReminder==null) {
                    currentReminder = new Reminder(reminder);
                    db.reminderDao().insert(currentReminder);
                }
                else {
                    currentReminder.update(reminder);
                    db.reminderDao().update(currentReminder);
                }
            }
        });

        // Hides the progress indicator; the failed fetch above does the same.
        loadData();
    }

    void loadData() {
        runOnUiThread(this::loadDataOnUiThread);
    }

    private void loadDataOnUiThread() {
        setSupportProgressBarIndeterminateVisibility(false);
        List<Reminder> reminders = AppDatabase.getInstance(ActReminderManagement.this).reminderDao().getAll();

        // The adapter contents are replaced wholesale with whatever the database holds now.
        mAdapter.clear();
        mAdapter.addAll(reminders);

        // The loading text is hidden after any load, whatever the number of rows.
        emptyView.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    void showDialog(
            int hour, int minute, final boolean[] selected, final OnReminderSetListener listener) {

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_reminder, null);
        final TimePicker time = (TimePicker) dialogView.findViewById(R.id.select_time);
        final MultiSpinner days = (MultiSpinner) dialogView.findViewById(R.id.select_days);

        time.setIs24HourView(true);

        // getShortWeekdays follows the Calendar constants: index 0 is unused and indexes 1 to 7
        // are Sunday through Saturday. Taking 2 to 7 and then 1 gives a Monday-first list that
        // lines up with the boolean array.
        List<String> dayList = new ArrayList<>(Arrays.asList(DateFormatSymbols.getInstance().getShortWeekdays()));
        List<String> dayListNew = new ArrayList<String>();
        dayListNew.add(dayList.get(2));
        dayListNew.add(dayList.get(3));
        dayListNew.add(dayList.get(4));
        dayListNew.add(dayList.get(5));
        dayListNew.add(dayList.get(6));
        dayListNew.add(dayList.get(7));
        dayListNew.add(dayList.get(1));

        // The spinner's choices are copied into the caller's selected array in place. The positive
        // button later reads that same array, so it must have at least as many entries as the
        // spinner's items (seven here).
        days.setItems(dayListNew, getString(R.string.act_reminders_all_days), getString(R.string.act_reminders_days_), new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] _selected) {
                for (int i = 0; i < _selected.length; i++) {
                    selected[i] = _selected[i];
                }
            }
        });

        // Preselects the days passed in, for example all seven for a new reminder.
        days.setSelected(selected);

        // addReminder passes -1 for both values, so a new reminder keeps the picker's own default
        // time.
        if (hour >= 0 && minute >= 0) {
            time.setCurrentHour(hour);
            time.setCurrentMinute(minute);
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.act_reminders_add_reminder)
            .setView(dialogView)
            .setPositiveButton(R.string.act_reminders_add_reminder_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TimePicker time = (TimePicker) dialogView.findViewById(R.id.select_time);
                    int hour = time.getCurrentHour();
                    int minute = time.getCurrentMinute();
                    // Each selected day becomes 1 and each unselected day becomes 0, in
                    // Monday-to-Sunday order.
                    listener.onReminderSet(hour, minute,
                            selected[0] ? 1 : 0,
                            selected[1] ? 1 : 0,
                            selected[2] ? 1 : 0,
                            selected[3] ? 1 : 0,
                            selected[4] ? 1 : 0,
                            selected[5] ? 1 : 0,
                            selected[6] ? 1 : 0
                    );
                }
            })
            .setNegativeButton(R.string.act_reminders_add_reminder_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            })
            .show();
    }

    void addReminder() {

        // A new reminder starts with every day selected and no preset time.
        showDialog(-1, -1, new boolean[]{true, true, true, true, true, true, true},
            new OnReminderSetListener() {
                @Override
                public void onReminderSet(
                        int hour, int minute, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday) {

                    // The device's current time zone ID is sent with the new reminder. Edits send
                    // the zone already stored on the reminder.
                    TimeZone tz = Calendar.getInstance().getTimeZone();
                    postReminder(hour, minute, tz.getID(), monday, tuesday, wednesday, thursday, friday, saturday, sunday);
                }
            }
        );
    }

    void postReminder(
            int hour, int minute, String timezone, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday) {

        backgroundExecutor.execute(() -> postReminderInBackground(hour, minute, timezone, monday, tuesday, wednesday, thursday, friday, saturday, sunday));
    }

    private void postReminderInBackground(int hour, int minute, String timezone, int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday) {
        try {
            Api backend = Backend.getInstance(this);
            // The server's reply carries the new reminder's id, which becomes the key of the local
            // row.
            ApiReminder reminder = backend.postReminder(hour, minute, timezone, monday, tuesday, wednesday, thursday, friday, saturday, sunday);

            Reminder localReminder = new Reminder(reminder);
            AppDatabase.getInstance(this).reminderDao().insert(localReminder);

            // The row shown in the list is read back from the database by that server id, not
            // taken from the object just inserted.
            addReminderUi(AppDatabase.getInstance(this).reminderDao().getReminder(reminder.id));
            runOnUiThread(() -> mUtils.showToast(R.string.act_reminders_reminder_posted));
        } catch (ApiErrorException | RetrofitError e) {
            // Failures only show the exception message; nothing is stored and the list is
            // unchanged.
            runOnUiThread(() -> mUtils.showToast(e.getMessage()));
            e.printStackTrace();
        }
    }

    void updateReminder(final Reminder reminder) {
        backgroundExecutor.execute(() -> updateReminderInBackground(reminder));
    }

    private void updateReminderInBackground(Reminder reminder) {
        try {
            Api backend = Backend.getInstance(this);
            // Sends the values the dialog listener has already written into this adapter object.
            ApiReminder response = backend.updateReminder(
                    reminder.reminderId, reminder.hour, reminder.minute, reminder.timezone, reminder.monday, reminder.tuesday, reminder.wednesday, reminder.thursday, reminder.friday, reminder.saturday, reminder.sunday);

            // The server's reply is merged into the same object the adapter displays. The database
            // is then written, and a redraw alone shows the change.
            reminder.update(response);

            AppDatabase.getInstance(this).reminderDao().update(reminder);

            notifyDataSetChanged();
            runOnUiThread(() -> mUtils.showToast(R.string.act_reminders_reminder_updated));

        } catch (ApiErrorException | RetrofitError e) {
            // The row was edited in place: the list is shown again from the stored values.
            runOnUiThread(() -> mUtils.showToast(e.getMessage()));
            loadData();
            e.printStackTrace();
        }
    }

    void addReminderUi(Reminder reminder) {
        runOnUiThread( () -> addReminderOnUiThread(reminder) );
    }

    private void addReminderOnUiThread(Reminder reminder) {
        mAdapter.add(reminder);
        mAdapter.notifyDataSetChanged();
    }

    void deleteReminder(final Reminder reminder) {
        backgroundExecutor.execute(() -> deleteReminderInBackground(reminder));
    }

    private void deleteReminderInBackground(Reminder reminder) {
        try {
            // The server delete runs first. The adapter entry and the local row are removed only
            // if it does not throw.
            Backend.getInstance(this).deleteReminder(reminder.reminderId);
            removeReminderUi(reminder);
        }
        catch (ApiErrorException | RetrofitError error) {
            // On failure the row stays in both the list and the database.
            runOnUiThread(() -> mUtils.showToast(error.getMessage()));
        }
    }

    void removeReminderUi(Reminder reminder) {
        runOnUiThread( () -> removeReminderOnUiThread(reminder) );
    }

    private void removeReminderOnUiThread(Reminder reminder) {
        mAdapter.remove(reminder);
        // The database row is deleted on the UI thread, after the adapter entry is gone.
        AppDatabase.getInstance(this).reminderDao().delete(reminder);
        mAdapter.notifyDataSetChanged();
    }

    void notifyDataSetChanged() {
        // Redraws from the worker thread must be posted to the UI thread.
        runOnUiThread( () -> mAdapter.notifyDataSetChanged() );
    }

    void actionHome() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running task and drops queued ones, so a post, update or delete still
        // waiting in the queue is not sent.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }
}
