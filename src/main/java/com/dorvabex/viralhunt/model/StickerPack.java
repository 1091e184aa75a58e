/*
 * Field holder with no logic or checks. StickerContentProvider copies each field into one column
 * of the metadata cursor.
 */
package com.dorvabex.viralhunt.model;

import java.util.List;

/**
 * A pack as WhatsApp reads it from StickerContentProvider; the screen saves the packs in Hawk.
 */
public class StickerPack {

    /**
     * The key that the provider and WhitelistCheck match packs by, and the folder name under
     * stickers_asset.
     */
    public String identifier;
    public String name;
    public String publisher;
    /**
     * Holds the file name only. The provider serves the file from the pack's tray subfolder and
     * sends the name as the icon column.
     */
    public String trayImageFile;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String imageDataVersion;
    /**
     * Goes out as 1 or 0 in whatsapp_will_not_cache_stickers.
     */
    public boolean avoidCache;
    public String androidPlayStoreLink;
    /**
     * Not set by the constructor, so it stays null until setStickers is called.
     */
    private List<Sticker> stickers;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
                       String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite,
                       String imageDataVersion, boolean avoidCache, String androidPlayStoreLink) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }
}
