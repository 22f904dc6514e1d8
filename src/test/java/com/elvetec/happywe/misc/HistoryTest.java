/*
 * Tests of the mood history chart and the date range picker that run under Robolectric. Each test
 * posts private moods with chosen timestamps and opens ActHistory. It then steps through weeks and
 * months, or picks a range, and checks the period label, the visibility of the prev and next
 * arrows, and which day's timeline a tapped chart point opens. setUp sets both the java.util and
 * the Joda default zones to UTC, and tearDown puts them back. settle waits for the screen's
 * coroutines and the chart's layout. tap turns a day index and a score into a touch point inside
 * the chart.
 */
package com.elvetec.happywe.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActHistory;
import com.elvetec.happywe.activities.ActPickDate;
import com.elvetec.happywe.activities.ActTimeline;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.squareup.timessquare.CalendarPickerView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.TimeZone;

import kotlinx.coroutines.Job;
import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Seconds in a day. Times in requests and intent extras are in seconds, millis / 1000.
     */
    private static final long DAY = 86400;
    /**
     * The JVM's own zones, saved here so tearDown can restore them for other tests.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void setUp() {
        TestSupport.backend();
        // Days are local midnights on both sides; a zone without DST keeps the expectations exact.
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    @Test
    public void historyFromMainMenuShowsPostedDaysStepsPicksRangeAndOpensADay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiLoginResponse me = TestSupport.loggedIn(context, "Hilde");
        DateTime week = DateTime.now().withTimeAtStartOfDay().dayOfWeek().withMinimumValue();
        DateTime lastWeek = week.minusWeeks(1);
        // Today's index from Monday: Joda's Monday is 1, so on a Wednesday this is 2.
        int today = DateTime.now().getDayOfWeek() - 1;
        postMood(me, DateTime.now(), 4);
        postMood(me, lastWeek.plusDays(1).plusHours(12), 2);
        postMood(me, lastWeek.plusDays(3).plusHours(9), 5);
        postMood(me, lastWeek.plusDays(6).plusHours(22), 3);

        ActHistory history = Screens.fromMainMenu(R.id.action_history, ActHistory.class);
        settle(history);

        assertEquals(period(week, week.plusDays(6)), text(history, R.id.current_date));
        // The current week is the last one, so there is no next.
        assertEquals(View.GONE, history.findViewById(R.id.next).getVisibility());
        assertTimeline(tap(history, 7, today, 4), week.plusDays(today));

        history.findViewById(R.id.prev).performClick();
        settle(history);
        assertEquals(period(lastWeek, lastWeek.plusDays(6)), text(history, R.id.current_date));
        assertEquals(View.VISIBLE, history.findViewById(R.id.next).getVisibility());
        assertTimeline(tap(history, 7, 1, 2), lastWeek.plusDays(1));
        assertTimeline(tap(history, 7, 3, 5), lastWeek.plusDays(3));
        assertTimeline(tap(history, 7, 6, 3), lastWeek.plusDays(6));
        // Last Saturday has no mood, so the tap opens nothing.
        assertNull(tap(history, 7, 5, 4));

        ((Spinner) history.findViewById(R.id.period_selector)).setSelection(2);
        // Choosing entry 2 starts the picker for a result.
        TestSupport.waitFor("date picker", () -> shadowOf(history).peekNextStartedActivityForResult() != null);
        Intent pickIntent = shadowOf(history).getNextStartedActivityForResult().intent;
        ActPickDate pick = Robolectric.buildActivity(ActPickDate.class, pickIntent).setup().get();
        CalendarPickerView picker = pick.findViewById(R.id.picker);
        Button submit = pick.findViewById(R.id.button_submit);
        picker.selectDate(lastWeek.plusDays(3).toDate());
        submit.performClick();
        // With only one date chosen, submitting does not finish the picker.
        assertFalse("one date is not a range", pick.isFinishing());
        picker.selectDate(DateTime.now().toDate());
        submit.performClick();
        assertTrue(pick.isFinishing());
        // Robolectric does not deliver results by itself, so the picker's result is handed back to
        // the history screen here.
        shadowOf(history).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        settle(history);

        DateTime from = lastWeek.plusDays(3);
        // Days shown, counting both ends. On a Wednesday, last Thursday to today is 6 days apart,
        // so 7 days are shown.
        int days = (int) ((week.plusDays(today).getMillis() - from.getMillis()) / 1000 / DAY) + 1;
        assertEquals(period(from, week.plusDays(today)), text(history, R.id.current_date));
        // A picked range has neither arrow.
        assertEquals(View.GONE, history.findViewById(R.id.prev).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.next).getVisibility());
        // The first point is last Thursday's 5, and the last point is today's 4.
        assertTimeline(tap(history, days, 0, 5), from);
        assertTimeline(tap(history, days, days - 1, 4), week.plusDays(today));
    }

    @Test
    public void periodsStepByWholeWeeksAndMonthsAndNextStopsAtTheCurrentPeriod() throws Exception {
        ApiLoginResponse me = TestSupport.loggedIn(RuntimeEnvironment.getApplication(), "Piet");
        DateTime lastOfOldMonth = DateTime.now().withTimeAtStartOfDay().dayOfWeek().withMinimumValue()
                .dayOfMonth().withMinimumValue().minusMonths(13).dayOfMonth().withMaximumValue();
        postMood(me, lastOfOldMonth.plusHours(23), 2);
        DateTime monday = DateTime.now().withTimeAtStartOfDay().dayOfWeek().withMinimumValue();
        for (int i = 1; i <= 3; i++) postMood(me, monday.minusWeeks(i).plusHours(12), 3);
        ActHistory history = Robolectric.buildActivity(ActHistory.class).setup().get();
        settle(history);
        View prev = history.findViewById(R.id.prev);
        View next = history.findViewById(R.id.next);

        // Steps back without waiting; the label changes at once, before any answers arrive.
        for (int i = 1; i <= 3; i++) {
            prev.performClick();
            DateTime start = monday.minusWeeks(i);
            assertEquals(period(start, start.plusDays(6)), text(history, R.id.current_date));
            assertEquals(View.VISIBLE, next.getVisibility());
        }
        // Only the week shown is plotted, not the weeks stepped through before their answers came.
        settle(history);
        assertEquals(1, seriesPlotted(history));
        // Three steps forward come back to the current week, where next is hidden.
        for (int i = 0; i < 3; i++) next.performClick();
        assertEquals(period(monday, monday.plusDays(6)), text(history, R.id.current_date));
        assertEquals(View.GONE, next.getVisibility());

        // Month mode takes the month the shown week starts in; each step is a whole month, whatever its length.
        ((Spinner) history.findViewById(R.id.period_selector)).setSelection(1);
        TestSupport.waitFor("month mode", () -> text(history, R.id.prev).equals("Previous month"));
        // The first of the month that this week's Monday falls in.
        DateTime month = monday.dayOfMonth().withMinimumValue();
        // Thirteen steps back from this month reach the month whose last day holds the old mood.
        for (int i = 1; i <= 13; i++) {
            prev.performClick();
            DateTime first = month.minusMonths(i);
            assertEquals(period(first, first.dayOfMonth().withMaximumValue()), text(history, R.id.current_date));
        }
        settle(history);
        // The month's length is its last day's number, for example 31, so the mood is point 30 of
        // 31.
        int length = lastOfOldMonth.getDayOfMonth();
        assertTimeline(tap(history, length, length - 1, 2), lastOfOldMonth);
        // One step forward shows the month twelve months back.
        next.performClick();
        DateTime first = month.minusMonths(12);
        assertEquals(period(first, first.dayOfMonth().withMaximumValue()), text(history, R.id.current_date));

        // Back to weeks: the week holding the month's first day.
        ((Spinner) history.findViewById(R.id.period_selector)).setSelection(0);
        TestSupport.waitFor("week mode", () -> text(history, R.id.prev).equals("Previous week"));
        // The Monday on or before the first of that month.
        DateTime start = first.dayOfWeek().withMinimumValue();
        assertEquals(period(start, start.plusDays(6)), text(history, R.id.current_date));
        settle(history);
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void pickedRangeIsSentAsThoseLocalDaysWestOfUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(-5));
        ActPickDate pick = Robolectric.buildActivity(ActPickDate.class).setup().get();
        CalendarPickerView picker = pick.findViewById(R.id.picker);
        DateTime from = DateTime.now().withTimeAtStartOfDay().minusDays(3);
        picker.selectDate(from.toDate());
        picker.selectDate(DateTime.now().toDate());
        pick.findViewById(R.id.button_submit).performClick();
        Intent range = shadowOf(pick).getResultIntent();
        assertEquals(from.getMillis() / 1000, range.getLongExtra(ActPickDate.EXTRA_START, 0));
        // The end extra is the start of today, not its end.
        assertEquals(DateTime.now().withTimeAtStartOfDay().getMillis() / 1000, range.getLongExtra(ActPickDate.EXTRA_END, 0));
    }

    /**
     * Reads the screen's private dataset field by reflection and returns how many series it holds.
     * This stops working if the field is renamed.
     */
    private static int seriesPlotted(ActHistory history) throws ReflectiveOperationException {
        Field dataset = ActHistory.class.getDeclaredField("dataset");
        dataset.setAccessible(true);
        return ((XYMultipleSeriesDataset) dataset.get(history)).getSeriesCount();
    }

    private static void postMood(ApiLoginResponse me, DateTime at, int score) throws Exception {
        // The timestamp is sent in seconds.
        TestSupport.http("POST", "update", me.token, "update[type]", "0", "update[score]", String.valueOf(score),
                "update[is_private]", "1", "update[timestamp]", String.valueOf(at.getMillis() / 1000));
    }

    /** Waits until the history requests have answered and the chart is laid out. */
    private static void settle(ActHistory history) {
        // The Job of the screen's lifecycle scope. Its children are the coroutines launched in
        // that scope.
        Job job = LifecycleOwnerKt.getLifecycleScope(history).getCoroutineContext().get(Job.Key);
        TestSupport.waitFor("history", () -> {
            // Any child still active means an answer is still pending.
            for (Iterator<Job> it = job.getChildren().iterator(); it.hasNext(); ) {
                if (it.next().isActive()) return false;
            }
            // A width above zero means the chart view is laid out, and tap needs its size.
            return ((LinearLayout) history.findViewById(R.id.chart)).getChildAt(0).getWidth() > 0;
        });
    }

    /** Taps the chart where the point of day {@code day} (of {@code days} shown) with this score is drawn; the timeline it opens. */
    private static Intent tap(ActHistory history, int days, int day, double score) {
        View chart = ((LinearLayout) history.findViewById(R.id.chart)).getChildAt(0);
        float d = history.getResources().getDisplayMetrics().density;
        // Insets of 70, 50, 25 and 50 dp are each cut to whole pixels. At density 2.0, left is 140
        // px.
        float left = (int) (70 * d), top = (int) (50 * d);
        float right = chart.getWidth() - (int) (25 * d), bottom = chart.getHeight() - (int) (50 * d);
        // Day 0 sits at the left inset. With 7 days, day 3 is at 3 / 6.5 ≈ 0.46 of the width.
        float x = left + (float) (day / (days - 0.5)) * (right - left);
        // Scores 1 to 5 run from bottom to top. A score of 4 is 0.75 of the height above the
        // bottom.
        float y = bottom - (float) ((score - 1) / 4) * (bottom - top);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper, so the tap is handled and any screen it starts is queued before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the timeline counts: ActMain, still running behind, may start screens of its own.
        Intent timeline = null;
        // Empties the whole queue. The last ActTimeline intent is kept, and null comes back if
        // there is none.
        for (Intent i; (i = shadowOf(history).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ActTimeline.class.getName())) timeline = i;
        }
        return timeline;
    }

    /**
     * A timeline for one day: start at that day's midnight, end 86400 seconds later.
     */
    private static void assertTimeline(Intent intent, DateTime day) {
        assertNotNull("a point opens the timeline", intent);
        assertEquals(day.getMillis() / 1000, intent.getLongExtra("start", 0));
        assertEquals(day.getMillis() / 1000 + DAY, intent.getLongExtra("end", 0));
    }

    /**
     * Both ends use the "dd MMMM" pattern in the default locale.
     */
    private static String period(DateTime from, DateTime to) {
        return DateTimeFormat.forPattern("dd MMMM").print(from) + " - " + DateTimeFormat.forPattern("dd MMMM").print(to);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
