/*
 * Shows a support screen with rate, share and three donation buttons, plus a face image that winks
 * while it is pressed. onCreateView inflates the layout, onViewCreated wires every view, and
 * onActivityCreated sets the title on the host MainActivity. The three donation buttons share one
 * listener, the fragment itself, which asks the host's PurchaseManager for the matching donation.
 * Rate and share each have their own anonymous listener that starts an outside activity.
 */
package app.evvalor.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ShareCompat;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.billing.PurchaseManager;

public class SupportFragment extends BaseFragment
        implements View.OnClickListener {

    private AppCompatButton rateButton;
    private AppCompatButton shareButton;
    private AppCompatButton littleDonateButton;
    private AppCompatButton mediumDonateButton;
    private AppCompatButton bigDonateButton;
    private ImageView smileImage;

    /**
     * Binds to donate buttons.
     */
    private void bindDonateButtons() {
        // getView() is non-null only after onCreateView has returned, which is why this binding
        // runs from onViewCreated.
        littleDonateButton = (AppCompatButton) getView().findViewById(R.id.little_donate_button);
        mediumDonateButton = (AppCompatButton) getView().findViewById(R.id.medium_donate_button);
        bigDonateButton = (AppCompatButton) getView().findViewById(R.id.big_donate_button);

        littleDonateButton.setOnClickListener(this);
        mediumDonateButton.setOnClickListener(this);
        bigDonateButton.setOnClickListener(this);
    }

    /**
     * Sets an action bar title.
     */
    private void updateActionBarTitle() {
        // The cast requires the host to be MainActivity; onFragmentChanged receives this
        // fragment's class name.
        MainActivity activity = ((MainActivity) getActivity());

        activity.setTitle(R.string.support);
        activity.onFragmentChanged(getClass().getName());
    }

    /**
     * Binds to rate button.
     */
    private void bindRateButton() {
        rateButton = (AppCompatButton) getView().findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app through a market uri first, with flags that open it in its
                // own task and keep it out of the history. ActivityNotFoundException means no app
                // handles that uri, so the store's web page is opened instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }
            }
        });
    }

    /**
     * Binds to share button and shows share dialog.
     */
    private void bindShareButton() {
        shareButton = (AppCompatButton) getView().findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text share: the app name is the subject, and the body is the
                // name, an em dash and the store link. It is shown through a chooser titled with
                // share_via.
                ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(getActivity());
                shareIntentBuilder.setType("text/plain");
                shareIntentBuilder.setSubject(getString(R.string.app_name));
                shareIntentBuilder.setText(getString(R.string.app_name)
                        + " \u2014" + " https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                shareIntentBuilder.setChooserTitle(getString(R.string.share_via));
                shareIntentBuilder.startChooser();
            }
        });
    }

    /**
     * Handles touch event on smile.
     */
    private void bindSmileTouch() {
        smileImage = (ImageView) getView().findViewById(R.id.smile);
        smileImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Down shows the wink, while up or cancel restores the smile. Returning true
                // consumes every event, which keeps the later up or cancel events coming to this
                // listener.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    smileImage.setImageResource(R.drawable.wink);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    smileImage.setImageResource(R.drawable.smile);
                }

                return true;
            }
        });
    }

    /**
     * Binds to views.
     */
    private void bindViews() {
        bindRateButton();
        bindShareButton();
        bindDonateButtons();
        bindSmileTouch();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateActionBarTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onClick(View v) {
        // The click is ignored when the host is not MainActivity or has no purchase manager.
        // Buttons are matched by view id, and an id that matches none of them does nothing.
        PurchaseManager purchaseManager = null;

        if (getActivity() instanceof MainActivity) {
            purchaseManager = ((MainActivity) getActivity()).getPurchaseManager();
        }

        if (purchaseManager == null) {
            return;
        }

        if (v.getId() == littleDonateButton.getId()) {
            purchaseManager.donateLittle();
        } else if (v.getId() == mediumDonateButton.getId()) {
            purchaseManager.donateMedium();
        } else if (v.getId() == bigDonateButton.getId()) {
            purchaseManager.donateBig();
        }
    }

}
