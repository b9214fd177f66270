package com.ixrivo.septainstant.main.activities;

import android.os.Bundle;
import android.support.v7.app.d_2;

/**
 * Action bar changes apply only when the theme provides one, so i() is checked for null first.
 */
public abstract class BaseActivity extends d_2 {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adjust the action bar, if the theme has one.
        if (i() != null) {
            i().f(false);
            i().a(0.0F);
        }
    }
}
