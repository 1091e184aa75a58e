/*
 * Base activity that asks WhatsApp to enable a pack by identifier, name and this app's provider
 * authority. ActivityStickersDetailsExternal calls it once the pack is saved.
 */
package com.dorvabex.viralhunt.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvabex.viralhunt.R;
import com.dorvabex.viralhunt.StickerContentProvider;

/**
 * Asks WhatsApp to add a pack, which it then reads from StickerContentProvider.
 */
public class AddStickerPackActivityExternal extends AppCompatActivity {

    private static final int ADD_PACK = 200;

    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.setPackage("com.whatsapp");
        intent.putExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_ID, identifier);
        intent.putExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_AUTHORITY, StickerContentProvider.AUTHORITY);
        intent.putExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_NAME, stickerPackName);
        try {
            // The intent is started for a result under ADD_PACK, so WhatsApp's answer comes back
            // with that request code.
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the action, the user sees the update toast and nothing
            // else happens.
            Toast.makeText(this, R.string.add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
        }
    }
}
