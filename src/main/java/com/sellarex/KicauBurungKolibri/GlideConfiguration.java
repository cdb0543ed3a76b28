package com.sellarex.KicauBurungKolibri;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder)
    {
        // PREFER_ARGB_8888 favours full colour quality over smaller decoded bitmaps.
        builder.g = DecodeFormat.PREFER_ARGB_8888;

    }
}
