/*
 * Keeps one lazily created AdManager. It loads an interstitial when initInterstitial is called and
 * shows it only once loaded. It also loads, resumes, pauses or destroys the banner with id
 * banner_adview inside a fragment's view. BaseFragment calls the four fragment methods at the
 * matching lifecycle stages while ads are shown, and a fragment with no view or no such banner is
 * skipped.
 */
package yar.eim.stopsitting.ads;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import yar.eim.stopsitting.R;

/**
 * Loads and shows the interstitial, and drives the banner of a fragment's view through the
 * fragment's life.
 */
public class AdManager {

    protected static AdManager instance;

    private InterstitialAd interstitialAd;

    public static AdManager getInstance() {
        if (instance == null) {
            // Kept in the static field, so later calls share this object and its interstitial.
            instance = new AdManager();
        }
        return instance;
    }

    public void initInterstitial(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.loadAd(new AdRequest());
    }

    /**
     * Shows the interstitial only once one has loaded.
     */
    public void showInterstitial() {
        // Before initInterstitial the field is null, so this does nothing.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * The fragment's banner, or null when its view has none.
     */
    private AdView findBanner(Fragment fragment) {
        View view = fragment.getView();
        return view == null ? null : view.findViewById(R.id.banner_adview);
    }

    public void onFragmentCreated(Fragment fragment) {
        AdView banner = findBanner(fragment);
        if (banner != null) {
            banner.loadAd(new AdRequest());
        }
    }

    public void onFragmentResumed(Fragment fragment) {
        AdView banner = findBanner(fragment);
        if (banner != null) {
            banner.resume();
        }
    }

    public void onFragmentPaused(Fragment fragment) {
        AdView banner = findBanner(fragment);
        if (banner != null) {
            banner.pause();
        }
    }

    public void onFragmentDestroyed(Fragment fragment) {
        AdView banner = findBanner(fragment);
        if (banner != null) {
            banner.destroy();
        }
    }

}
