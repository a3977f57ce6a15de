package com.solvira.Quran.audioapp;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 favours image quality over the memory saved by 16-bit decoding.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
