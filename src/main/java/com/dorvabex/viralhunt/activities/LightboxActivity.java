/*
 * Full-screen viewer opened from the sticker grid. It reads the URL list and the index from the
 * intent and hands the chosen URL to Fresco.
 */
package com.dorvabex.viralhunt.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvabex.viralhunt.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Shows one sticker of a post full size: the one at photoPosition of photosList.
 */
public class LightboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightbox);
        ArrayList<String> photosList = getIntent().getStringArrayListExtra("photosList");
        // Falls back to the first sticker when no position is sent.
        int photoPosition = getIntent().getIntExtra("photoPosition", 0);
        SimpleDraweeView image = findViewById(R.id.lightbox_image);
        image.setImageURI(photosList.get(photoPosition));
    }
}
