// Stand-in for Firebase Remote Config (not served here). With no server nothing is ever fetched, so every
// key answers "", as the real one does for a key that it has no value for.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return "";
    }
}
