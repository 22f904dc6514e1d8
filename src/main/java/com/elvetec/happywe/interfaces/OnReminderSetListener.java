package com.elvetec.happywe.interfaces;

public interface OnReminderSetListener {
    /**
     * Called when a new reminder is set.
     */
    public void onReminderSet(final int id, final int year, final int month, final int day, final int hour, final int minute, final int second,
                              final int repeatType, final int repeatInterval);
}
