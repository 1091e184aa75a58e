package com.dorvabex.viralhunt.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Has Glide's annotation processor generate GlideApp in this package.
 */
@GlideModule
public final class StickerGlideModule extends AppGlideModule {
}
