/*
 * A full-screen dialog fragment that creates a new CustomField definition or edits one passed in
 * through setCustomField, which must be called before the view is built for its values to appear.
 * onCreateView binds the views and wires the listeners, then either fills the form from that field
 * or starts with the STRING type. Choosing a type in the spinner calls applyFieldType, which shows
 * only the controls that suit the type and records it in fieldType. Validation, the format preview
 * and save all read fieldType. Save validates, copies the form into the field and hands it to the
 * listener set by setSaveListener before dismissing.
 */
package com.alvevik.collections.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.alvevik.collections.core.PermissionListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.model.CustomField;
import com.alvevik.collections.core.model.FieldType;
import com.alvevik.collections.core.utils.CollectionUiHelper;

import java.util.GregorianCalendar;

public class AddCustomFieldDialog extends AppCompatDialogFragment {
    private Toolbar toolbar;
    private TextInputEditText nameField;
    private TextInputEditText maxField;
    private TextInputEditText minField;
    private TextInputEditText formatField;

    private AppCompatEditText selectionField;
    private AppCompatCheckBox mandatoryCheck;
    private AppCompatCheckBox barcodeCheck;
    private AppCompatCheckBox showInListCheck;
    private AppCompatCheckBox printableCheck;
    private AppCompatCheckBox showTimeCheck;
    private AppCompatCheckBox restockCheck;
    private AppCompatCheckBox updateWithQuantityCheck;
    private AppCompatCheckBox updateWhenSavedCheck;
    private AppCompatCheckBox showTotalCheck;

    private TextInputLayout nameLayout;
    private TextInputLayout maxLayout;
    private TextInputLayout minLayout;

    private AppCompatSpinner typeSpinner;

    /**
     * The type currently applied to the form. Only applyFieldType changes it, so it stays in step
     * with which controls are visible.
     */
    private FieldType fieldType = FieldType.STRING;

    /**
     * Null means a new field is being created. Otherwise this object is edited in place by save.
     */
    private CustomField customField;
    private PermissionListener saveListener;

    /**
     * Clears the old errors first, so each call reports only the current problems. It returns
     * false for a blank name or for min greater than max. Unparseable min or max text is cleared
     * rather than reported, so it never blocks saving.
     */
    private boolean validateInput() {
        boolean isValid;

        // Min and max count only for number types with non-blank text. For other types the hidden
        // fields are ignored whatever they hold.
        boolean canHaveMin = fieldType.isNumberType() && !CollectionUiHelper.isTextBlank(minField);
        boolean canHaveMax = fieldType.isNumberType() && !CollectionUiHelper.isTextBlank(maxField);
        boolean isInteger = fieldType == FieldType.INTEGER;
        Number min = null;
        Number max = null;
        isValid = true;
        minLayout.setError(null);
        maxLayout.setError(null);
        nameLayout.setError(null);

        if (CollectionUiHelper.isTextBlank(nameField)) {
            nameLayout.setError(getString(R.string.error_custom_name_empty));
            isValid = false;
        }

        if (canHaveMin) {
            try {
                min = Double.valueOf(minField.getText().toString());
                // Rewrites the text in normal form. On DECIMAL "5" becomes "5.0", and on INTEGER
                // "7.9" becomes "7".
                setNumberText(minField, isInteger, min);
            } catch (NumberFormatException nfe) {
                //Field must contain number, but doesn't. Clear it.
                canHaveMin = false;
                minField.setText("");
            }
        }

        if (canHaveMax) {
            try {
                max = Double.valueOf(maxField.getText().toString());
                setNumberText(maxField, isInteger, max);
            } catch (NumberFormatException nfe) {
                //Field must contain number, but doesn't. Clear it.
                canHaveMax = false;
                maxField.setText("");
            }
        }

        //Min shouldn't be larger than max
        if (canHaveMax && canHaveMin && min.doubleValue() > max.doubleValue()) {
            maxLayout.setError(getString(R.string.error_custom_max_min));
            isValid = false;
        }

        return isValid;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_add_custom_field, container, true);

        v.findViewById(R.id.button_close).setOnClickListener(view -> {
            dismiss();
        });

        v.findViewById(R.id.button_save).setOnClickListener(view -> {
            save();
        });

        //Make the example hyperlink clickable
        ((TextView) v.findViewById(R.id.field_custom_example_help)).setMovementMethod(LinkMovementMethod.getInstance());

