/*
 * startSite must run before a screen opens, because the screen reads the domain setting while it
 * loads. open and the tests then wait through waitUntil, since Robolectric's main looper only runs
 * queued work when it is idled, so posted results never arrive without it.
 */
package com.dorvabex.viralhunt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvabex.viralhunt.activities.ActivityStickersDetailsExternal;
import com.dorvabex.viralhunt.configs.PrefManager;
import com.dorvabex.viralhunt.web.WebStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part, under Robolectric, for the tests and StartApp: serves a site folder through the
 * web stand-in, points the domain setting at it, and opens the screen as Android would.
 */
public final class AppHost {

    public static WebStandIn startSite(String folder) throws IOException {
        WebStandIn site = new WebStandIn(new File(folder));
        // commit() writes at once, so a screen opened right after reads the new domain.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefManager.PREF_NAME, 0).edit()
                .putString(PrefManager.KEY_DOMAIN_NAME, site.url()).commit();
        return site;
    }

    /**
     * Opens the screen and waits until its load ends: the add button or "already added" shows, or a toast.
     * The storage permission request is taken off the started activities, so the next one is the screen's own.
     */
    public static ActivityStickersDetailsExternal open(Intent intent) throws InterruptedException {
        ActivityStickersDetailsExternal screen = Robolectric.buildActivity(ActivityStickersDetailsExternal.class, intent)
                .setup().get();
        shadowOf(screen).getNextStartedActivityForResult();
        View add = screen.findViewById(R.id.add_to_whatsapp_button);
        View added = screen.findViewById(R.id.already_added_text);
        // Either view or any toast ends the wait. A toast left from an earlier open in the same
        // test would also end it, which is why loadErrorsToast resets toasts first.
        waitUntil(() -> add.getVisibility() == View.VISIBLE || added.getVisibility() == View.VISIBLE
                || ShadowToast.getLatestToast() != null);
        return screen;
    }

    public static String text(ActivityStickersDetailsExternal screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done, while Volley, Glide and the AsyncTasks work on their threads. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Waits up to 20 s in total. Each round idles the looper for 10 ms, then sleeps 10 ms so
        // that background threads can post their results.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
        }
    }
}
