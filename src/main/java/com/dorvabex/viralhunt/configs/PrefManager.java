/*
 * Wraps one private SharedPreferences file named by PREF_NAME. AppHost writes KEY_DOMAIN_NAME into
 * this same file to change the site the app reads.
 */
package com.dorvabex.viralhunt.configs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in SharedPreferences.
 */
public class PrefManager {

    public static final String PREF_NAME = "viralhunt";
    // The WordPress site that posts the packs; a run or a test may point it elsewhere.
    public static final String KEY_DOMAIN_NAME = "domain_name";
    public static final String KEY_STICKER_PACK_CATEGORY = "sticker_pack_category";
    private static final String DEFAULT_DOMAIN_NAME = "https://packs.example";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getDomainName() {
        // Falls back to the built-in site when nothing is stored under the key.
        return pref.getString(KEY_DOMAIN_NAME, DEFAULT_DOMAIN_NAME);
    }

    public void setStickerPackCategory(String category) {
        // apply() writes to disk in the background, but reads through this SharedPreferences see
        // the new value at once.
        pref.edit().putString(KEY_STICKER_PACK_CATEGORY, category).apply();
    }
}
