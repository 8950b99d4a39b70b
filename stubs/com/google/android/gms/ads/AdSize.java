/*
 * Stand-in for Google Mobile Ads' AdSize: only the size this project names.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** 300 x 250 dp. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
