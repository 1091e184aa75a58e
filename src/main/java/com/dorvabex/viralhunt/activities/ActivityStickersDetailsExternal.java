/*
 * Shows one sticker pack fetched from a remote posts endpoint and lets the user save its images to
 * app storage and add the pack through the inherited addStickerPackToWhatsApp. onCreate takes a
 * post id from a Firebase dynamic link or an intent extra, and loadStickerPackExternal fills the
 * Post in stickerPack, which drives the preview grid, the header views and, unless the screen came
 * from a link, a short share link. initRecyclerViewAndOtherData then starts GetStickers, whose
 * onListLoaded callback builds StickerPack objects, stores them with Hawk and picks
 * selectedStickerPack by identifier. The add button relies on selectedStickerPack: on first use it
 * downloads the tray and sticker images with Glide, writes them under path, and adds the pack once
 * every sticker is saved. A background whitelist check, run again on each resume, swaps the button
 * for an already-added notice.
 */
package com.dorvabex.viralhunt.activities;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.dorvabex.viralhunt.R;
import com.dorvabex.viralhunt.SplashActivity;
import com.dorvabex.viralhunt.configs.AppConst;
import com.dorvabex.viralhunt.configs.AppController;
import com.dorvabex.viralhunt.controller.FirebaseWrapper;
import com.dorvabex.viralhunt.model.Sticker;
import com.dorvabex.viralhunt.model.StickerPack;
import com.dorvabex.viralhunt.utils.BottomFadingRecyclerView;
import com.dorvabex.viralhunt.utils.GetStickers;
import com.dorvabex.viralhunt.utils.GlideApp;
import com.dorvabex.viralhunt.utils.LinkBuilder;
import com.dorvabex.viralhunt.utils.RecyclerTouchListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStickersDetailsExternal extends AddStickerPackActivityExternal implements GetStickers.Callbacks {

    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";
    public static final String EXTRA_SHOW_UP_BUTTON = "show_up_button";
    public static final String EXTRA_STICKERPACK = "stickerpack";
    /**
     * Intent extra key holding the post id; onCreate reads it only when no dynamic link came with
     * the intent.
     */
    public static final String STICKER_PACK_ID_WP = "stickers_pack_identifier";

    private static final int ADD_PACK = 200;
    private static final String TAG = ActivityStickersDetailsExternal.class.getSimpleName();
    /**
     * True once a dynamic link was resolved; it hides the share menu, skips creating a short link
     * and makes back navigation restart the splash screen.
     */
    boolean incomingFromDeeplink = false;
    /**
     * Count of stickers saved in the current download run; every Glide target in loadStickerImages
     * shares it, and downloadStickersFirst resets it.
     */
    int stickerNumber = 0;
    /**
     * The pack parsed from the GetStickers JSON whose identifier matches stickerPack's extra
     * field; null until onListLoaded finds a match.
     */
    private StickerPack selectedStickerPack;
    /**
     * Static so SaveImage, SaveTrayImage and the file check in onListLoaded all use the same base
     * folder; onCreate sets it under the app's internal files directory.
     */
    public static String path;
    String android_play_store_link;
    ArrayList<String> strings;
    List<String> mDownloadFiles;
    List<String> mEmojis;
    private String linkToShare;
    private final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * The Post built from the posts endpoint response; it feeds the grid adapter, the header
     * views, the share link and the lightbox.
     */
    public Post stickerPack;
    public Post stickerPackExt;
    /**
     * Filled once per onListLoaded run; the index used there to attach stickers assumes the list
     * starts empty.
     */
    ArrayList<StickerPack> stickerPacks = new ArrayList<>();
    List<Sticker> mStickers;
    private FirebaseAnalytics mFirebaseAnalytics;
    private WPStickerPreviewAdapter stickerPreviewAdapter;
    /**
     * Starts at 0, so the first measured column count always differs and is applied.
     */
    private int numColumns;
    private BottomFadingRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private TextView stickers_count_size;
    private TextView pack_description;
    private SimpleDraweeView trayImage;
    private ShimmerFrameLayout mShimmerViewContainer;
    private FrameLayout adViewContainer;
    private AdView adView;
    private View divider;
    private TextView pack_name;
    private FrameLayout download_button_dummy, add_to_whatsapp_button;
    private ProgressDialog dialog;
    /**
     * True after a download run has started, or when the whitelist check reports the pack as
     * added; it decides whether the add button downloads first or adds straight away.
     */
    private boolean isAlreadyDownloaded = false;
    private BaseTarget target;
    private String jsonFileURLCat;
    private View alreadyAddedText, addButton;
    private WhiteListCheckAsyncTask whiteListCheckAsyncTask;

    /**
     * Recomputes the column count on every global layout of the grid; setNumColumns ignores values
     * that have not changed.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener pageLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Column count is the grid width divided by the fixed cell size, rounded down; for
            // example a 1080 px grid with 240 px cells gives 4 columns.
            setNumColumns(recyclerView.getWidth() / recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size));
        }
    };
    private final RecyclerView.OnScrollListener dividerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateDivider(recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateDivider(recyclerView);
        }

        private void updateDivider(RecyclerView recyclerView) {
            // A vertical offset above 0 means the list has been scrolled away from its top, so the
            // divider separates the header from the scrolled content.
            boolean showDivider = recyclerView.computeVerticalScrollOffset() > 0;
            // The divider is looked up only in initRecyclerViewAndOtherData, so scroll events
            // before that find it null.
            if (divider != null) {
                divider.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers_details_ext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);

        // Get the dynamic link from Firebase
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        // Success with null data means the intent carried no dynamic link; that
                        // case is handled by the deepLink == null branch below.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            String deepLinkPath = deepLink.toString();
                            // Takes everything after the last '='; for a link ending in "id=42"
                            // the id is "42", and with no '=' at all the whole link string is
                            // used.
                            String storyId = deepLinkPath.substring(deepLinkPath.lastIndexOf("=") + 1);
                            Log.e("Deep  ", "deepLink : " + storyId);

                            // A link ending in '=' gives an empty id, so nothing is requested,
                            // although the flag below is still set.
                            if (storyId != null && !storyId.isEmpty()) {
                                // Builds the posts endpoint address by filling in the domain
                                // stored in preferences and the id; the Volley response then fills
                                // stickerPack.
                                String jsonFileUrlCat = "_DOMAIN_/wp-json/wp/v2/posts/_STORY_ID_/".replace("_DOMAIN_", AppController.getInstance().getPrefManger().getDomainName()).replace("_STORY_ID_", storyId);
                                loadStickerPackExternal(jsonFileUrlCat);
                            }
                            // Page was opened from a deep link
                            incomingFromDeeplink = true;
                        }
                        // Manual launch path: when the extra is absent as well, nothing is loaded
                        // and the shimmer keeps running.
                        if (deepLink == null) {
                            //If no Deeplink is found i.e. launched manually
                            if (getIntent().getStringExtra(STICKER_PACK_ID_WP) != null) {
                                String storyId = getIntent().getStringExtra(STICKER_PACK_ID_WP);
                                String jsonFileUrlCat = "_DOMAIN_/wp-json/wp/v2/posts/_STORY_ID_/".replace("_DOMAIN_", AppController.getInstance().getPrefManger().getDomainName()).replace("_STORY_ID_", storyId);
                                loadStickerPackExternal(jsonFileUrlCat);
                                incomingFromDeeplink = false;
                            }
                        }
                    }


                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "getDynamicLink:onFailure", e);
            }
        });

        // Fades this screen in to match the fade used when leaving it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was installed on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        adViewContainer = findViewById(R.id.ad_container);
        // The ad view is created in code and placed in the container so initAds can give it an
        // adaptive size before loading.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adViewContainer.addView(adView);
        initAds();


        stickers_count_size = findViewById(R.id.stickers_count_size);
        pack_description = findViewById(R.id.pack_description);
        trayImage = findViewById(R.id.tray_image);
        download_button_dummy = findViewById(R.id.download_button_dummy);
        add_to_whatsapp_button = findViewById(R.id.add_to_whatsapp_button);
        alreadyAddedText = findViewById(R.id.already_added_text);
        // One column is a placeholder; pageLayoutListener sets the real span count once the grid
        // has been measured.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView = findViewById(R.id.sticker_list);


        // The dummy button shows until onListLoaded or updateAddUI decides; INVISIBLE keeps the
        // real button's space in the layout.
        download_button_dummy.setVisibility(View.VISIBLE);
        add_to_whatsapp_button.setVisibility(View.INVISIBLE);

        stickerPacks = new ArrayList<>();

        // A single path built from the files directory, shared by every save and by the existence
        // check in onListLoaded.
        path = getFilesDir() + "/stickers_asset";
        mStickers = new ArrayList<>();
        mEmojis = new ArrayList<>();
        mDownloadFiles = new ArrayList<>();
        // One empty string, and this same list instance is handed to every Sticker that
        // onListLoaded builds.
        mEmojis.add("");

        // Needs to ask for runtime permission
        getPermissions();
        // Cannot be cancelled by the user; it is dismissed when the last sticker has been saved
        // or when a sticker fails to load.
        dialog = new ProgressDialog(ActivityStickersDetailsExternal.this, R.style.MyProgressDialogTheme);
        dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        dialog.setMessage("Downloading Stickers...");

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The grid adapter is built from the same Post, so a grid position is also an
                // index into getMultiImages.
                Intent intent = new Intent(getApplicationContext(), LightboxActivity.class);
                intent.putExtra("photosList", stickerPack.getMultiImages());
                intent.putExtra("photoPosition", position);
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // The handler reads selectedStickerPack; the button only becomes visible through
        // updateAddUI, whose check starts after onListLoaded has set that field.
        add_to_whatsapp_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, selectedStickerPack.identifier);
                params.putString("item_list", selectedStickerPack.name);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sticker_pack");
                mFirebaseAnalytics.logEvent("add_to_whatsapp_button_ext", params);

                // Downloads on the first click of a run; later clicks, or a pack the whitelist
                // check reports as added, go straight to adding.
                if (!isAlreadyDownloaded) {
                    downloadStickersFirst();
                } else {
                    addStickerPackToWhatsApp(selectedStickerPack.identifier, selectedStickerPack.name);
                }


            }

        });

    }

    /**
     * Starts the tray image load and every sticker load at once, then shows the blocking dialog.
     * Only the sticker loads advance the counter that ends the run, so the tray image may still be
     * saving when the pack is added.
     */
    private void downloadStickersFirst() {

        target = new BaseTarget<BitmapDrawable>() {

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
            }

            @Override
            public void onResourceReady(@NonNull BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {

                Bitmap bmSrc = resource.getBitmap();

                // The tray image goes on a fixed 96 by 96 transparent canvas.
                Bitmap bmDest = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);

                Matrix matrix = new Matrix();

                Canvas canvas = new Canvas(bmDest);
                canvas.drawColor(Color.TRANSPARENT);

                // Centre the tray image on the canvas
                matrix.postTranslate(canvas.getWidth() / 2 - bmSrc.getWidth() / 2, canvas.getHeight() / 2 - bmSrc.getHeight() / 2);
                // The matrix only translates, so the source is not scaled: an 80 px square lands
                // at offset (8, 8), and one larger than 96 px is cropped evenly on each side.
                canvas.drawBitmap(bmSrc, matrix, null);
                // The bitmap is written under the pack's tray folder with a normalised file name;
                // see SaveTrayImage.
                SaveTrayImage(bmDest, selectedStickerPack.trayImageFile, selectedStickerPack.identifier);

            }

            // Asking for SIZE_ORIGINAL makes Glide decode at the source's own dimensions, so the
            // centring maths works on true pixel sizes.
            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
            }

            // Nothing to remove, because getSize answers at once and keeps no reference to the
            // callback.
            @Override
            public void removeCallback(@NonNull SizeReadyCallback cb) {

            }
        };
        GlideApp.with(getApplicationContext()).load("http://storage.googleapis.com/packs.example/stickers/" + selectedStickerPack.trayImageFile)
                .into(target);

        // The dialog cannot be cancelled, so the screen stays blocked until loadStickerImages
        // dismisses it on completion or on the first failure.
        dialog.show();

        // Each run counts from zero; an earlier failed run may have left a partial count behind.
        stickerNumber = 0;
        loadStickerImages();

    }


    /**
     * Android calls this before showing the menu; the share item depends on whether the screen was
     * opened from a link.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (incomingFromDeeplink) {
            MenuItem item = menu.findItem(R.id.share);
            item.setEnabled(false);
            // Returning false keeps the menu from being shown, so a screen opened from a link
            // offers no share, matching createDynamicLink, which builds no short link in that
            // case.
            return false;
        } else {
            MenuItem item = menu.findItem(R.id.share);
            item.setEnabled(true);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_sticker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Awesome Sticker Pack");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Download *Sticker Packs App* to share such awesome stickers. Click Below to download this sticker pack\n " + linkToShare);
            // setPackage limits the intent to one installed app, so the chooser offers only that
            // target.
            sendIntent.setPackage("com.whatsapp");
            startActivity(Intent.createChooser(sendIntent, "Sharing Option"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Returns an adaptive banner size for the current orientation that spans the full screen
     * width.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts pixels to density-independent units: 1080 px at density 3.0 gives a 360 dp
        // banner.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth);
    }


    /**
     * Runs from the Volley response once stickerPack has been filled; it binds the grid and header
     * and then starts fetching the pack's sticker JSON.
     */
    private void initRecyclerViewAndOtherData() {
        recyclerView.setLayoutManager(layoutManager);

        // Each call adds another layout and scroll listener; setNumColumns and the divider update
        // tolerate repeated calls.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(pageLayoutListener);

        recyclerView.addOnScrollListener(dividerScrollListener);
        divider = findViewById(R.id.divider);

        // The adapter is created once and bound to the Post current at that moment.
        if (stickerPreviewAdapter == null) {
            stickerPreviewAdapter = new WPStickerPreviewAdapter(
                    getLayoutInflater(),
                    R.drawable.sticker_error,
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size),
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding),
                    stickerPack);

            recyclerView.setAdapter(stickerPreviewAdapter);
        }

        getSupportActionBar().setTitle(stickerPack.getName());
        // Stores the category with spaces turned into underscores, so "Funny Cats" is saved as
        // "Funny_Cats".
        AppController.getInstance().getPrefManger().setStickerPackCategory(stickerPack.getCategory().replace(" ", "_"));
        stickers_count_size.setText(stickerPack.getMultiImages().size() + " Stickers");
        // The post content is HTML, rendered here as styled text.
        pack_description.setText(Html.fromHtml(stickerPack.getDescription()));

        // The tray preview uses the featured thumbnail URL, which is null when the response had
        // none.
        trayImage.setImageURI(stickerPack.getImage());
        // getValue returns the remote value or the default from AppConst, and parseInt requires
        // that string to be a decimal integer.
        int latestAppVersion = Integer.parseInt(getValue("latest_version", AppConst.defaultMap));

        Log.d(TAG, "checkAppUpdate: latestAppVersion: " + latestAppVersion);

        // The JSON file name is the pack identifier held in the Post's extra field, with ".json"
        // appended.
        jsonFileURLCat = "https://storage.googleapis.com/packs.example/json/app/" + stickerPack.getExtraField() + ".json";

        Log.d(TAG, "jsonFileURLCat: " + jsonFileURLCat);

        // The activity is passed both as context and as the callbacks receiver, so the downloaded
        // text arrives in onListLoaded.
        new GetStickers(ActivityStickersDetailsExternal.this, ActivityStickersDetailsExternal.this, jsonFileURLCat).execute();
    }

    /**
     * Fetches one post as JSON with Volley and copies its fields into a new Post. On success it
     * fills the screen, requests a share link and hides the shimmer; a parse failure or a network
     * error only shows a toast, leaving the shimmer visible.
     */
    private void loadStickerPackExternal(String jsonFileURLCat) {
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, jsonFileURLCat,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ArrayList<String> stickerList = new ArrayList<>();

                        try {
                            String id = response.getString("id");
                            String name = response.getString("title");
                            String description = response.getString("content");
                            // The value is not kept, but getString still throws JSONException when
                            // the key is absent, so the response must carry it.
                            response.getString("tray_image_file");
                            String category = response.getString("category");
                            String identifier = response.getString("identifier");

                            stickerPack = new Post();
                            // The id arrives as a string and is stored as an int;
                            // createDynamicLink later puts it into the share link.
                            stickerPack.setId(Integer.parseInt(id));
                            stickerPack.setName(name);
                            stickerPack.setCategory(category);
                            stickerPack.setDescription(description);
                            stickerPack.setExtraField(identifier);
                            // isNull is true both for a missing key and for a JSON null, and
                            // either case leaves the Post without an image.
                            if (!response.isNull("featured_image_thumbnail_url")) {
                                String stickerImage = response.getString("featured_image_thumbnail_url");
                                stickerPack.setImage(stickerImage);
                            } else {
                                stickerPack.setImage(null);
                            }

                            // Reads the fixed keys sticker_1 to sticker_20 and skips missing ones,
                            // so keys 1, 2 and 4 give a three-item list in that order.
                            for (int i = 1; i <= 20; i++) {
                                if (!response.isNull("sticker_" + i)) {
                                    String sticker = response.getString("sticker_" + i);
                                    stickerList.add(sticker);
                                }
                            }

                            // With no sticker keys at all, the Post's image list is not set.
                            if (stickerList.size() > 0) {
                                //set this stickerlist as the array
                                stickerPack.setMultiImages(stickerList);
                            }

                            // Fill the sticker list and the other views with the loaded pack
                            initRecyclerViewAndOtherData();
                            // By now incomingFromDeeplink is already final, since onCreate set it
                            // right after queueing this request.
                            createDynamicLink();
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e(TAG, "Volley Error: " + error.getMessage());
                        Toast.makeText(getApplicationContext(), getString(R.string.splash_error), Toast.LENGTH_LONG).show();

                    }
                }
        );
        // Disables Volley's response cache so each opening fetches the post fresh.
        postRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Looks a key up in remote config through FirebaseWrapper and falls back to the default map
     * when the remote value is null or empty.
     */
    public String getValue(String forKey, HashMap<String, Object> defaultMap) {
        String value = FirebaseWrapper.getInstance().getForceUpdateFromRemoteConfig(forKey);

        Log.d(TAG, "before getValue: forKey: " + forKey + " value: " + value);

        if (TextUtils.isEmpty(value)) {
            // The cast assumes the default map stores this key as a String.
            value = (String) defaultMap.get(forKey);
        }

        Log.d(TAG, "getValue: forKey: " + forKey + " value: " + value);

        return value;
    }

    /**
     * Builds a long dynamic link pointing at this post's id, with social preview fields from the
     * Post, and asks Firebase to shorten it. The short link arrives later, in the completion
     * listener.
     */
    private void createDynamicLink() {
        // A screen opened from a link does not create a share link of its own.
        if (!incomingFromDeeplink) {
            String deepLink = "http://packs.example/app/?id=" + stickerPack.getId();

            LinkBuilder linkBuilder = new LinkBuilder();
            linkBuilder.setDomain("links.example");
            linkBuilder.setLink(deepLink);
            linkBuilder.setSt(stickerPack.getName()); //Social Title
            linkBuilder.setSd(stickerPack.getDescription()); //Social Description
            linkBuilder.setSi(stickerPack.getImage()); //Social Image
            linkBuilder.setApn("whatsapp.stickers.wastickerapps.maker");
            linkBuilder.setAmv("1");
            linkBuilder.setIbi("com.example.ios");
            linkBuilder.setImv("1");

            // LinkBuilder assembles the long link from the domain, the target and the parameters
            // set above.
            String link = linkBuilder.build();

            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(Uri.parse(link))
                    .buildShortDynamicLink()
                    .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                            // On failure linkToShare keeps its previous value, which is null on
                            // the first attempt.
                            if (task.isSuccessful()) {
                                // Short link created
                                Uri shortLink = task.getResult().getShortLink();

                                linkToShare = shortLink.toString();
                            }
                        }
                    });
        }

    }

    /**
     * Starts one Glide load per sticker of selectedStickerPack, all running side by side. Each
     * success saves a 512 by 512 image and counts it, and the success that brings the count to the
     * pack's size ends the run and adds the pack.
     */
    private void loadStickerImages() {
        // Set before any image has arrived, so a later click on the add button skips downloading
        // and adds straight away, unless a sticker fails to load.
        isAlreadyDownloaded = true;
        for (Sticker sticker : selectedStickerPack.getStickers()) {

            BaseTarget target = new BaseTarget<BitmapDrawable>() {

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                }

                @Override
                public void onResourceReady(@NonNull BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {

                    Bitmap bmSrc = resource.getBitmap();

                    // Stickers go on a fixed 512 by 512 transparent canvas and, as with the tray
                    // image, are centred without scaling.
                    Bitmap bmDest = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

                    Matrix matrix = new Matrix();

                    Canvas canvas = new Canvas(bmDest);
                    canvas.drawColor(Color.TRANSPARENT);

                    // Centre the sticker on the canvas
                    matrix.postTranslate(canvas.getWidth() / 2 - bmSrc.getWidth() / 2, canvas.getHeight() / 2 - bmSrc.getHeight() / 2);
                    canvas.drawBitmap(bmSrc, matrix, null);
                    SaveImage(bmDest, sticker.imageFileName, selectedStickerPack.identifier);

                    // Glide delivers results on the main thread, so the increments happen one at a
                    // time; with three stickers the count goes 1, 2, 3 and the third result
                    // finishes the run.
                    stickerNumber++;
                    if (stickerNumber == selectedStickerPack.getStickers().size()) {
                        // The isShowing check means the pack is added once per run, and not at all
                        // once a failure has dismissed the dialog.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            add_to_whatsapp_button.setVisibility(View.VISIBLE);
                            addStickerPackToWhatsApp(selectedStickerPack.identifier, selectedStickerPack.name);
                        }
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // The counter can no longer reach the total, so the run ends here and the next
                    // click downloads again.
                    isAlreadyDownloaded = false;
                    // Only the first failure of a run shows the toast; later failures find the
                    // dialog already dismissed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void getSize(@NonNull SizeReadyCallback cb) {
                    // Same as the tray target: decode at source size so the centring uses real
                    // dimensions.
                    cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                }

                @Override
                public void removeCallback(@NonNull SizeReadyCallback cb) {

                }
            };
            GlideApp.with(getApplicationContext()).load("http://storage.googleapis.com/packs.example/stickers/" + sticker.imageFileName)
                    .into(target);
        }
    }

    /**
     * Writes a sticker bitmap as WEBP to path/identifier/image_name, replacing any existing file.
     * Exceptions while writing are printed, not thrown, so callers carry on as though the save
     * succeeded.
     */
    public void SaveImage(Bitmap finalBitmap, String image_name, String identifier) {

        String savedPath = path + "/" + identifier;

        File file = new File(savedPath);

        File myFile = new File(file, image_name);
        // Compares canonical paths, so a name such as "../x" that resolves outside the base folder
        // returns here without writing anything.
        if (!isInsideFolder(new File(path), myFile)) {
            return;
        }
        // Creates the pack folder only after the path check has passed.
        file.mkdirs();
        if (myFile.exists())
            myFile.delete();
        try {
            FileOutputStream out = new FileOutputStream(myFile);
            // WEBP at quality 90 is lossy.
            finalBitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the tray bitmap as PNG to path/identifier/tray, under a normalised name, replacing
     * any existing file; write errors are printed.
     */
    private void SaveTrayImage(Bitmap finalBitmap, String image_name, String identifier) {

        String savedPath = path + "/" + identifier;

        File file = new File(savedPath + "/" + "tray");

        // Removes every ".png", turns spaces into underscores and adds one ".png" back, so "my
        // tray.png" becomes "my_tray.png" and "icon" becomes "icon.png".
        image_name = image_name.replace(".png", "").replace(" ", "_") + ".png";
        File myFile = new File(file, image_name);
        if (!isInsideFolder(new File(path), myFile)) {
            return;
        }
        file.mkdirs();
        if (myFile.exists())
            myFile.delete();
        try {
            FileOutputStream out = new FileOutputStream(myFile);
            // PNG is lossless, so Android ignores the quality value of 40.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 40, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the write permission, and if it is missing requests read and write together
     * under request code 1.
     */
    private void getPermissions() {

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    1
            );
        }

    }

    /**
     * Applies a new span count and redraws the grid only when the count changes; skipping equal
     * values avoids redrawing on every layout pass, since this is called on each global layout.
     */
    private void setNumColumns(int numColumns) {
        if (this.numColumns != numColumns) {
            layoutManager.setSpanCount(numColumns);
            this.numColumns = numColumns;
            if (stickerPreviewAdapter != null) {
                stickerPreviewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the JSON text from GetStickers. It builds one StickerPack per entry, stores each
     * pack's stickers and the whole pack list with Hawk, selects the pack whose identifier matches
     * the Post's extra field, starts the whitelist check, and hides the dummy button when the
     * first sticker file is not on disk.
     */
    @Override
    public void onListLoaded(String response, boolean isCached) {
        if (response != null) {
            try {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    android_play_store_link = jsonObject.getString("android_play_store_link");
                    // optJSONArray returns null when the key is missing; the length call then
                    // throws, and the outer catch ends parsing with nothing selected.
                    JSONArray stickerPacksArray = jsonObject.optJSONArray("sticker_packs");
                    for (int x = 0; x < stickerPacksArray.length(); x++) {
                        JSONObject currentdata = stickerPacksArray.getJSONObject(x);
                        stickerPacks.add(new StickerPack(
                                currentdata.getString("identifier"),
                                currentdata.getString("name"),
                                currentdata.getString("publisher"),
                                getLastBitFromUrl(currentdata.getString("tray_image_file")).replace(" ", "_"),
                                currentdata.getString("publisher_email"),
                                currentdata.getString("publisher_website"),
                                currentdata.getString("privacy_policy_website"),
                                currentdata.getString("license_agreement_website"),
                                currentdata.getString("image_data_version"),
                                currentdata.getBoolean("avoid_cache"),
                                android_play_store_link
                        ));
                        JSONArray stickersArray = currentdata.getJSONArray("stickers");
                        for (int y = 0; y < stickersArray.length(); y++) {
                            JSONObject specificSticker = stickersArray.getJSONObject(y);
                            // Each Sticker gets only the file name, which SaveImage later uses as
                            // its file name, while mDownloadFiles gets the full value.
                            mStickers.add(new Sticker(getLastBitFromUrl(specificSticker.getString("image_file")), mEmojis));
                            mDownloadFiles.add(specificSticker.getString("image_file"));
                        }
                        // mStickers is reused for every pack, so it is saved under the pack
                        // identifier, read back into the pack at index x, and cleared before the
                        // next pack.
                        Hawk.put(currentdata.getString("identifier"), mStickers);
                        // Index x matches the pack just added only because stickerPacks starts
                        // empty.
                        stickerPacks.get(x).setStickers(Hawk.get(currentdata.getString("identifier"), new ArrayList()));
                        mStickers.clear();
                    }
                    Hawk.put("sticker_packs", stickerPacks);
                    // The loop variable shadows the field, so this.stickerPack is the Post; when
                    // several packs share the identifier, the last one wins.
                    for (StickerPack stickerPack : Hawk.get("sticker_packs", new ArrayList<StickerPack>())) {
                        if (stickerPack.identifier.equals(this.stickerPack.getExtraField())) {
                            selectedStickerPack = stickerPack;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The whitelist check runs only when a matching pack was found, which is also the only way
        // the add button becomes visible.
        if (selectedStickerPack != null) {
            whiteListCheckAsyncTask = new WhiteListCheckAsyncTask(this);
            whiteListCheckAsyncTask.execute(selectedStickerPack);
        }

        try {
            // With no matching pack, selectedStickerPack is null and this line lands in the catch
            // below, leaving the dummy button unchanged.
            Sticker selectedSticker = selectedStickerPack.getStickers().get(0);
            String fileToCheckForExternalStorage = path + "/" + selectedStickerPack.identifier + "/" + selectedSticker.imageFileName;
            File file = new File(fileToCheckForExternalStorage);
            // Only the first sticker is checked; its absence is taken to mean the pack has not
            // been saved here.
            if (!file.exists()) {
                download_button_dummy.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException ne) {
            //Sticker Pack not downloaded
        }
    }


    /**
     * Returns the last path segment without any query string: "a/b/pic.webp?v=2" gives "pic.webp".
     * A string with no slash does not match and is returned unchanged.
     */
    private static String getLastBitFromUrl(final String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling such
     * as "stickers_asset2" from counting as inside "stickers_asset", and any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File candidate) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return candidate.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mShimmerViewContainer.startShimmer();
        // Runs the check again on each return, so the button reflects a pack added while this
        // screen was in the background.
        if (selectedStickerPack != null) {
            whiteListCheckAsyncTask = new WhiteListCheckAsyncTask(this);
            whiteListCheckAsyncTask.execute(selectedStickerPack);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShimmerViewContainer.stopShimmer();
        // Cancelling stops onPostExecute from running, so no UI update arrives while the screen is
        // paused.
        if (whiteListCheckAsyncTask != null && !whiteListCheckAsyncTask.isCancelled()) {
            whiteListCheckAsyncTask.cancel(true);
        }
    }

    /**
     * Whitelisted means the pack is already added: the add button is replaced by the notice, and
     * later clicks would skip downloading. The dummy button is hidden in both cases.
     */
    private void updateAddUI(Boolean isWhitelisted) {
        if (isWhitelisted) {
            isAlreadyDownloaded = true;
            add_to_whatsapp_button.setVisibility(View.GONE);
            alreadyAddedText.setVisibility(View.VISIBLE);
            download_button_dummy.setVisibility(View.INVISIBLE);
        } else {
            add_to_whatsapp_button.setVisibility(View.VISIBLE);
            alreadyAddedText.setVisibility(View.GONE);
            download_button_dummy.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // A screen opened from a link may have no screen of this app under it, so the splash
        // screen is started in a new task with the top cleared.
        if (incomingFromDeeplink) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    /**
     * Runs the whitelist lookup off the main thread and hands the result to updateAddUI.
     */
    static class WhiteListCheckAsyncTask extends AsyncTask<StickerPack, Void, Boolean> {
        /**
         * A weak reference, so a pending task does not keep a destroyed activity in memory.
         */
        private final WeakReference<ActivityStickersDetailsExternal> stickerPackDetailsActivityWeakReference;

        WhiteListCheckAsyncTask(ActivityStickersDetailsExternal stickerPackDetailsActivity) {
            this.stickerPackDetailsActivityWeakReference = new WeakReference<>(stickerPackDetailsActivity);
        }

        /**
         * Runs on a background thread; it returns false when the activity has been collected and
         * otherwise asks WhitelistCheck about the first pack's identifier.
         */
        @Override
        protected final Boolean doInBackground(StickerPack... stickerPacks) {
            StickerPack stickerPack = stickerPacks[0];
            final ActivityStickersDetailsExternal stickerPackDetailsActivity = stickerPackDetailsActivityWeakReference.get();
            if (stickerPackDetailsActivity == null) {
                return false;
            }
            return WhitelistCheck.isWhitelisted(stickerPackDetailsActivity, stickerPack.identifier);
        }

        /**
         * Runs on the main thread, and only when the task was not cancelled; it does nothing if
         * the activity is gone.
         */
        @Override
        protected void onPostExecute(Boolean isWhitelisted) {
            final ActivityStickersDetailsExternal stickerPackDetailsActivity = stickerPackDetailsActivityWeakReference.get();
            if (stickerPackDetailsActivity != null) {
                stickerPackDetailsActivity.updateAddUI(isWhitelisted);
            }
        }
    }
}
