/*
 * Wraps a BillingClient for MainActivity. initBilling creates the client and connects it, with
 * refreshPurchases as the connection callback. That method compares the owned product ids with the
 * stored remove-ads flag, fixes the flag if they differ, and updates the drawer item and banner. A
 * successful purchase update runs the same refresh. The purchase and donate methods use the client
 * directly, so initBilling must run first.
 */
package yar.eim.stopsitting.billing;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.activity.MainActivity;

/**
 * Keeps the stored remove-ads state equal to what billing reports as owned, and starts the
 * purchase flows for remove-ads and the three donations.
 */
public class PurchaseManager implements BillingClient.PurchasesUpdatedListener {

    public static final String REMOVE_ADS = "remove_ads";

    public static final String DONATE_LITTLE = "donate_little";

    public static final String DONATE_MEDIUM = "donate_medium";

    public static final String DONATE_BIG = "donate_big";

    private final MainActivity activity;

    private BillingClient billingClient;

    public PurchaseManager(MainActivity activity) {
        this.activity = activity;
    }

    public void initBilling() {
        billingClient = new BillingClient(activity, this);
        billingClient.startConnection(this::refreshPurchases);
    }

    /**
     * Reads what billing owns and updates the stored state, the drawer item and the banner.
     */
    public void refreshPurchases() {
        // Returns quietly before the connection is ready; the connection callback and purchase
        // updates call this again.
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        // Only REMOVE_ADS counts; owned donations change nothing here.
        boolean adsRemoved = billingClient.queryPurchases().contains(REMOVE_ADS);
        if (adsRemoved != AppPreferences.getInstance().isAdsRemoved()) {
            AppPreferences.getInstance().setAdsRemoved(adsRemoved);
        }
        activity.updateRemoveAdsItem();
        // The banner is hidden when ads are removed, but no banner is shown again here when they
        // are not.
        if (adsRemoved) {
            activity.hideBannerAd();
        }
    }

    public void purchaseRemoveAds() {
        // Requires initBilling first; with no client this throws a NullPointerException.
        billingClient.launchBillingFlow(activity, REMOVE_ADS);
    }

    public void donateLittle() {
        billingClient.launchBillingFlow(activity, DONATE_LITTLE);
    }

    public void donateMedium() {
        billingClient.launchBillingFlow(activity, DONATE_MEDIUM);
    }

    public void donateBig() {
        billingClient.launchBillingFlow(activity, DONATE_BIG);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<String> purchases) {
        if (responseCode == BillingClient.OK) {
            refreshPurchases();
        }
    }

    public void release() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

}
