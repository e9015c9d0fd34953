/*
 * Main screen: one content container switched between fragments, with a navigation drawer. Picking
 * a drawer item stores it as pendingNavItem and closes the drawer. From the timer screen, the
 * timer fragment's disappearance animation runs and animationListener performs the switch when it
 * ends; from any other screen, onDrawerClosed performs it. replaceFragment tags each fragment by
 * class name and records that tag as currentFragmentTag, which drives the drawer highlight and the
 * interstitial chance. A back-stack listener locks the drawer once more than one entry is stacked.
 * The purchase manager is created in onCreate, refreshed in onResume and released in onDestroy.
 */
package yar.eim.stopsitting.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.util.Random;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.ads.AdManager;
import yar.eim.stopsitting.billing.PurchaseManager;
import app.evvalor.fragments.AboutFragment;
import app.evvalor.fragments.SettingsFragment;
import app.evvalor.fragments.SupportFragment;
import app.evvalor.fragments.TimerFragment;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.evvalor.schedule_manager.edit.ScheduleListFragment;
import yar.eim.evvalor.utils.BugReportMailer;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PreferenceFragmentCompat.OnPreferenceStartScreenCallback
{

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private NavigationView footerNavigationView;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * Class name of the fragment last shown through replaceFragment; nested preference screens do
     * not change it.
     */
    private String currentFragmentTag;
    private PurchaseManager purchaseManager;
    /**
     * Stays true until the first time Settings or the schedule list is opened.
     */
    private boolean firstResume = true;
    /**
     * Drawer item waiting to be acted on once the drawer closes or the timer animation ends.
     */
    private MenuItem pendingNavItem = null;
    /**
     * True while the timer animation, not onDrawerClosed, owns the pending switch.
     */
    private boolean suppressDrawerSwitch;

    /**
     * An action equal to the timer fragment's class name pops the whole back stack and shows the
     * timer without a back-stack entry. Any other action, or none, is ignored.
     */
    private void handleShortcutIntent(Intent intent) {
        String shortcutAction = intent.getAction();
        if (shortcutAction != null) {
            if (shortcutAction.equals(TimerFragment.class.getName())) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(TimerFragment.class, null, false);
            }
        }

    }

    /**
     * The toolbar must exist before setupDrawer builds the toggle around the action bar.
     * updateDrawerLock needs both drawerToggle and drawerLayout, so the listener is run once by
     * hand only after setupDrawer, to set the initial lock, and is then registered for later
     * changes.
     */
    private void initialize() {
        applyNightMode();
        applyVolumeStream();
        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().initInterstitial(this);
        }
        setupToolbar();
        setupDrawer();
        backStackListener.onBackStackChanged();
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateDrawerLock();
        }
    };
    
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // On close, performs the pending choice unless the animation path owns it. Timer pops one
        // entry to return to the base timer fragment. Every other item pops the current entry
        // before pushing its own. For example, going from Settings to About leaves one entry
        // (About) above the timer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (pendingNavItem != null && !suppressDrawerSwitch) {
                    if (pendingNavItem.getItemId() == R.id.nav_timer) {
                        getSupportFragmentManager().popBackStack();
                    } else if (pendingNavItem.getItemId() == R.id.nav_schedule) {
                        replaceFragment(ScheduleListFragment.class, null, true, true);
                    } else if (pendingNavItem.getItemId() == R.id.nav_settings) {
                        replaceFragment(SettingsFragment.class, null, true, true);
                    } else if (pendingNavItem.getItemId() == R.id.nav_about) {
                        replaceFragment(AboutFragment.class, null, true, true);
                    } else if (pendingNavItem.getItemId() == R.id.nav_support) {
                        replaceFragment(SupportFragment.class, null, true, true);
                    }
                    // Clearing the item makes a later close with no selection do nothing.
                    pendingNavItem = null;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                }
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        footerNavigationView = (NavigationView) findViewById(R.id.nav_footer_view);
        footerNavigationView.setNavigationItemSelectedListener(this);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    /**
     * Instantiates through the public no-arg constructor by reflection. On failure it prints the
     * error and returns an empty Fragment, so the result is never null.
     */
    private Fragment createFragment(Class fragmentClass) {
        Fragment fragment = new Fragment();
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Shows an interstitial at most once per activity instance. The ad appears only on the first
     * call, only if the timer is stopped and ads are enabled, and only with a one-in-three chance
     * from nextInt(3) == 0. firstResume is cleared on that first call whatever the outcome.
     */
    private void maybeShowInterstitial() {
        Random random = new Random();
        if (firstResume) {
            if (EvvaLor.getTimer().isStopped() && EvvaLor.shouldShowAds() &&
                    random.nextInt(3) == 0) {
                AdManager.getInstance().showInterstitial();
            }
            firstResume = false;
        }
    }

    /**
     * With zero or one entries, the hamburger shows and the drawer can open. With more entries,
     * the indicator becomes an up arrow and the drawer stays locked closed. For example, a
     * preference sub-screen pushed over Settings makes two entries.
     */
    private void updateDrawerLock() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        drawerToggle.setDrawerIndicatorEnabled(entryCount <= 1);
        int newState = entryCount <= 1 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(newState);
    }

    /**
     * Tags that match no drawer item leave the current check unchanged.
     */
    private void highlightNavItem() {
        if (currentFragmentTag.equals(TimerFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_timer);
        } else if (currentFragmentTag.equals(ScheduleListFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_schedule);
        } else if (currentFragmentTag.equals(SettingsFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_settings);
        } else if (currentFragmentTag.equals(AboutFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_about);
        } else if (currentFragmentTag.equals(SupportFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_support);
        }
    }


    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public void applyNightMode() {
        // The dark preference wins, the light preference comes next, otherwise the system setting
        // is followed; with both set, the result is MODE_NIGHT_YES.
        int defaultNightMode = AppPreferences.getInstance().isLightTheme() ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        int nightMode = AppPreferences.getInstance().isDarkTheme() ? AppCompatDelegate.MODE_NIGHT_YES : defaultNightMode;
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    public void applyVolumeStream() {

        // Uses alarm if the second flag is set, else notification if the first is set, else music.
        // Hardware volume keys then adjust that stream while this activity is shown.
        int audioStreamOne = AppPreferences.getInstance().isAudioStreamOne() ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC;
        int audioStreamTwo = AppPreferences.getInstance().isAudioStreamTwo() ? AudioManager.STREAM_ALARM : audioStreamOne;
        setVolumeControlStream(audioStreamTwo);
    }

    public void hideBannerAd() {
        // Does nothing if the current fragment, its view or the banner view is missing.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
        if (currentFragment != null && currentFragment.getView() != null) {
            AdView ad = currentFragment.getView().findViewById(R.id.banner_adview);
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
        }
    }

    public void showFragment(Class fragmentClass, Bundle bundle, boolean addToBackStack) {
        replaceFragment(fragmentClass, bundle, addToBackStack, false);
    }

    /**
     * A request for the class already recorded as current returns without a transaction. A
     * fragment found by tag is reused with its old arguments, because the bundle is applied only
     * to newly created ones. With clearBackStack, the pop is queued ahead of this commit.
     * currentFragmentTag is updated right away, although the commit itself runs later.
     */
    public void replaceFragment(Class fragmentClass, Bundle bundle, boolean addToBackStack, boolean clearBackStack) {
        if (fragmentClass.getName().equals(currentFragmentTag)) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
        if (fragment == null) {
            fragment = createFragment(fragmentClass);
            fragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_container, fragment, fragmentClass.getName());
        if (clearBackStack)
            getSupportFragmentManager().popBackStack();
        if (addToBackStack)
            transaction.addToBackStack(fragmentClass.getName());
        transaction.commit();
        onFragmentChanged(fragmentClass.getName());
    }


    public void onFragmentChanged(String newFragmentTag) {
        currentFragmentTag = newFragmentTag;
        highlightNavItem();
        // Reaching Settings or the schedule list is the only thing that gives the interstitial its
        // chance.
        if (newFragmentTag.equals(SettingsFragment.class.getName()) || newFragmentTag.equals(ScheduleListFragment.class.getName())) {
            maybeShowInterstitial();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Reselecting the timer while it is showing only closes the drawer.
        if (item.getItemId() == R.id.nav_timer && TimerFragment.class.getName().equals(currentFragmentTag)) {
            // do nothing
            return true;
        }
        // These actions run at once and return false, so the item is not marked as selected.
        if (item.getItemId() == R.id.nav_remove_ad) {
            purchaseManager.purchaseRemoveAds();
            return false;
        }
        if (item.getItemId() == R.id.nav_report_problem) {
            BugReportMailer.sendBugReport(this);
            return false;
        }
        // save a reference to the item for selection after the drawer closes
        pendingNavItem = item;
        // On the timer screen, the drawer is locked closed and onDrawerClosed is told to skip, so
        // the switch waits for the end of the timer's disappearance animation.
        if (TimerFragment.class.getName().equals(currentFragmentTag)) {
            suppressDrawerSwitch = true;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // The tag was just checked as current, so the lookup is expected to find the timer
            // fragment.
            TimerFragment fragment = (TimerFragment) getSupportFragmentManager().findFragmentByTag(TimerFragment.class.getName());
            fragment.animateDisappearance(animationListener);
        } else {
            suppressDrawerSwitch = false;
        }
        return true;
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Timer is shown without a back-stack entry; the other screens are pushed with one, so
            // Back returns to the timer. Afterwards the lock set in onNavigationItemSelected is
            // lifted.
            if (pendingNavItem != null) {
                if (pendingNavItem.getItemId() == R.id.nav_timer) {
                    showFragment(TimerFragment.class, null, false);
                } else if (pendingNavItem.getItemId() == R.id.nav_schedule) {
                    showFragment(ScheduleListFragment.class, null, true);
                } else if (pendingNavItem.getItemId() == R.id.nav_settings) {
                    showFragment(SettingsFragment.class, null, true);
                } else if (pendingNavItem.getItemId() == R.id.nav_about) {
                    showFragment(AboutFragment.class, null, true);
                } else if (pendingNavItem.getItemId() == R.id.nav_support) {
                    showFragment(SupportFragment.class, null, true);
                }
                pendingNavItem = null;
            }
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public void updateRemoveAdsItem() {
        Menu navMenu = navigationView.getMenu();
        MenuItem removeMenuItem = navMenu.findItem(R.id.nav_remove_ad);
        // The item stays visible only while ads are still to be shown.
        removeMenuItem.setVisible(EvvaLor.shouldShowAds());
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Opens a nested preference screen as a new SettingsFragment rooted at that screen's key,
        // tagged and stacked under the key. This raises the back-stack count, which locks the
        // drawer.
        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        // Replace the existing Fragment with the new Fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it pops anything.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration to redraw its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ads SDK is initialized before initialize() may set up the interstitial.
        MobileAds.initialize(this);

        initialize();

        // Add the default fragment
        if (savedInstanceState == null) {
            Bundle bundle = null;
            if ("WALKING_TIMER".equals(getIntent().getAction()) ||
                    "SITTING_TIMER".equals(getIntent().getAction())) {
                bundle = new Bundle();
                bundle.putCharSequence("SHORTCUT", getIntent().getAction());
            }
            showFragment(TimerFragment.class, bundle, false);
        }

        purchaseManager = new PurchaseManager(this);
        purchaseManager.initBilling();

    }

    @Override
    protected void onDestroy() {
        // Undoes the registration done in initialize.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        purchaseManager.release();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShortcutIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            if (getSupportFragmentManager().popBackStackImmediate()) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes purchase state each time the activity comes to the foreground.
        if (purchaseManager != null)
            purchaseManager.refreshPurchases();
    }

}
