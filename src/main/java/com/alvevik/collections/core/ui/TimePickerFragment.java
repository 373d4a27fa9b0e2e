/*
 * Shows a time picker preset from a supplied Calendar or the current time, in 24-hour mode when
 * the device uses it. The chosen hour and minute go to the listener set through setListener.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Calendar calendar;
    private TimePickerDialog.OnTimeSetListener userListener;

    /**
     * Must be set before the dialog is created; only its hour of day and minute are read, and this
     * class does not change it.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener userListener) {
        this.userListener = userListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Without a calendar the picker opens at the current local time.
        Calendar instance = (calendar != null) ? calendar : Calendar.getInstance();
        int minute = instance.get(Calendar.MINUTE);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        boolean is24Hours = DateFormat.is24HourFormat(getContext());

        return new TimePickerDialog(getContext(), this, hour, minute, is24Hours);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int min) {
        // With no listener set, the chosen time is dropped.
        if (userListener != null) {
            userListener.onTimeSet(timePicker, hour, min);
        }
    }
}
