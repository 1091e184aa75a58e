/*
 * Plain holder for one post's fields, filled through setters. WPStickerPreviewAdapter reads
 * multiImages, the sticker image URLs shown in the grid.
 */
package com.dorvabex.viralhunt.activities;

import java.util.ArrayList;

/**
 * A WordPress post that presents a sticker pack.
 */
public class Post {

    private int id;
    private String name;
    private String category;
    private String description;
    // The identifier of the pack in the pack list.
    private String extraField;
    private String image;
    /**
     * The list starts empty rather than null, so the adapter can count it before anything is set.
     * setMultiImages replaces the list object, not its contents.
     */
    private ArrayList<String> multiImages = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public ArrayList<String> getMultiImages() {
        return multiImages;
    }

    public void setMultiImages(ArrayList<String> multiImages) {
        this.multiImages = multiImages;
    }
}
