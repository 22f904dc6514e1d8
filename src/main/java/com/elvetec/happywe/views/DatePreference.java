/*
 * Keeps the chosen date as a yyyy-MM-dd string in preferences: the dialog opens a DatePicker set
 * from that string, and a confirmed pick is formatted back, offered to the change listener and, if
 * accepted, persisted and shown as a localized long-date summary.
 */
package com.elvetec.happywe.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A preference whose dialog picks a date. The date is stored as a string in formatter()'s format
 * (e.g. "1980-03-21") and shown as summary in summaryFormatter()'s.
 */
public class DatePreference extends DialogPreference {

    private String date;
    private DatePicker picker;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a new formatter on each call because SimpleDateFormat is not thread-safe; Locale.US
     * keeps the stored digits ASCII on any device.
     */
    public static DateFormat formatter() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Follows the device locale, e.g. "March 21, 1980" in US English.
     */
    public static DateFormat summaryFormatter() {
        return DateFormat.getDateInstance(DateFormat.LONG);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new DatePicker(getContext());
        return picker;
    }

    /**
     * The picker opens on the stored date, or on today when none is stored.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(date)) {
            try {
                // An unparseable string leaves the calendar on today.
                calendar.setTime(formatter().parse(date));
            } catch (ParseException ignored) {
            }
        }
        // Calendar.MONTH is 0-based like DatePicker's month, so it passes through unchanged.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // clear resets the time fields, so the Date is midnight of the picked day.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        String value = formatter().format(calendar.getTime());
        // A listener returning false vetoes the change; nothing is stored and the summary stays.
        if (callChangeListener(value)) {
            setDate(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current date field is the fallback; otherwise the XML default read
        // by onGetDefaultValue is used and persisted.
        setDate(restorePersistedValue ? getPersistedString(date) : (String) defaultValue);
    }

    private void setDate(String value) {
        date = value;
        persistString(value);
        // An empty value leaves the previous summary in place.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            setSummary(summaryFormatter().format(formatter().parse(value)));
        } catch (ParseException e) {
            setSummary(value);
        }
    }
}
