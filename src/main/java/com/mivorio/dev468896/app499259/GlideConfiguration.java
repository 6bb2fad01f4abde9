package com.mivorio.dev468896.app499259;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a{

    @Override
    public final void a(f_2 builder) {
        // Stores PREFER_ARGB_8888, the full 32-bit pixel format, on the builder.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
