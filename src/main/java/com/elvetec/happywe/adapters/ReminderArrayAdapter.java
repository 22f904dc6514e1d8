/*
 * Shows reminders as a zero-padded time followed by the short names of the weekdays they are set
 * for, in Monday-first order. Weekday names come from the default locale's DateFormatSymbols and
 * are reordered once in the constructor. bindView then pairs them by index with the seven day
 * views and the seven day flags.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvetec.happywe.models.Reminder;

import java.text.DateFormatSymbols;

import nl.talvarix.happywe.R;

public class ReminderArrayAdapter extends ArrayAdapter<Reminder> {

    private int mResId;
    private String[] mDayStrings;
    private int mNormalColor;
    private int mActiveColor;

    public ReminderArrayAdapter(Context context, int resource) {
        super(context, resource);
        mDayStrings = new String[7];

        // getShortWeekdays is indexed by the Calendar constants, Sunday at 1 through Saturday at
        // 7, with index 0 unused, so taking indices 2 to 7 and then 1 gives Monday through Sunday.
        String[] daysOfTheWeek = DateFormatSymbols.getInstance().getShortWeekdays();
        mDayStrings[0] = daysOfTheWeek[2];
        mDayStrings[1] = daysOfTheWeek[3];
        mDayStrings[2] = daysOfTheWeek[4];
        mDayStrings[3] = daysOfTheWeek[5];
        mDayStrings[4] = daysOfTheWeek[6];
        mDayStrings[5] = daysOfTheWeek[7];
        mDayStrings[6] = daysOfTheWeek[1];

        mNormalColor = context.getResources().getColor(R.color.semidarkgray);
        mActiveColor = context.getResources().getColor(R.color.primary);

        mResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(mResId, parent, false);

        }
        bindView(position, convertView);

        return convertView;
    }

    private void bindView(final int position, final View v) {

        final Reminder reminder = getItem(position);

        final TextView time = (TextView) v.findViewById(R.id.time);

        final TextView[] dayViews = {
                (TextView) v.findViewById(R.id.day_monday),
                (TextView) v.findViewById(R.id.day_tuesday),
                (TextView) v.findViewById(R.id.day_wednesday),
                (TextView) v.findViewById(R.id.day_thursday),
                (TextView) v.findViewById(R.id.day_friday),
                (TextView) v.findViewById(R.id.day_saturday),
                (TextView) v.findViewById(R.id.day_sunday)
        };

        // Hour and minute are padded to two digits; for example, 7 and 5 give "07:05".
        time.setText(String.format("%02d:%02d", reminder.hour, reminder.minute));

        // Uses the same Monday-first order as mDayStrings and dayViews, so index i refers to the
        // same weekday in all three arrays.
        int[] days = new int[7];
        days[0] = reminder.monday;
        days[1] = reminder.tuesday;
        days[2] = reminder.wednesday;
        days[3] = reminder.thursday;
        days[4] = reminder.friday;
        days[5] = reminder.saturday;
        days[6] = reminder.sunday;

        for (int i = 0; i < days.length; i++) {
            // Any flag above zero shows that day in bold, followed by a space, in the active
            // colour. Other days are hidden, so only the selected days appear.
            if (days[i] > 0) {
                dayViews[i].setText(Html.fromHtml(String.format("<strong>%s</strong> ", mDayStrings[i])));
                dayViews[i].setTextColor(mActiveColor);
                dayViews[i].setVisibility(View.VISIBLE);
            } else {
                dayViews[i].setVisibility(View.GONE);
            }
        }
    }
}
