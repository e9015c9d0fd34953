/*
 * Stand-in for the ads SDK's ad request, which is not rebuilt here: it carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
}
