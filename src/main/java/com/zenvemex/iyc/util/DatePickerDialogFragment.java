/*
 * Lets the user pick a date for one metadata field of the new request form. The dialog opens on
 * today's date. On confirmation it stores the date in a fixed machine form in the shared request
 * template, and shows it as a locale long date in the bound text field.
 */
package com.zenvemex.iyc.util;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import com.zenvemex.iyc.activity.request.NewRequestActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The three fields come through the constructor and are not put into arguments, so they exist only
 * in the instance the caller built, and the lint check against such constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private Context mContext;
    private String mServiceMetadataCode;
    private EditText mEditText;

    /**
     * context builds the dialog, serviceMetadataCode picks the template entry that receives the
     * value, and editText shows the chosen date.
     */
    public DatePickerDialogFragment(Context context, String serviceMetadataCode, EditText editText) {
        this.mContext = context;
        this.mServiceMetadataCode = serviceMetadataCode;
        this.mEditText = editText;
    }

    /** The system re-creates a shown dialog with this constructor, after a rotation or a restart. */
    public DatePickerDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system, the dialog has lost its field: it closes, and a tap on the
        // field opens it again.
        if (mEditText == null) {
            // With showsDialog off, no dialog is built in onCreateDialog from the null mContext
            // before dismiss runs.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the three values pass
        // through unchanged.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(this.mContext, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // set changes only year, month and day, so hour, minute and second stay at the moment of
        // picking and go into the stored value.
        c.set(year, monthOfYear, dayOfMonth);

        RequestTemplateMetadata requestTemplateMetadata = NewRequestActivity.requestTemplate.getMetadataWithCode(this.mServiceMetadataCode);
        Date date = c.getTime();
        // Z writes a numeric zone offset such as +0100, so the stored text carries the device's
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        requestTemplateMetadata.setValue(format.format(date));

        // The field shows a locale long date, while the template holds the machine form above.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        this.mEditText.setText(dateFormat.format(date));
    }
}
