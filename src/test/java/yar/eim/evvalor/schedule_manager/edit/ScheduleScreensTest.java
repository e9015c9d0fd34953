/*
 * Exercises the schedule screens end to end under Robolectric. Each test launches MainActivity
 * through its launcher intent, opens the list from the drawer, then clicks views and dialogs and
 * checks both the screen and the list ScheduleStore holds. Schedules added straight to the store
 * reach the list only after the main looper runs, which is why most steps are followed by idle().
 * Persistence is checked through AppPreferences and a fresh ScheduleRepository. tearDown restores
 * the default locale and resets shared static state.
 */
package yar.eim.evvalor.schedule_manager.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import evvalor.schedule_manager.ScheduleRepository;
import evvalor.schedule_manager.ScheduleStore;
import evvalor.schedule_manager.ScheduleTimerEntity;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.activity.MainActivity;

/** The schedule list, the add/edit form and the row actions, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

    /**
     * Taken at class load, so tearDown can undo the locale switch made in
     * weekDaysFollowTheLocaleFirstDay.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        Locale.setDefault(DEFAULT_LOCALE);
        TestState.reset();
    }

    private static void idle() {
        // Moves the looper clock one second forward and runs every task due in that time, so
        // delayed work such as screen transitions also completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ScheduleTimerEntity schedule(int start, int end, Integer... days) {
        // Builds a switched-on schedule with null as the fourth argument, from start and end
        // minutes and Calendar day numbers. For example, 540, 1080, 2, 3 is 9:00 to 18:00 on
        // Monday and Tuesday.
        return new ScheduleTimerEntity(start, end, new HashSet<>(Arrays.asList(days)), null, 1);
    }

    private static List<ScheduleTimerEntity> stored() {
        // Takes the first list the store's observable emits, blocking until one is available.
        return ScheduleStore.INSTANCE.getSchedulesObservable().blockingFirst();
    }

    /** Launches the app and opens Schedule from the drawer, after the timer's leave animation. */
    private void openScheduleFromDrawer() {
        // The same intent a home-screen tap sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the item's selection directly, without sliding the drawer open.
        nav.getMenu().performIdentifierAction(R.id.nav_schedule, 0);
        idle();
        assertTrue(current() instanceof ScheduleListFragment);
        assertEquals("Schedule", activity.getTitle().toString());
    }

    private Fragment current() {
        // The fragment in the activity's single content container, which is the screen on show.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private boolean saveEnabled() {
        return activity.findViewById(R.id.save_button).isEnabled();
    }

    /** Opens the time picker behind the view, sets the time and presses OK. */
    private void pickTime(int id, int hour, int minute) {
        click(id);
        // The click has just opened a time picker, so the latest dialog is taken to be it.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.schedulers_recycler_view);
    }

    private String rowText(int row, int id) {
        // Looks up a view inside the row-th child that the list has laid out.
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEmptyViewRowsAndRefusesAddWhenFull() {
        openScheduleFromDrawer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_view).getVisibility());
        // A fresh test starts with an empty store, so the list shows its empty view and no rows.
        assertEquals(0, rows().getChildCount());

        ScheduleStore.INSTANCE.addSchedule(schedule(540, 1080, 2, 3));
        // This schedule has no end (null) and 1 as the fourth argument; its row shows '--:--' for
        // the end and 'Walking' as the activity.
        ScheduleStore.INSTANCE.addSchedule(new ScheduleTimerEntity(600, null, Collections.singleton(7), 1, 1));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_view).getVisibility());
        assertEquals(2, rows().getChildCount());
        assertEquals("10:00 - --:--", rowText(1, R.id.schedule_time));
        assertEquals("Sat", rowText(1, R.id.schedule_week_days));
        assertEquals("Walking", rowText(1, R.id.schedule_activity));

        click(R.id.fab_add);
        assertTrue(current() instanceof ScheduleAddEditFragment);
        assertEquals("New schedule", activity.getTitle().toString());
        activity.onBackPressed();
        idle();
        // Back from the empty form returns to the list without adding anything.
        assertTrue(current() instanceof ScheduleListFragment);

        for (int start = 0; stored().size() < 50; start++) {
            // Distinct start minutes, so no add is refused as a duplicate before the limit of 50
            // is reached.
            ScheduleStore.INSTANCE.addSchedule(schedule(start, 1080, 1));
        }
        idle();
        click(R.id.fab_add);
        assertEquals("The schedule list is full", ShadowToast.getTextOfLatestToast());
        // At the limit the add button only shows a toast, and the screen stays on the list.
        assertTrue(current() instanceof ScheduleListFragment);
    }

    @Test
    public void formStartsAtDefaultsSavesOnlyValidNewSchedulesAndCancels() {
        openScheduleFromDrawer();
        click(R.id.fab_add);
        assertEquals("9:00", text(R.id.start_time_text));
        assertEquals("18:00", text(R.id.end_time_text));
        assertTrue(checked(R.id.sitting_radio));
        for (int id : new int[] {R.id.mo_checkbox, R.id.tu_checkbox, R.id.we_checkbox, R.id.th_checkbox, R.id.fr_checkbox}) {
            assertTrue(checked(id));
        }
        assertFalse(checked(R.id.sa_checkbox) || checked(R.id.su_checkbox));
        assertEquals("Add", text(R.id.save_button));
        // The defaults are 9:00 to 18:00, sitting, Monday to Friday, with save enabled and
        // labelled Add.
        assertTrue(saveEnabled());

        // The default form saved as is, then the same form again is refused with a toast.
        click(R.id.save_button);
        assertTrue(current() instanceof ScheduleListFragment);
        // The defaults map to minutes 540 and 1080 and to Calendar days 2 to 6.
        assertEquals(Collections.singletonList(schedule(540, 1080, 2, 3, 4, 5, 6)), stored());
        click(R.id.fab_add);
        click(R.id.save_button);
        assertEquals("A schedule with the same settings already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof ScheduleAddEditFragment);
        // Saving a duplicate keeps the form open, so its values can still be changed.
        assertEquals(1, stored().size());

        // Pickers open at the form's time and set it; reset clears it; save needs a time and a day.
        click(R.id.start_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(9, shadowOf(picker).getHourOfDay());
        assertTrue(shadowOf(picker).getIs24HourView());
        // The picker opens at the form's hour and in 24-hour view. It is dismissed without
        // pressing OK.
        picker.dismiss();
        pickTime(R.id.start_time, 7, 30);
        assertEquals("7:30", text(R.id.start_time_text));
        click(R.id.end_time_reset);
        assertEquals("--:--", text(R.id.end_time_text));
        assertEquals(View.GONE, activity.findViewById(R.id.end_time_reset_container).getVisibility());
        // Clearing the end hides its reset button, and save stays enabled because one time is
        // enough.
        assertTrue(saveEnabled());
        click(R.id.start_time_reset);
        // With both times cleared, save is disabled.
        assertFalse(saveEnabled());
        pickTime(R.id.end_time, 17, 15);
        assertEquals("17:15", text(R.id.end_time_text));
        assertTrue(saveEnabled());
        for (int id : new int[] {R.id.mo_checkbox, R.id.tu_checkbox, R.id.we_checkbox, R.id.th_checkbox, R.id.fr_checkbox}) {
            click(id);
        }
        // Unticking the five default days leaves no day ticked, which disables save.
        assertFalse(saveEnabled());
        click(R.id.su_checkbox);
        assertTrue(saveEnabled());
        click(R.id.walking_radio);
        assertFalse(checked(R.id.sitting_radio));
        click(R.id.save_button);

        assertTrue(current() instanceof ScheduleListFragment);
        // Start cleared (null), end 17:15 = 17 * 60 + 15 = 1035, Sunday only (Calendar day 1),
        // fourth argument 1, switched on.
        ScheduleTimerEntity added = new ScheduleTimerEntity(null, 1035, Collections.singleton(1), 1, 1);
        assertEquals(Arrays.asList(schedule(540, 1080, 2, 3, 4, 5, 6), added), stored());
        // The persisted object begins with the end key and closes after the switch key, so no
        // start entry is written for the cleared start.
        assertTrue(AppPreferences.getInstance().getSchedules().contains("{\"e\":1035,\"d\":[1],\"w\":1,\"t\":1}"));
        // What the repository reloads must equal the in-memory list.
        assertEquals(stored(), new ScheduleRepository().loadSchedules());

        // Cancel leaves the form without saving its changes.
        click(R.id.fab_add);
        click(R.id.sa_checkbox);
        click(R.id.cancel_button);
        assertTrue(current() instanceof ScheduleListFragment);
        // Cancel after a change returns to the list with the store still holding two schedules.
        assertEquals(2, stored().size());
    }

    @Test
    public void weekDaysFollowTheLocaleFirstDay() {
        Locale.setDefault(Locale.US);
        openScheduleFromDrawer();
        ScheduleStore.INSTANCE.addSchedule(schedule(540, 1080, 1, 2));
        idle();
        // In the US locale the week starts on Sunday, so Sunday is listed first.
        assertEquals("Sun, Mon", rowText(0, R.id.schedule_week_days));
        click(R.id.fab_add);
        ViewGroup days = activity.findViewById(R.id.week_days_checkboxs_container);
        assertEquals(R.id.su_checkbox_container, days.getChildAt(0).getId());
        // The form's day boxes are laid out from Sunday to Saturday.
        assertEquals(R.id.sa_checkbox_container, days.getChildAt(6).getId());
        activity.onBackPressed();
        idle();

        Locale.setDefault(Locale.GERMANY);
        // Rebinding the rows after the locale change reorders the same schedule without adding it
        // again.
        rows().getAdapter().notifyDataSetChanged();
        idle();
        // In the German locale the week starts on Monday, so Sunday moves last.
        assertEquals("Mon, Sun", rowText(0, R.id.schedule_week_days));
        click(R.id.fab_add);
        days = activity.findViewById(R.id.week_days_checkboxs_container);
        assertEquals(7, days.getChildCount());
        assertEquals(R.id.mo_checkbox_container, days.getChildAt(0).getId());
        // All seven boxes are still there, now ordered from Monday to Sunday.
        assertEquals(R.id.su_checkbox_container, days.getChildAt(6).getId());
    }

    @Test
    public void rowSwitchesEditsInPlaceAndDeletesAfterConfirmation() {
        openScheduleFromDrawer();
        ScheduleTimerEntity first = schedule(540, 1080, 2);
        ScheduleTimerEntity second = schedule(600, 700, 3);
        ScheduleStore.INSTANCE.addSchedule(first);
        ScheduleStore.INSTANCE.addSchedule(second);
        idle();

        CompoundButton toggle = rows().getChildAt(0).findViewById(R.id.schedule_switch);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        idle();
        // Switching off writes 0 into both the stored entity and the persisted JSON.
        assertEquals(Integer.valueOf(0), stored().get(0).getSwitchedOn());
        assertTrue(AppPreferences.getInstance().getSchedules().contains("\"t\":0"));
        // Looked up again because the store change may have rebound the row.
        toggle = rows().getChildAt(0).findViewById(R.id.schedule_switch);
        toggle.performClick();
        idle();
        // Switching back on gives an entity equal to the original, and the order is unchanged.
        assertEquals(Arrays.asList(first, second), stored());

        rows().getChildAt(0).performClick();
        idle();
        assertTrue(current() instanceof ScheduleAddEditFragment);
        assertEquals("Edit schedule", activity.getTitle().toString());
        assertEquals("Edit", text(R.id.save_button));
        // The edit form opens with the row's values and labels save as Edit.
        assertEquals("9:00", text(R.id.start_time_text));
        pickTime(R.id.end_time, 19, 0);
        click(R.id.save_button);
        assertTrue(current() instanceof ScheduleListFragment);
        ScheduleTimerEntity edited = schedule(540, 1140, 2);
        // 19:00 is 19 * 60 = 1140 minutes. The edited entity keeps the first position instead of
        // moving to the end.
        assertEquals(Arrays.asList(edited, second), stored());
        assertEquals("9:00 - 19:00", rowText(0, R.id.schedule_time));

        rows().getChildAt(0).findViewById(R.id.schedule_delete).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove this schedule?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the dialog and removes nothing.
        assertEquals(2, stored().size());
        rows().getChildAt(0).findViewById(R.id.schedule_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList(second), stored());
        // Confirming removes only the first row's schedule.
        assertEquals(1, rows().getChildCount());

        // A switch (same size, full refresh later) and at once an added schedule: the newer list stays.
        rows().getChildAt(0).findViewById(R.id.schedule_switch).performClick();
        ScheduleStore.INSTANCE.addSchedule(first);
        idle();
        // Both rows show, so the switch's later refresh did not bring back the older one-item
        // list.
        assertEquals(2, rows().getChildCount());
    }

    @Test
    public void viewModelStopsFollowingTheStoreWhenTheActivityIsGone() {
        openScheduleFromDrawer();
        // This view model is scoped to the activity.
        ScheduleViewModel viewModel = ViewModelProviders.of(activity).get(ScheduleViewModel.class);
        // Destroying the activity for good clears the view models scoped to it.
        controller.pause().stop().destroy();
        ScheduleStore.INSTANCE.addSchedule(schedule(540, 1080, 2));
        // The store now holds a schedule, but the list in the cleared view model was not updated.
        assertTrue(viewModel.getSource().getSchedules().getValue().isEmpty());
    }
}
