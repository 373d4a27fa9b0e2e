/*
 * Date picker dialog that opens at the date from setDate, or today when none is set, and passes
 * the chosen date to the listener from setDateListener.
 */
package com.alvevik.collections.core.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Calendar date;
    private DatePickerDialog.OnDateSetListener dateListener;

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setDateListener(DatePickerDialog.OnDateSetListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = date == null ? Calendar.getInstance() : date;
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getContext(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The listener is cleared after its first call, so only one selection is delivered. The
        // month is zero-based, as Calendar gives it.
        if (dateListener != null) {
            dateListener.onDateSet(view, year, month, day);
            dateListener = null;
        }
    }
}
