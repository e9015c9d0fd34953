/*
 * Drives MainActivity under Robolectric: drawer navigation and back handling, the report-problem
 * mail intent, ad removal through billing, interstitial and banner hooks, and the debug log.
 * SpyAds replaces the AdManager singleton to count and record calls. launch builds the activity
 * from the launcher intent. advance moves the looper in 16 ms steps and pumps the drawer's scroll
 * so its animations finish. Ownership faked with BillingClient.setOwnedForTest takes effect when
 * the activity resumes, and tearDown resets static state, which also drops the spy.
 */
package yar.eim.stopsitting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.evvalor.fragments.AboutFragment;
import app.evvalor.fragments.SettingsFragment;
import app.evvalor.fragments.TimerFragment;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.evvalor.schedule_manager.edit.ScheduleListFragment;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.ads.AdManager;
import yar.eim.stopsitting.timer.ActivityState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Counts interstitial requests and records the fragments handed over for banners. */
    static class SpyAds extends AdManager {
        /**
         * Set back to zero by countAsked before each new activity.
         */
        int interstitials;
        /**
         * Each entry is the stage followed by the fragment's simple class name, such as 'created
         * TimerFragment'.
         */
        final List<String> calls = new ArrayList<>();

        static SpyAds install() {
            // Replaces the AdManager static instance, so the app's calls reach the spy until
            // TestState.reset clears it.
            instance = new SpyAds();
            return (SpyAds) instance;
        }

        /**
         * Counts the request instead of acting on it.
         */
        @Override public void showInterstitial() { interstitials++; }
        @Override public void onFragmentCreated(Fragment f) { record("created", f); }
        @Override public void onFragmentResumed(Fragment f) { record("resumed", f); }
        @Override public void onFragmentPaused(Fragment f) { record("paused", f); }
        @Override public void onFragmentDestroyed(Fragment f) { record("destroyed", f); }
        private void record(String stage, Fragment f) { calls.add(stage + " " + f.getClass().getSimpleName()); }
    }

    /**
     * The application Robolectric builds from the manifest for this test.
     */
    private final EvvaLor app = (EvvaLor) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        TestState.reset();
    }

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the launcher intent and then run through setup.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lets time pass; Robolectric draws no frames, so the drawer's per-frame slide step is run here. */
    private static void advance(MainActivity activity, long millis) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // For example, 1000 ms runs 63 steps (t from 0 to 992) and covers 1008 ms of looper time;
        // the final idle below then runs anything left due.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer, picks the item as a tap would, and returns what the app answered. */
    private static boolean pick(MainActivity activity, int menuViewId, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        advance(activity, 1000);
        // The drawer must be fully open before the item is picked, as it would be under a real
        // tap.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView menuView = activity.findViewById(menuViewId);
        // The listener is called directly so that its return value can be checked; in the
        // navigation listener contract, true keeps the item shown as selected.
        boolean answer = activity.onNavigationItemSelected(menuView.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static void navigate(MainActivity activity, int itemId) {
        pick(activity, R.id.nav_view, itemId);
        // The extra 2000 ms lets the drawer close and lets the fragment switch that waits on it
        // complete.
        advance(activity, 2000);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void assertScreen(MainActivity activity, Class<?> type, int title, int item) {
        assertEquals(type, shown(activity).getClass());
        assertEquals(activity.getString(title), activity.getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(item, nav.getCheckedItem().getItemId());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Each screen must show its fragment and title, have its drawer item checked, and leave
        // the drawer closed and unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void drawerOpensEachScreenAndBackClosesDrawerThenPops() {
        MainActivity activity = launch();
        assertScreen(activity, TimerFragment.class, R.string.timer, R.id.nav_timer);

        // Leaving the timer waits for its leave animation (400 ms). Frames run only as time passes.
        ShadowChoreographer.setPaused(true);
        pick(activity, R.id.nav_view, R.id.nav_schedule);
        advance(activity, 200);
        // At 200 ms the 400 ms leave animation is still running, so the timer fragment is still
        // shown.
        assertTrue(shown(activity) instanceof TimerFragment);
        advance(activity, 1000);
        ShadowChoreographer.setPaused(false);
        assertScreen(activity, ScheduleListFragment.class, R.string.schedule, R.id.nav_schedule);

        // From other screens the switch happens when the drawer closes.
        navigate(activity, R.id.nav_settings);
        assertScreen(activity, SettingsFragment.class, R.string.settings, R.id.nav_settings);
        navigate(activity, R.id.nav_about);
        assertScreen(activity, AboutFragment.class, R.string.about, R.id.nav_about);
        navigate(activity, R.id.nav_support);
        assertScreen(activity, app.evvalor.fragments.SupportFragment.class, R.string.support, R.id.nav_support);
        navigate(activity, R.id.nav_schedule);
        assertScreen(activity, ScheduleListFragment.class, R.string.schedule, R.id.nav_schedule);
        navigate(activity, R.id.nav_timer);
        assertScreen(activity, TimerFragment.class, R.string.timer, R.id.nav_timer);
        // Picking the timer from the drawer leaves no back stack entries behind.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        navigate(activity, R.id.nav_settings);
        assertScreen(activity, SettingsFragment.class, R.string.settings, R.id.nav_settings);

        // Back closes an open drawer first, then pops back to the timer.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        advance(activity, 1000);
        activity.onBackPressed();
        advance(activity, 1000);
        // The first back press only closes the drawer, so the screen is still settings.
        assertScreen(activity, SettingsFragment.class, R.string.settings, R.id.nav_settings);
        activity.onBackPressed();
        advance(activity, 1000);
        // The second back press pops settings and returns to the timer.
        assertScreen(activity, TimerFragment.class, R.string.timer, R.id.nav_timer);
    }

    @Test
    public void aboutShowsTitleAndTexts() {
        MainActivity activity = launch();
        navigate(activity, R.id.nav_about);
        assertScreen(activity, AboutFragment.class, R.string.about, R.id.nav_about);
        View about = shown(activity).getView();
        // Each text must match the full text of some view: findViewsWithText also finds views that
        // only contain the text, so the loop below checks for an exact match.
        for (String text : new String[]{app.getString(R.string.app_name), "1.3.0", app.getString(R.string.about_text)}) {
            ArrayList<View> found = new ArrayList<>();
            about.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            boolean exact = false;
            for (View view : found) exact |= text.equals(((TextView) view).getText().toString());
            assertTrue(text, exact);
        }
    }

    @Test
    public void reportProblemOpensMailOrToastsWhenNoMailApp() {
        MainActivity activity = launch();
        // The item returns false, so it is not kept as selected.
        assertFalse(pick(activity, R.id.nav_footer_view, R.id.nav_report_problem));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Bug report - Sit and walk timer, 1.3.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Android OS version: " + Build.VERSION.RELEASE + ";"));
        assertTrue(body, body.contains("Device name: " + Build.BRAND + " " + Build.DEVICE));
        assertTrue(body, body.endsWith("Application version: 1.3.0"));
        advance(activity, 2000);
        // After the mail intent the drawer closes back onto the timer screen.
        assertScreen(activity, TimerFragment.class, R.string.timer, R.id.nav_timer);

        // With activity checks on, starting an activity that nothing can handle fails, so the app
        // shows the not-found toast and starts no activity.
        shadowOf(app).checkActivities(true);
        pick(activity, R.id.nav_footer_view, R.id.nav_report_problem);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.report_bug_email_app_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsEndsUnpaidAndResumeFollowsBilling() {
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem removeAd = nav.getMenu().findItem(R.id.nav_remove_ad);
        View banner = shown(activity).getView().findViewById(R.id.banner_adview);
        assertTrue(removeAd.isVisible());

        assertFalse(pick(activity, R.id.nav_view, R.id.nav_remove_ad));
        advance(activity, 2000);
        assertTrue(removeAd.isVisible());
        assertTrue(EvvaLor.shouldShowAds());
        // With nothing owned, picking remove-ads changes nothing: the item stays visible, ads stay
        // on, and the timer stays on screen.
        assertScreen(activity, TimerFragment.class, R.string.timer, R.id.nav_timer);

        BillingClient.setOwnedForTest(Collections.singletonList("remove_ads"));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Ownership is read on resume: the preference records it, the menu item hides and the
        // timer screen's banner is gone.
        assertTrue(AppPreferences.getInstance().isAdsRemoved());
        assertFalse(removeAd.isVisible());
        assertEquals(View.GONE, banner.getVisibility());

        BillingClient.setOwnedForTest(Collections.<String>emptyList());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.getInstance().isAdsRemoved());
        // Clearing ownership and resuming again reverses it.
        assertTrue(removeAd.isVisible());
    }

    // the interstitial is drawn for once per activity, only while idle with ads shown.
    @Test
    public void interstitialAskedAtMostOncePerActivityWhileIdleWithAds() {
        SpyAds ads = SpyAds.install();
        MainActivity activity = launch();
        navigate(activity, R.id.nav_settings);
        navigate(activity, R.id.nav_schedule);
        // A launch followed by two screen changes asks at most once.
        assertTrue(ads.interstitials <= 1);

        // About one in three: over 30 activities some ask and some don't ((2/3)^30 ~ 5e-6 to fail).
        int asked = countAsked(ads, 30);
        // Both bounds must hold: some activities asked and some did not.
        assertTrue("asked " + asked, asked > 0 && asked < 30);

        EvvaLor.getTimer().setActivityState(ActivityState.SITTING);
        // A running timer blocks the request in every activity.
        assertEquals("timer running", 0, countAsked(ads, 15));
        EvvaLor.getTimer().setActivityState(ActivityState.NONE);

        BillingClient.setOwnedForTest(Collections.singletonList("remove_ads"));
        // Owned ad removal also blocks it.
        assertEquals("ads removed", 0, countAsked(ads, 15));
    }

    /** Starts fresh activities, each told settings and schedule opened twice. */
    private static int countAsked(SpyAds ads, int rounds) {
        int asked = 0;
        for (int i = 0; i < rounds; i++) {
            ads.interstitials = 0;
            // Only created, never resumed, and built without the launcher intent.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            for (int j = 0; j < 2; j++) {
                // Each activity is told of four screen changes, yet the check below allows at most
                // one request.
                activity.onFragmentChanged(SettingsFragment.class.getName());
                activity.onFragmentChanged(ScheduleListFragment.class.getName());
            }
            assertTrue(ads.interstitials <= 1);
            asked += ads.interstitials;
        }
        return asked;
    }

    // banners follow the life of each screen while ads are shown.
    @Test
    public void baseFragmentHandsItsLifeToAdManager() {
        SpyAds ads = SpyAds.install();
        MainActivity activity = launch();
        // Launch creates the timer fragment and then resumes it.
        assertEquals(Arrays.asList("created TimerFragment", "resumed TimerFragment"), ads.calls);

        ads.calls.clear();
        navigate(activity, R.id.nav_about);
        // The order between the leaving fragment's events and the arriving fragment's events is
        // not fixed here, so both lists are sorted before they are compared.
        assertEquals(sorted("paused TimerFragment", "destroyed TimerFragment",
                "created AboutFragment", "resumed AboutFragment"), sorted(ads.calls));

        ads.calls.clear();
        activity.onBackPressed();
        advance(activity, 1000);
        assertEquals(sorted("paused AboutFragment", "destroyed AboutFragment",
                "created TimerFragment", "resumed TimerFragment"), sorted(ads.calls));

        BillingClient.setOwnedForTest(Collections.singletonList("remove_ads"));
        controller.pause().resume();
        ads.calls.clear();
        navigate(activity, R.id.nav_about);
        // Once ownership is seen on resume, navigating reports no fragment events to the ad
        // manager.
        assertEquals(Collections.emptyList(), ads.calls);
    }

    private static List<String> sorted(String... calls) { return sorted(Arrays.asList(calls)); }

    private static List<String> sorted(List<String> calls) {
        List<String> list = new ArrayList<>(calls);
        Collections.sort(list);
        return list;
    }

    @Test
    public void writeLogAppendsDatedLinesOnlyWhenDebuggable() throws Exception {
        File log = new File(app.getExternalFilesDir(""), "log.txt");
        // Starts with no log file.
        log.delete();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        EvvaLor.writeLog("hidden");
        // With the debuggable flag cleared, writeLog creates no file.
        assertFalse(log.exists());

        // reset clears the cached DebugFlags.appDebuggable, so the flag change below is read
        // again.
        TestState.reset();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        EvvaLor.writeLog("first");
        EvvaLor.writeLog("second");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // Matches a weekday, a month, a two-digit day, an hh:mm:ss time, a zone token and a
        // four-digit year; each line is that, then ' : ' and the message.
        String date = "\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}";
        assertTrue(lines.get(0), lines.get(0).matches(date + " : first"));
        assertTrue(lines.get(1), lines.get(1).matches(date + " : second"));
    }
}
