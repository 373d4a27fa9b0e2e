// Stand-in for the Mobile Vision sample's barcode camera screen
// (com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity): there is no camera,
// so the barcode is typed. The "AutoFocus" and "UseFlash" extras set up the camera and are not
// needed here. OK returns CommonStatusCodes.SUCCESS with the Barcode in the "Barcode" extra; Back
// returns RESULT_CANCELED with no data.
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Barcode");

        final EditText codeInput = new EditText(this);
        codeInput.setHint("Barcode");
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);

        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            String code = codeInput.getText().toString().trim();
            if (code.isEmpty()) {
                codeInput.setError("Enter the barcode");
                return;
            }
            Barcode barcode = new Barcode();
            barcode.rawValue = code;
            Intent data = new Intent();
            data.putExtra("Barcode", barcode);
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(codeInput);
        layout.addView(okButton);
        setContentView(layout);
    }
}
