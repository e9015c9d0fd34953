/*
 * Shows the about layout and, once the host activity exists, sets its title and reports this
 * fragment's class name to MainActivity. The super call runs first so BaseFragment can hand the
 * fragment to AdManager while ads are shown.
 */
package app.evvalor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.activity.MainActivity;

/**
 * About screen: the app's name, its version and a short text.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws a
        // ClassCastException here.
        MainActivity activity = ((MainActivity) getActivity());

        activity.setTitle(R.string.about);
        activity.onFragmentChanged(getClass().getName());
    }

}
