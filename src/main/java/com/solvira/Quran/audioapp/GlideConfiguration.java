/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding and registers no
 * extra components.
 */
package com.solvira.Quran.audioapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Asks for an alpha channel and 8 bits per colour channel in each decoded pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
