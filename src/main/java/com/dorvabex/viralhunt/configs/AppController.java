/*
 * Sets up Fresco and Hawk once per process before any activity runs. It keeps a static reference
 * so other code can reach the preferences and the shared request queue.
 */
package com.dorvabex.viralhunt.configs;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.orhanobut.hawk.Hawk;

/**
 * The Application: sets up Fresco and Hawk, and hands out the app's preferences and its one Volley
 * queue.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private PrefManager pref;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        mInstance = this;
        Fresco.initialize(this);
        Hawk.init(this).build();
        pref = new PrefManager(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public PrefManager getPrefManger() {
        return pref;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The Volley queue is created on first use and built on the application context, so it is
        // not tied to any activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(req);
    }
}
