/*
 * Builds the intent from system properties, either a VIEW intent carrying the link or a post id
 * extra. It opens that intent through AppHost, then prints the title, the count, the description
 * and which of the two end views is showing.
 */
package com.dorvabex.viralhunt;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorvabex.viralhunt.activities.ActivityStickersDetailsExternal;
import com.dorvabex.viralhunt.web.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app's screen as Android would, with Robolectric as the host, and prints what it shows.
 * Not a test (the plain test run skips it): mvn -q test -Dtest=StartApp -Dpost=1, or -Dlink=URL for a
 * deep or dynamic link; -Dsite=FOLDER serves another site than the sample one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Defaults to the sample site folder, relative to the working directory.
        WebStandIn site = AppHost.startSite(System.getProperty("site", "stubs/site"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityStickersDetailsExternal.class);
        // When a link is given, it takes precedence over -Dpost.
        if (System.getProperty("link") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
        } else {
            // Uses post 1 unless -Dpost says otherwise.
            intent.putExtra(ActivityStickersDetailsExternal.STICKER_PACK_ID_WP, System.getProperty("post", "1"));
        }
        ActivityStickersDetailsExternal screen = AppHost.open(intent);
        System.out.println("Title:       " + screen.getSupportActionBar().getTitle());
        System.out.println("Count:       " + AppHost.text(screen, R.id.stickers_count_size));
        System.out.println("Description: " + AppHost.text(screen, R.id.pack_description).trim());
        System.out.println("Add button:  " + shown(screen, R.id.add_to_whatsapp_button));
        System.out.println("Already added to WhatsApp: " + shown(screen, R.id.already_added_text));
        // A toast is printed only when the load ended with one, e.g. for an unknown post.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast:       " + ShadowToast.getTextOfLatestToast());
        }
        site.stop();
    }

    private static boolean shown(ActivityStickersDetailsExternal screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
