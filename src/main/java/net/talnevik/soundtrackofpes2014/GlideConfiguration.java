/*
 * Glide module that sets Glide to decode images as ARGB_8888, four bytes per pixel with alpha, and
 * registers no extra components.
 */
package net.talnevik.soundtrackofpes2014;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(android.content.Context context, com.bumptech.glide.GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
	}
}
