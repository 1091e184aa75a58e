package com.dorvabex.viralhunt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dorvabex.viralhunt.model.Sticker;
import com.dorvabex.viralhunt.model.StickerPack;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Serves WhatsApp the packs that ActivityStickersDetailsExternal saved in Hawk under "sticker_packs",
 * and the images it saved under files/stickers_asset/<identifier> (the tray in "tray").
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * The add intent and WhitelistCheck both send this value, so WhatsApp queries back through
     * this exact authority.
     */
    public static final String AUTHORITY = "com.dorvabex.viralhunt.stickercontentprovider";

    private static final int METADATA_CODE_FOR_SINGLE_PACK = 1;
    private static final int STICKERS_CODE = 2;
    private static final int STICKERS_ASSET_CODE = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * matches exactly one segment, so a metadata URI with an extra segment matches
        // nothing and query() throws.
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_CODE_FOR_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS_CODE);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET_CODE);
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here, because the pack list is read from Hawk on every request.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        // The pack is looked up before the code is checked. For both query shapes the last segment
        // is the identifier, e.g. stickers/funny_cats looks up funny_cats.
        StickerPack pack = getStickerPack(uri.getLastPathSegment());
        if (code == METADATA_CODE_FOR_SINGLE_PACK) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                    "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
                    "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                    "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
                    "image_data_version", "whatsapp_will_not_cache_stickers"});
            if (pack != null) {
                // Values follow the column order above. trayImageFile goes out as the icon name
                // that WhatsApp later asks openAssetFile for, and avoidCache goes out as 1 or 0.
                cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                        pack.androidPlayStoreLink, pack.publisherEmail, pack.publisherWebsite,
                        pack.privacyPolicyWebsite, pack.licenseAgreementWebsite, pack.imageDataVersion,
                        pack.avoidCache ? 1 : 0});
            }
            return cursor;
        } else if (code == STICKERS_CODE) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            if (pack != null) {
                for (Sticker sticker : pack.getStickers()) {
                    // Emojis leave as one string joined with commas, e.g. two emojis give one
                    // string with a comma between them.
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
            return cursor;
        }
        // stickers_asset URIs and anything unmatched are not query targets, so they throw.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Opens only the tray and the stickers that the pack names, so no other file can be reached.
     */
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE) {
            return null;
        }
        // Segment 1 is the identifier and the last segment is the file name.
        String identifier = uri.getPathSegments().get(1);
        String fileName = uri.getLastPathSegment();
        StickerPack pack = getStickerPack(identifier);
        if (pack == null) {
            return null;
        }
        // By this point the identifier in the path has already matched a saved pack.
        File folder = new File(getContext().getFilesDir(), "stickers_asset/" + identifier);
        File file = null;
        // Only a name that the pack lists is opened: the tray comes from the tray subfolder and a
        // sticker from the pack folder. A name that no entry holds, such as ../x, leaves file
        // null.
        if (fileName.equals(pack.trayImageFile)) {
            file = new File(folder, "tray/" + fileName);
        }
        for (Sticker sticker : pack.getStickers()) {
            if (fileName.equals(sticker.imageFileName)) {
                file = new File(folder, fileName);
            }
        }
        if (file == null) {
            return null;
        }
        // Offset 0 and unknown length hand over the whole file. A listed file that is missing on
        // disk throws FileNotFoundException.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private StickerPack getStickerPack(String identifier) {
        // The empty default covers the case where nothing is saved yet, and then no identifier
        // matches.
        for (StickerPack pack : Hawk.get("sticker_packs", new ArrayList<StickerPack>())) {
            if (pack.identifier.equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET_CODE:
                // The type is decided by the file name alone: .png is reported as PNG and every
                // other name as WebP.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
