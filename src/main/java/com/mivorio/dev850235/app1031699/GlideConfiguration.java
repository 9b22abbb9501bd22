package com.mivorio.dev850235.app1031699;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images in full-colour ARGB_8888 instead of a lower-memory format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
