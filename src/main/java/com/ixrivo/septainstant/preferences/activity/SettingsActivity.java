/*
 * Hosts the settings screen inside BaseActivity by committing a fragment transaction when the
 * activity is created.
 */
package com.ixrivo.septainstant.preferences.activity;

import android.os.Bundle;

import app.settings.SettingsFragment;

import com.ixrivo.septainstant.main.activities.BaseActivity;

/**
 * Preferences screen; shows SettingsFragment as its content.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, including recreation, so a new SettingsFragment replaces
        // whatever the fragment manager restored.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
