/*
 * Shows the about screen: it inflates the about layout, sets the action bar title, turns on the up
 * arrow while hiding the home icon, and draws the about text in a font loaded from the app's
 * assets.
 */
package com.ixrivo.septainstant.about;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.main.activities.BaseActivity;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setTitle(R.string.about_activity_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The font name must match a file bundled in the assets folder, since createFromAsset has
        // no fallback font.
        Typeface robotoRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Regular.ttf");

        TextView aboutText = findViewById(R.id.about_text);
        aboutText.setTypeface(robotoRegular);
    }
}
