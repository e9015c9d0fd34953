/*
 * Robolectric test of SupportFragment. openSupport starts MainActivity from its launcher intent,
 * opens the drawer and selects Support, stepping the drawer with advance. The single test then
 * presses rate, share, the three donation buttons and the smiley, and finally checks the rate
 * fallback. Donations go through SpyPurchases, put into MainActivity's private purchaseManager
 * field by reflection, which records each flow and then delegates to PurchaseManager. Started
 * activities are read one at a time from the shadow application, and TestState.reset runs after
 * the test.
 */
package app.evvalor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.billing.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    /** The app's PurchaseManager, noting which flow each donation starts. */
    static class SpyPurchases extends PurchaseManager {
        /**
         * Product ids in click order, compared with the expected order at the end.
         */
        final List<String> flows = new ArrayList<>();

        SpyPurchases(MainActivity activity) { super(activity); }

        /**
         * Records first, then calls the real method so the billing flow still starts.
         */
        @Override public void donateLittle() { flows.add(DONATE_LITTLE); super.donateLittle(); }
        @Override public void donateMedium() { flows.add(DONATE_MEDIUM); super.donateMedium(); }
        @Override public void donateBig() { flows.add(DONATE_BIG); super.donateBig(); }
    }

    private final EvvaLor app = (EvvaLor) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    /** Lets time pass; Robolectric draws no frames, so the drawer's per-frame slide step is run here. */
    private static void advance(MainActivity activity, long millis) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The 16 ms steps stand for frames at about 60 per second; 1000 ms takes 63 steps (t = 0,
        // 16, ..., 992).
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Moves the drawer's slide one step, as a drawn frame would.
            drawer.computeScroll();
        }
    }

    private MainActivity openSupport() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        advance(activity, 1000);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's navigation listener directly with the Support item.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        // Two seconds of steps, 125 in all, so the fragment switch has run before the checks.
        advance(activity, 2000);
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void supportRatesSharesDonatesAndSmiles() throws Exception {
        MainActivity activity = openSupport();
        assertTrue(shown(activity) instanceof SupportFragment);
        assertEquals(activity.getString(R.string.support), activity.getTitle().toString());
        // The store path shared by the market link, the share text and the web fallback.
        String page = "details?id=" + app.getPackageName();

        // Rate: the store app's market: link.
        activity.findViewById(R.id.rate_button).performClick();
        // The first started activity is the rate intent; each getNextStartedActivity takes one
        // from the queue.
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://" + page), rate.getData());

        // Share: a chooser around plain text with the app's name and its store link.
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Sit and walk timer", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sit and walk timer \u2014 https://play.google.com/store/apps/" + page,
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Donations: each button its own flow, ending unpaid.
        SpyPurchases purchases = new SpyPurchases(activity);
        // The spy connects its own client before it is installed.
        purchases.initBilling();
        // MainActivity's private purchaseManager is swapped for the spy so the buttons reach it.
        Field field = MainActivity.class.getDeclaredField("purchaseManager");
        field.setAccessible(true);
        field.set(activity, purchases);
        activity.findViewById(R.id.little_donate_button).performClick();
        activity.findViewById(R.id.medium_donate_button).performClick();
        activity.findViewById(R.id.big_donate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three clicks produce three records, in click order.
        assertEquals(Arrays.asList(PurchaseManager.DONATE_LITTLE, PurchaseManager.DONATE_MEDIUM,
                PurchaseManager.DONATE_BIG), purchases.flows);
        // The stored remove-ads flag stays false and the remove-ads drawer item stays visible.
        assertFalse(AppPreferences.getInstance().isAdsRemoved());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_remove_ad).isVisible());
        // No activity was started by the donation clicks.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Smile: wink while pressed, smile after release or cancel.
        ImageView smile = activity.findViewById(R.id.smile);
        // getCreatedFromResId tells which drawable resource the image holds.
        assertEquals(R.drawable.smile, shadowOf(smile.getDrawable()).getCreatedFromResId());
        touch(smile, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.wink, shadowOf(smile.getDrawable()).getCreatedFromResId());
        touch(smile, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.smile, shadowOf(smile.getDrawable()).getCreatedFromResId());
        touch(smile, MotionEvent.ACTION_DOWN);
        touch(smile, MotionEvent.ACTION_CANCEL);
        assertEquals(R.drawable.smile, shadowOf(smile.getDrawable()).getCreatedFromResId());

        // Rate with no app for market: links: the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + page));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves, to a made-up browser activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // market: intent fails and the fragment falls back to the web page.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rate_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(web.getData(), started.getData());
        // Exactly one activity, the web page, was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void touch(ImageView view, int action) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at (10, 10) with equal down and event times and no meta
        // state; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
