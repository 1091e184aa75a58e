/*
 * A lazily created, synchronized singleton that passes a key to the Remote Config instance and
 * returns its string value unchanged.
 */
package com.dorvabex.viralhunt.controller;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseWrapper {

    private static FirebaseWrapper mInstance;

    public static synchronized FirebaseWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new FirebaseWrapper();
        }
        return mInstance;
    }

    public String getForceUpdateFromRemoteConfig(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }
}
