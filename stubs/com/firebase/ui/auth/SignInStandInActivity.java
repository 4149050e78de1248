// Stand-in for FirebaseUI Auth's sign-in screen (the sign-in service can't be reached here):
// a plain screen, made in code, where the user types an email and a name and taps "Sign in".
// The user is then signed in to the stand-in FirebaseAuth and the screen returns RESULT_OK;
// Back returns RESULT_CANCELED. It uses the theme and logo the sign-in intent asks for.
// The getters are the host's part (to type and tap).
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInStandInActivity extends Activity {

    private EditText emailField;
    private EditText nameField;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        emailField = new EditText(this);
        emailField.setHint("Email");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField);

        nameField = new EditText(this);
        nameField.setHint("Name");
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        layout.addView(nameField);

        signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        layout.addView(signInButton);

        setContentView(layout);
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        if (email.isEmpty()) {
            emailField.setError("Enter your email");
            return;
        }
        if (name.isEmpty()) {
            nameField.setError("Enter your name");
            return;
        }
        FirebaseAuth.getInstance().signIn(email, name);
        setResult(RESULT_OK);
        finish();
    }

    public EditText getEmailField() {
        return emailField;
    }

    public EditText getNameField() {
        return nameField;
    }

    public Button getSignInButton() {
        return signInButton;
    }
}
