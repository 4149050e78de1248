/*
 * Shows the credits layout and nothing more; it keeps no state and takes no input.
 */
package com.calvidex.myfuelcheckrelease;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Plain screen that shows the credits text.
 */
public class CreditsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
    }
}
