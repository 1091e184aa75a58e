/*
 * Runs one fetch per instance. doInBackground reads the whole body and stores it as the kept copy
 * under its URL, then onPostExecute passes the text and the flag to the callback. An AsyncTask
 * runs only once, so each load needs a new instance.
 */
package com.dorvabex.viralhunt.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the text at a URL off the main thread and hands it to {@link Callbacks#onListLoaded} on the
 * main thread. The last text fetched from each URL is kept: when a fetch fails, that copy is handed on
 * with isCached true, or null when there is none.
 */
public class GetStickers extends AsyncTask<Void, Void, String> {

    private static final String TAG = GetStickers.class.getSimpleName();
    private final SharedPreferences copies;
    private final Callbacks callbacks;
    private final String url;
    private boolean isCached = false;

    public GetStickers(Context context, Callbacks callbacks, String url) {
        // Kept copies live in their own preferences file, keyed by the full URL, so two URLs never
        // share a copy.
        this.copies = context.getApplicationContext().getSharedPreferences("sticker_lists", Context.MODE_PRIVATE);
        this.callbacks = callbacks;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8");
            // Only a full, successful read replaces the kept copy.
            copies.edit().putString(url, text).apply();
            return text;
        } catch (IOException e) {
            Log.w(TAG, "Fetch failed, handing on the kept copy of " + url, e);
            // The flag is set even when there is no copy, so a first fetch that fails gives null
            // with isCached true.
            isCached = true;
            return copies.getString(url, null);
        }
    }

    @Override
    protected void onPostExecute(String text) {
        callbacks.onListLoaded(text, isCached);
    }

    public interface Callbacks {
        void onListLoaded(String response, boolean isCached);
    }
}
