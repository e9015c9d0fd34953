package app.evvalor.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.ads.AdManager;

/**
 * Base of the app's screens. While ads are shown, it hands the fragment to AdManager at each
 * stage of its life, as SettingsFragment does for itself.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentCreated(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentResumed(this);
        }
    }

    @Override
    public void onPause() {
        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentPaused(this);
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentDestroyed(this);
        }
    }

}
