package com.ixrivo.septainstant.main.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Action bar changes apply only when the theme provides one, so getSupportActionBar() is checked for null first.
 */
public abstract class BaseActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adjust the action bar, if the theme has one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setElevation(0.0F);
        }
    }
}
