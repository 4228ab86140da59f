// Stand-in for Glide's builder (shortened name f_2); only the decode format field GlideConfiguration sets.
package com.bumptech.glide;

public class f_2 {
    /** Decode format. */
    public com.bumptech.glide.load.a_2 g = com.bumptech.glide.load.a_2.PREFER_RGB_565;
}
