// Stand-in for Google Play services auth (the Google account chooser behind the sign-in intent):
// the user types the account's e-mail and name. OK returns RESULT_OK with them as extras; Back
// returns RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with Google");

        final EditText emailInput = new EditText(this);
        emailInput.setHint("E-mail");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText nameInput = new EditText(this);
        nameInput.setHint("Name");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> {
            String email = emailInput.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailInput.setError("Enter an e-mail address");
                return;
            }
            String name = nameInput.getText().toString().trim();
            Intent data = new Intent();
            data.putExtra(EXTRA_EMAIL, email);
            data.putExtra(EXTRA_NAME, name.isEmpty() ? null : name);
            setResult(RESULT_OK, data);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(emailInput);
        layout.addView(nameInput);
        layout.addView(okButton);
        setContentView(layout);
    }
}
