package com.mivorio.dev654108.app650243;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

	@Override
	public final void a(f_2 builder)
	{
		// Prefers ARGB_8888 decoding, which costs more memory per pixel than lower formats.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
