package com.mivorio.dev601399.app1014738;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Changes only the decode format; all other Glide builder defaults stay unchanged.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
