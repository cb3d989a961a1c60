// Stand-in for Google's account chooser: asks for an account name, remembers it and hands it back (back cancels).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setHint("Account name");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String account = name.getText().toString().trim();
            GoogleSignIn.store(this).edit().putString(GoogleSignIn.ACCOUNT, account).commit();
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.ACCOUNT, account));
            finish();
        });
        layout.addView(name);
        layout.addView(ok);
        setContentView(layout);
    }
}
