/*
 * Asks WhatsApp's whitelist provider whether it has this app's pack, sending our authority and the
 * pack identifier as query parameters.
 */
package com.dorvabex.viralhunt.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorvabex.viralhunt.StickerContentProvider;

/**
 * Asks WhatsApp whether it already has a pack of this app.
 */
public class WhitelistCheck {

    private static final String CONSUMER_WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String STICKER_APP_AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";
    private static final String QUERY_PATH = "is_whitelisted";
    private static final String QUERY_RESULT_COLUMN_NAME = "result";

    public static boolean isWhitelisted(Context context, String identifier) {
        try {
            // Throws NameNotFoundException when WhatsApp is not installed.
            context.getPackageManager().getPackageInfo(CONSUMER_WHATSAPP_PACKAGE_NAME, 0);
            // The builder URL-encodes both parameter values.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(STICKER_APP_AUTHORITY)
                    .appendPath(QUERY_PATH)
                    .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                    .appendQueryParameter("identifier", identifier)
                    .build();
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                // Returns true only when the first row's result column holds 1. A null cursor, no
                // rows or any other value give false, and a missing column throws into the catch
                // below.
                return cursor != null && cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndexOrThrow(QUERY_RESULT_COLUMN_NAME)) == 1;
            }
        } catch (Exception e) {
            // Any failure, from WhatsApp not being installed to a provider error, counts as not
            // added.
            return false;
        }
    }
}
