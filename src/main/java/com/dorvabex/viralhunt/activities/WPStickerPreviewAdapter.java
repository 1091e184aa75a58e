/*
 * Feeds the sticker grid from the post's URL list. Each cell is a SimpleDraweeView inflated at one
 * fixed square size, and binding only hands Fresco the URL at that position. The adapter keeps the
 * Post itself and reads its list on every call, so the grid always follows the post's current
 * list.
 */
package com.dorvabex.viralhunt.activities;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvabex.viralhunt.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * One square cell per sticker URL of the post.
 */
public class WPStickerPreviewAdapter extends RecyclerView.Adapter<WPStickerPreviewAdapter.StickerPreviewViewHolder> {

    private final LayoutInflater layoutInflater;
    private final int errorResource;
    private final int cellSize;
    private final int cellPadding;
    private final Post post;

    WPStickerPreviewAdapter(LayoutInflater layoutInflater, int errorResource, int cellSize, int cellPadding, Post post) {
        this.layoutInflater = layoutInflater;
        this.errorResource = errorResource;
        this.cellSize = cellSize;
        this.cellPadding = cellPadding;
        this.post = post;
    }

    @NonNull
    @Override
    public StickerPreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SimpleDraweeView cell = (SimpleDraweeView) layoutInflater.inflate(R.layout.sticker_preview_cell, parent, false);
        // Setting width and height on the inflated layout params makes every cell cellSize square,
        // whatever the layout file says.
        cell.getLayoutParams().width = cellSize;
        cell.getLayoutParams().height = cellSize;
        cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        // Fresco shows errorResource in place of an image that fails to load.
        cell.getHierarchy().setFailureImage(errorResource);
        return new StickerPreviewViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerPreviewViewHolder holder, int position) {
        // Position n shows URL n of the list, the same index the lightbox later receives.
        holder.stickerPreviewView.setImageURI(post.getMultiImages().get(position));
    }

    @Override
    public int getItemCount() {
        // The count comes from the live list, e.g. three URLs give three cells.
        return post.getMultiImages().size();
    }

    static class StickerPreviewViewHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView stickerPreviewView;

        StickerPreviewViewHolder(SimpleDraweeView itemView) {
            super(itemView);
            stickerPreviewView = itemView;
        }
    }
}
