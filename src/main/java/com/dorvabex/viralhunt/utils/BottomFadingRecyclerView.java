/*
 * Overrides only the top fading-edge strength, so the bottom edge still fades as RecyclerView
 * decides.
 */
package com.dorvabex.viralhunt.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose fading edge shows at the bottom only.
 */
public class BottomFadingRecyclerView extends RecyclerView {

    public BottomFadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // Zero means no top fade at any scroll position.
        return 0.0f;
    }
}
