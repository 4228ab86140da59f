package net.talnevik.soundtrackofpes2014;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(com.bumptech.glide.f_2 builder) {
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
