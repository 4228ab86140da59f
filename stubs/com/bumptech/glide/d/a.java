// Stand-in for Glide's configuration module interface (shortened name d.a); only what
// GlideConfiguration uses.
package com.bumptech.glide.d;

public interface a {
    /** Applies options to the builder. */
    void a(com.bumptech.glide.f_2 builder);
}
