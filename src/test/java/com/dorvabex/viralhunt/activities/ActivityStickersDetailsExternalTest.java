/*
 * Robolectric tests that drive ActivityStickersDetailsExternal end to end against the sample site
 * served by WebStandIn. They cover loading by post id or link, load errors, GetStickers' kept
 * copy, sharing, the lightbox, adding to WhatsApp and reading the pack back through
 * StickerContentProvider, a failed sticker download, name checks on save, and the already-added
 * state. A new site starts before each test and stops after it.
 */
package com.dorvabex.viralhunt.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvabex.viralhunt.AppHost;
import com.dorvabex.viralhunt.R;
import com.dorvabex.viralhunt.SplashActivity;
import com.dorvabex.viralhunt.StickerContentProvider;
import com.dorvabex.viralhunt.configs.PrefManager;
import com.dorvabex.viralhunt.utils.GetStickers;
import com.dorvabex.viralhunt.web.WebStandIn;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityStickersDetailsExternalTest {

    /**
     * Prefix of the sticker image URLs in the sample pack. The lightbox test builds its expected
     * URLs from it.
     */
    private static final String STICKERS = "https://storage.googleapis.com/packs.example/stickers/";
    /**
     * A pack list URL that the sample site answers. Its body is compared with the matching file
     * under stubs/site.
     */
    private static final String PACK_LIST = "https://storage.googleapis.com/packs.example/json/app/funny_cats.json";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private WebStandIn site;

    @Before
    public void startSite() throws Exception {
        // Sets the domain setting before each test, so every screen opened reads the sample site.
        site = AppHost.startSite("stubs/site");
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Builds the explicit intent with only the post id extra, as StartApp does when no link is
     * given.
     */
    private static Intent post(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityStickersDetailsExternal.class)
                .putExtra(ActivityStickersDetailsExternal.STICKER_PACK_ID_WP, id);
    }

    @Test
    public void opensPackFromPostId() throws Exception {
        // Post 1 of the sample site is the Funny Cats pack, with three stickers in category
        // Funny_Animals.
        ActivityStickersDetailsExternal screen = AppHost.open(post("1"));

        assertEquals("Funny Cats", screen.getSupportActionBar().getTitle());
        assertEquals("3 Stickers", AppHost.text(screen, R.id.stickers_count_size));
        assertEquals("Three cats in three colours.", AppHost.text(screen, R.id.pack_description).trim());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.sticker_list)).getAdapter().getItemCount());
        // Opening a pack also stores its category in preferences.
        assertEquals("Funny_Animals", screen.getSharedPreferences(PrefManager.PREF_NAME, 0)
                .getString(PrefManager.KEY_STICKER_PACK_CATEGORY, null));
        // No WhatsApp package is installed here, so WhitelistCheck returns false and the add
        // button shows instead of the already-added text.
        assertEquals(View.GONE, screen.findViewById(R.id.shimmer_view_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_to_whatsapp_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.already_added_text).getVisibility());
    }

    @Test
    public void loadErrorsToast() throws Exception {
        // The sample site has no post 404, so the load ends in the splash_error toast.
        AppHost.open(post("404"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.splash_error), ShadowToast.getTextOfLatestToast());

        // A post without its category
        File posts = new File(temporaryFolder.getRoot(), "wp-json/wp/v2/posts");
        posts.mkdirs();
        // The post has a title, content, tray and identifier, and the load is expected to end in
        // msg_unknown_error rather than splash_error.
        Files.write(new File(posts, "2").toPath(), ("{\"id\": 2, \"title\": \"t\", \"content\": \"c\", "
                + "\"tray_image_file\": \"t.png\", \"identifier\": \"i\"}").getBytes(StandardCharsets.UTF_8));
        // Starting this second site points the domain setting at the temporary folder for the next
        // open.
        WebStandIn other = AppHost.startSite(temporaryFolder.getRoot().getPath());
        // Clears the first toast so that the wait in open ends only on the new one.
        ShadowToast.reset();
        AppHost.open(post("2"));
        other.stop();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getStickersHandsOnKeptCopyWhenFetchFails() throws Exception {
        List<Object[]> loads = new ArrayList<>();
        // Records each callback's text and flag in call order.
        GetStickers.Callbacks callbacks = (response, isCached) -> loads.add(new Object[]{response, isCached});
        new GetStickers(RuntimeEnvironment.getApplication(), callbacks, PACK_LIST).execute();
        // The first fetch must finish and store its copy before the site stops.
        AppHost.waitUntil(() -> loads.size() == 1);
        // With the site down, both later fetches fail: the pack list URL has a kept copy and the
        // never-fetched URL has none.
        site.stop();
        new GetStickers(RuntimeEnvironment.getApplication(), callbacks, PACK_LIST).execute();
        new GetStickers(RuntimeEnvironment.getApplication(), callbacks, STICKERS + "never_fetched.json").execute();
        // AsyncTask's default executor runs tasks one at a time in start order, so the two results
        // arrive in that order.
        AppHost.waitUntil(() -> loads.size() == 3);

        String list = new String(Files.readAllBytes(new File("stubs/site/packs.example/json/app/funny_cats.json").toPath()),
                StandardCharsets.UTF_8);
        // Expected results: fresh text with false, then the same text from the copy with true,
        // then null with true.
        assertArrayEquals(new Object[]{list, false}, loads.get(0));
        assertArrayEquals(new Object[]{list, true}, loads.get(1));
        assertArrayEquals(new Object[]{null, true}, loads.get(2));
    }

    @Test
    public void opensPackFromDynamicLinkWithoutShareAndBackGoesToSplash() throws Exception {
        // The link parameter carries the post URL for id 1, encoded so that its own ? and = stay
        // inside the value.
        String longLink = "https://links.example/?link=" + Uri.encode("http://packs.example/app/?id=1") + "&apn=x";
        ActivityStickersDetailsExternal screen = AppHost.open(
                new Intent(Intent.ACTION_VIEW, Uri.parse(longLink), RuntimeEnvironment.getApplication(), ActivityStickersDetailsExternal.class));

        assertEquals("Funny Cats", screen.getSupportActionBar().getTitle());
        // A screen opened from a link has no share item.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        // Back from a link-opened screen starts SplashActivity in a new, cleared task and finishes
        // the screen instead of just returning.
        screen.onBackPressed();
        Intent splash = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, splash.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharesDynamicLinkToPost() throws Exception {
        ActivityStickersDetailsExternal screen = AppHost.open(post("1"));
        MenuItem share = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        // Share is enabled once the post has loaded.
        assertTrue(share.isEnabled());
        screen.onOptionsItemSelected(share);

        // Sharing goes through a chooser that wraps a plain-text send aimed at WhatsApp.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("com.whatsapp", send.getPackage());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is the last space-separated word of the shared text.
        String link = text.substring(text.lastIndexOf(' ') + 1);
        // Resolving that link through Firebase Dynamic Links gives back the post URL that opens
        // post 1.
        assertEquals("http://packs.example/app/?id=1", FirebaseDynamicLinks.getInstance()
                .getDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).getResult().getLink().toString());
    }

    @Test
    public void tapOnStickerOpensItInLightbox() throws Exception {
        ActivityStickersDetailsExternal screen = AppHost.open(post("1"));
        RecyclerView grid = screen.findViewById(R.id.sticker_list);
        // The second cell, at adapter position 1.
        View cell = grid.getChildAt(1);
        // The centre of the cell in the grid's coordinates, which is where findChildViewUnder
        // looks.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point count as a single tap for the
        // GestureDetector in RecyclerTouchListener, which reports position 1.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(LightboxActivity.class.getName(), intent.getComponent().getClassName());
        // The lightbox receives the whole URL list and the tapped index, not a single URL.
        assertEquals(Arrays.asList(STICKERS + "1.webp", STICKERS + "2.webp", STICKERS + "3.webp"),
                intent.getStringArrayListExtra("photosList"));
        assertEquals(1, intent.getIntExtra("photoPosition", -1));
        LightboxActivity lightbox = Robolectric.buildActivity(LightboxActivity.class, intent).setup().get();
        SimpleDraweeView image = lightbox.findViewById(R.id.lightbox_image);
        // The Fresco controller's text includes its image URI, which is how the test sees which
        // URL was loaded.
        assertTrue(image.getController().toString().contains(STICKERS + "2.webp"));
    }

    @Test
    public void addsPackToWhatsAppWhichReadsItFromProvider() throws Exception {
        ActivityStickersDetailsExternal screen = AppHost.open(post("1"));
        // The click starts the download. The wait ends once the add intent has started and the
        // tray file exists.
        screen.findViewById(R.id.add_to_whatsapp_button).performClick();
        File pack = new File(screen.getFilesDir(), "stickers_asset/funny_cats");
        File tray = new File(pack, "tray/tray.png");
        AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null && tray.exists());

        // The first Firebase Analytics log line is the add button event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("add_to_whatsapp_button_ext"));
        // The progress dialog is closed before WhatsApp is asked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.getAction());
        assertEquals("funny_cats", add.getStringExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_ID));
        assertEquals(StickerContentProvider.AUTHORITY, add.getStringExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_AUTHORITY));
        assertEquals("Funny Cats", add.getStringExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_NAME));
        // The tray is saved as a 96 px square PNG and each sticker as a 512 px square WebP.
        assertImage(tray, "\u0089PNG", 96);
        for (String sticker : new String[]{"1.webp", "2.webp", "3.webp"}) {
            assertImage(new File(pack, sticker), "RIFF", 512);
        }

        // WhatsApp's part
        ContentResolver resolver = screen.getContentResolver();
        // WhatsApp builds its provider URIs from the authority extra it received.
        String provider = "content://" + add.getStringExtra(ActivityStickersDetailsExternal.EXTRA_STICKER_PACK_AUTHORITY);
        // The metadata row comes from the pack that the add step saved in Hawk.
        try (Cursor metadata = resolver.query(Uri.parse(provider + "/metadata/funny_cats"), null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals("Funny Cats", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("Viral Hunt", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("tray.png", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon")));
            // avoidCache false goes out as 0.
            assertEquals(0, metadata.getInt(metadata.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
        }
        try (Cursor stickers = resolver.query(Uri.parse(provider + "/stickers/funny_cats"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            // Rows keep the pack's sticker order, so the last one is 3.webp.
            assertTrue(stickers.moveToLast());
            assertEquals("3.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
        }
        for (String file : new String[]{"tray/tray.png", "2.webp"}) {
            // The URI names the tray by its bare file name, while the file lies in the tray
            // subfolder. The provider maps one to the other.
            String name = file.replace("tray/", "");
            try (InputStream in = resolver.openInputStream(Uri.parse(provider + "/stickers_asset/funny_cats/" + name))) {
                // The bytes served must equal the saved file.
                assertArrayEquals(Files.readAllBytes(new File(pack, file).toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void stickerThatFailsToLoadEndsDownloadAndNextTapDownloadsAgain() throws Exception {
        ActivityStickersDetailsExternal screen = AppHost.open(post("1"));
        // A storage folder holding every sample sticker except 2.webp.
        File stickers = temporaryFolder.newFolder("packs.example", "stickers");
        for (String file : new String[]{"tray.png", "1.webp", "3.webp"}) {
            Files.copy(new File("stubs/site/packs.example/stickers", file).toPath(), new File(stickers, file).toPath());
        }
        // While this server runs, sticker downloads are expected to read from this folder, so
        // fetching 2.webp fails.
        WebStandIn storage = new WebStandIn(temporaryFolder.getRoot());
        screen.findViewById(R.id.add_to_whatsapp_button).performClick();
        AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A failed sticker closes the dialog, shows msg_unknown_error and never asks WhatsApp.
        assertEquals(screen.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());

        // With 2.webp now present, a second click must download again rather than stay stuck.
        Files.copy(new File("stubs/site/packs.example/stickers/2.webp").toPath(), new File(stickers, "2.webp").toPath());
        screen.findViewById(R.id.add_to_whatsapp_button).performClick();
        AppHost.waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        storage.stop();
        // After the retry, the missing sticker is on disk.
        assertTrue(new File(screen.getFilesDir(), "stickers_asset/funny_cats/2.webp").exists());
    }

    /**
     * Checks that the file starts with the given header text and decodes to a size by size bitmap.
     * The bytes are read as ISO-8859-1, so each byte maps to exactly one char.
     */
    private static void assertImage(File file, String format, int size) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).startsWith(format));
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
    }

    @Test
    public void refusesStickerNameLeavingFolderAndAddWithoutWhatsApp() {
        // Built with no intent. Only the two direct calls below are under test.
        ActivityStickersDetailsExternal screen = Robolectric.buildActivity(ActivityStickersDetailsExternal.class).setup().get();
        // A file name that climbs out of the pack folder must write nothing and must not even
        // create stickers_asset.
        screen.SaveImage(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), "../../escaped.webp", "funny_cats");
        assertFalse(new File(screen.getFilesDir(), "escaped.webp").exists());
        assertFalse(new File(screen.getFilesDir(), "stickers_asset").exists());

        // With activity checks on, starting an intent that nothing handles throws
        // ActivityNotFoundException. addStickerPackToWhatsApp turns that into the update toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        screen.addStickerPackToWhatsApp("funny_cats", "Funny Cats");
        assertEquals(screen.getString(R.string.add_pack_fail_prompt_update_whatsapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packWhatsAppHasShowsAlreadyAdded() throws Exception {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing the package lets WhitelistCheck's package lookup pass, and the provider below
        // answers its query.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        Robolectric.setupContentProvider(WhitelistProvider.class, "com.whatsapp.provider.sticker_whitelist_check");
        ActivityStickersDetailsExternal screen = AppHost.open(post("1"));

        // The pack is whitelisted, so the already-added text replaces the add button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.already_added_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.add_to_whatsapp_button).getVisibility());
    }

    /** WhatsApp's whitelist provider: it has this app's pack funny_cats. */
    public static class WhitelistProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            // Returns 1 only for the exact path, the identifier funny_cats and this app's
            // authority, so the test fails if WhitelistCheck sends any of them wrong.
            cursor.addRow(new Object[]{uri.getPath().equals("/is_whitelisted") && "funny_cats".equals(uri.getQueryParameter("identifier"))
                    && StickerContentProvider.AUTHORITY.equals(uri.getQueryParameter("authority")) ? 1 : 0});
            return cursor;
        }

        /**
         * WhitelistCheck never uses the other calls, so they return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