        nameField = v.findViewById(R.id.input_custom_field_name);
        minField = v.findViewById(R.id.input_custom_field_min);
        maxField = v.findViewById(R.id.input_custom_field_max);
        formatField = v.findViewById(R.id.input_custom_field_format);
        // Each edit formats a sample value for the current type, with the field name as the second
        // argument, and shows the result in a toast at the top. For example, "%d units" on INTEGER
        // shows "123 units", and "%2$s: %1$s" on STRING shows the name followed by "A Value".
        formatField.addTextChangedListener(new TextWatcher() {
            // Keeps the previous toast so fast typing replaces it instead of queueing a toast per
            // keystroke.
            Toast lastToast;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String format = editable.toString();
                // A blank format shows no preview at all.
                if (!CollectionUiHelper.isBlank(format)) {
                    String theNum;
                    try {
                        switch (fieldType) {
                            case INTEGER:
                                int sampleNum = 123;
                                theNum = String.format(format, sampleNum,nameField.getText());
                                break;
                            case CURRENCY:
                            case DECIMAL:
                                theNum = String.format(format, Math.PI, nameField.getText());
                                break;
                            case DATE:
                                // Dates are previewed with the current time.
                                GregorianCalendar sampleCal = new GregorianCalendar();
                                theNum = String.format(format, sampleCal, nameField.getText());
                                break;
                            case SELECTION:
                                theNum = String.format(format, "A List Item", nameField.getText());
                                break;
                            case STRING:
                            default:
                                theNum = String.format(format, "A Value",nameField.getText());
                        }
                    } catch (Exception e) {
                        theNum = getString(R.string.error_format);
                    }
                    //Cancel the last toast shown so it disappears immediately
                    if (lastToast != null) {
                        lastToast.cancel();
                        lastToast = null;
                    }
                    Toast t = Toast.makeText(getContext(), theNum, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP, 0, 0);
                    t.show();
                    lastToast = t;
                }
            }
        });

        mandatoryCheck = v.findViewById(R.id.field_custom_mandatory);
        barcodeCheck = v.findViewById(R.id.field_custom_barcode);
        showInListCheck = v.findViewById(R.id.field_custom_show_in_list);
        printableCheck = v.findViewById(R.id.field_custom_is_printable);
        showTimeCheck = v.findViewById(R.id.field_custom_show_time);
        restockCheck = v.findViewById(R.id.field_custom_restock);
        showTotalCheck = v.findViewById(R.id.field_custom_show_total);
        updateWithQuantityCheck = v.findViewById(R.id.field_custom_update_with_quantity);
        updateWhenSavedCheck = v.findViewById(R.id.field_custom_update_when_saved);
        selectionField = v.findViewById(R.id.field_custom_selection);

        // Checking this clears update-when-saved, which in turn runs that box's listener with
        // false and re-enables mandatory.
        updateWithQuantityCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            //Only one of these can be checked
            if (isChecked) {
                updateWhenSavedCheck.setChecked(false);
            }
        });

        // Update-when-saved and mandatory are exclusive as well. Checking this box clears and
        // disables mandatory, and unchecking it enables mandatory again.
        updateWhenSavedCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            //Only one of these can be checked
            if (isChecked) {
                updateWithQuantityCheck.setChecked(false);
                mandatoryCheck.setChecked(false);
            }

            mandatoryCheck.setEnabled(!isChecked);
        });

        nameLayout = v.findViewById(R.id.field_custom_name);
        minLayout = v.findViewById(R.id.field_custom_min);
        maxLayout = v.findViewById(R.id.field_custom_max);
        typeSpinner = v.findViewById(R.id.field_spinner_type);
        // The adapter lists FieldType.values() in declaration order, so a spinner position equals
        // the type's ordinal. onItemSelected relies on this through values()[position], and
        // populateFields relies on it through ordinal().
        typeSpinner.setAdapter(new ArrayAdapter<FieldType>(getContext(), android.R.layout.simple_spinner_dropdown_item, FieldType.values()));
        toolbar = v.findViewById(R.id.toolbar2);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.i("Custom", "User selected " + position);
                Log.i("Custom", "User selected " + FieldType.values()[position]);
                applyFieldType(FieldType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Without a field to edit, the form starts as STRING, which shows the barcode box and
        // hides the number, date and selection controls.
        if (customField != null) {
            populateFields();
        } else {
            applyFieldType(FieldType.STRING);
        }

        return v;
    }

    /**
     * Needs the views bound by onCreateView. It applies the stored type first, so the matching
     * controls are visible before their values are set.
     */
    private void populateFields() {
        toolbar.setTitle(getString(R.string.heading_edit_custom_field));
        applyFieldType(customField.getType());

        nameField.setText(customField.getName());
        maxField.setText(customField.getMax());
        minField.setText(customField.getMin());
        mandatoryCheck.setChecked(customField.isMandatory());
        barcodeCheck.setChecked(customField.isBarcode());
        showInListCheck.setChecked(customField.isShowInList());
        printableCheck.setChecked(customField.isPrintable());
        showTimeCheck.setChecked(customField.isShowTime());
        restockCheck.setChecked(customField.isRestock());
        showTotalCheck.setChecked(customField.isShowTotal());
        // These setChecked calls run the listeners wired earlier. A stored field with
        // update-when-saved on therefore ends with mandatory unchecked and disabled, and if both
        // update flags are stored, only update-when-saved stays checked.
        updateWithQuantityCheck.setChecked(customField.isUpdateOnQuantityChange());
        updateWhenSavedCheck.setChecked(customField.isUpdateWhenSaved());
        selectionField.setText(customField.getSelections());
        typeSpinner.setSelection(customField.getType().ordinal());
        // A stored format also runs the preview watcher, so a toast appears when an existing field
        // with a format opens.
        if (customField.getFormat() != null) formatField.setText(customField.getFormat());
    }

    /**
     * INTEGER keeps only the whole part through longValue, which truncates toward zero, so -2.5
     * becomes "-2". Other types use the Number's own string, such as "2.5".
     */
    private void setNumberText(EditText inField, boolean isInteger, Number value) {
        if (isInteger) {
            inField.setText(value.longValue() + "");
        } else {
            inField.setText(value + "");
        }
    }

    /**
     * Nothing is saved or dismissed while validation fails; the errors stay shown on the layouts.
     */
    private void save() {
        if (!validateInput()) return;

        CustomField field = customField;
        if (field == null) {
            field = new CustomField();
            // A new field's id is the current time in milliseconds, as text.
            field.setId(String.valueOf(System.currentTimeMillis()));
        }

        field.setType(fieldType);
        // Min and max are written only for number types. An edited field whose type changes away
        // from a number keeps its earlier min and max.
        if (field.getType().isNumberType()) {
            field.setMax(maxField.getText().toString());
            field.setMin(minField.getText().toString());
        }
        // The checkboxes are read whether or not they are visible, so a box hidden by
        // applyFieldType still saves whatever state it was left in.
        field.setMandatory(mandatoryCheck.isChecked());
        field.setShowInList(showInListCheck.isChecked());
        field.setIsPrintable(printableCheck.isChecked());
        field.setName(nameField.getText().toString());
        field.setShowTime(showTimeCheck.isChecked());
        field.setShowTotal(showTotalCheck.isChecked());
        field.setRestock(restockCheck.isChecked());
        field.setBarcode(barcodeCheck.isChecked());

        // Blank selection and format text are stored as null rather than as empty strings, and the
        // format is trimmed.
        if (!CollectionUiHelper.isTextBlank(selectionField)) {
            field.setSelections(selectionField.getText().toString());
        } else {
            field.setSelections(null);
        }

        field.setUpdateOnQuantityChange(updateWithQuantityCheck.isChecked());
        field.setUpdateWhenSaved(updateWhenSavedCheck.isChecked());

        if (!CollectionUiHelper.isTextBlank(formatField)) {
            field.setFormat(formatField.getText().toString().trim());
        } else {
            field.setFormat(null);
        }


        // The listener is optional, but the dialog is dismissed after a valid save either way.
        if (saveListener != null) {
            saveListener.onPermissionGranted(field);
        }

        dismiss();
    }

    /**
     * Each type shows min, max, restock and total for number types, show-time and the two update
     * options for date types, barcode only for STRING, and the selection list only for SELECTION.
     * Hidden controls keep their state.
     */
    private void applyFieldType(FieldType type) {
        if (type.isNumberType()) {
            maxLayout.setVisibility(View.VISIBLE);
            minLayout.setVisibility(View.VISIBLE);
        } else {
            maxLayout.setVisibility(View.GONE);
            minLayout.setVisibility(View.GONE);
        }
        showTimeCheck.setVisibility((type.isDateType()) ? View.VISIBLE : View.GONE);
        restockCheck.setVisibility((type.isNumberType()) ? View.VISIBLE : View.GONE);
        showTotalCheck.setVisibility((type.isNumberType()) ? View.VISIBLE : View.GONE);
        barcodeCheck.setVisibility((type == FieldType.STRING) ? View.VISIBLE : View.GONE);
        updateWithQuantityCheck.setVisibility((type.isDateType()) ? View.VISIBLE : View.GONE);
        updateWhenSavedCheck.setVisibility((type.isDateType()) ? View.VISIBLE : View.GONE);
        selectionField.setVisibility((FieldType.SELECTION == type) ? View.VISIBLE : View.GONE);
        // Set last, after the visibility changes, so validation and save see the new type.
        fieldType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the app theme with no title, giving a full-screen form.
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog that ignores the back key, so the form closes through its close and save
        // buttons instead.
        class MyFullScreenDialog extends AppCompatDialog {
            public MyFullScreenDialog(Context context, int theme) {
                super(context, theme);
            }

            @Override
            public void onBackPressed() {
                // Ignore presses of the back key
            }
        }

        // return the subclass to disable user from back-pressing
        return new MyFullScreenDialog(getActivity(), getTheme());
    }

    /**
     * Must be called before the view is created for the form to be filled with this field.
     */
    public void setCustomField(CustomField customField) {
        this.customField = customField;
    }

    public void setSaveListener(PermissionListener listener) {
        this.saveListener = listener;
    }
}
