/*
 * Stand-in for the ads SDK's entry point, which is not rebuilt here: initialising does nothing,
 * since the stand-in ads never load or show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
