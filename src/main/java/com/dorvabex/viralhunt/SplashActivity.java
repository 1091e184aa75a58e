/*
 * Inflates activity_splash and nothing more; when a screen opened from a link is closed with back,
 * it starts this activity again.
 */
package com.dorvabex.viralhunt;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: a plain screen with the app's name. The rest of the app is not in this code.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
