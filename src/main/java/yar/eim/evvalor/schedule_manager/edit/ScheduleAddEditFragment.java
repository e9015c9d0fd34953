/*
 * Shows a form for adding or editing one schedule entry: an optional start and end time, sitting
 * or walking, and a set of week days. The fragment takes the shared ScheduleViewModel in onAttach,
 * inflates and wires every view in onCreateView, and sets the title once the activity exists. Each
 * control handler copies mForm with one field changed and passes the copy to publishForm. The
 * observer on the current form then stores that copy in mForm and redraws every control and the
 * save button from it. Save stores the form only when the view model reports it as not already
 * scheduled, and both buttons leave through the activity's back action.
 */
package yar.eim.evvalor.schedule_manager.edit;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.google.android.flexbox.FlexboxLayout;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.activity.MainActivity;
import app.evvalor.fragments.BaseFragment;
import evvalor.schedule_manager.ScheduleTimerEntity;
import yar.eim.evvalor.utils.DrawableUtils;
import yar.eim.evvalor.utils.TimeFormat;

public final class ScheduleAddEditFragment extends BaseFragment {
  /**
   * The view fields are filled in setupViews and its helpers; reading one through an access$
   * getter before that throws UninitializedPropertyAccessException instead of returning null.
   */
  private View mConditionBlock;

  private TextView mEndTimeTextView;
  private TextView mEndTimeReset;
  private View mEndTimeView;
  private View mEndTimeResetContainer;

  /**
   * Working copy of the view model's current form. Handlers never change it in place; they publish
   * a changed copy and wait for the observer to replace this field.
   */
  private ScheduleTimerEntity mForm;

  private TextView mStartTimeTextView;
  private TextView mStartTimeReset;
  private View mStartTimeView;
  private View mStartTimeResetContainer;

  private RadioButton mSittingRadio;
  private RadioButton mWalkingRadio;

  /**
   * Keys are the day numbers stored in the form's week-day set, so the observer can look up a box
   * straight from a stored day.
   */
  private Map<Integer, ? extends CheckBox> mWeekDayCheckBoxes;
  private View mWeekDaysBlock;

  private ScheduleViewModel mViewModel;
  private AppCompatButton mCancelBtn;
  private AppCompatButton mSaveBtn;
  /**
   * Emptied by clearViewCache when the view is destroyed; stays null until something creates it.
   */
  private HashMap _$_findViewCache;

  /**
   * The two radios together drive only the form's walking value: 1 means walking, null means
   * sitting.
   */
  private final void setupSittingRadios(View rootView) {
    View sittingRadio = rootView.findViewById(R.id.sitting_radio);
    Intrinsics.checkNotNullExpressionValue(sittingRadio, "rootView.findViewById(R.id.sitting_radio)");
    this.mSittingRadio = (RadioButton) sittingRadio;
    RadioButton sittingButton = this.mSittingRadio;
    if (sittingButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mSittingRadio");
    }

    sittingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Checking sitting publishes walking = null and unchecking it publishes 1. Mask 23 (binary
        // 10111) keeps start, end, days and the fifth field from mForm, so walking is the only
        // field taken from the arguments.
        ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this), (Integer) null, (Integer) null, (Set) null, isChecked ? (Integer) null : (Integer) 1, (Integer) null, 23, (Object) null));
      }
    });
    View walkingRadio = rootView.findViewById(R.id.walking_radio);
    Intrinsics.checkNotNullExpressionValue(walkingRadio, "rootView.findViewById(R.id.walking_radio)");
    this.mWalkingRadio = (RadioButton) walkingRadio;
    RadioButton walkingButton = this.mWalkingRadio;
    if (walkingButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mWalkingRadio");
    }

    walkingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Mirror of the sitting handler: checked gives walking = 1, unchecked gives null, again
        // with mask 23 so only walking changes.
        ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this), (Integer) null, (Integer) null, (Set) null, isChecked ? (Integer) 1 : null, (Integer) null, 23, (Object) null));
      }
    });
  }

  private final void setupTitle() {
    // getActivity is null when the fragment is detached, and then nothing is changed.
    MainActivity activity = (MainActivity) this.getActivity();
    if (activity != null) {
      ScheduleViewModel viewModel = this.mViewModel;
      if (viewModel == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mViewModel");
      }

      // A null pending form selects the new-schedule title, and any value selects the
      // edit-schedule title; setupButtons makes the same choice for the save button's label and
      // icon.
      activity.setTitle(viewModel.getSource().getPendingForm().getValue() == null ? R.string.schedule_manager_new_schedule : R.string.schedule_manager_edit_schedule);
      // Tells MainActivity which fragment is now shown, identified by its class name.
      activity.onFragmentChanged(ScheduleAddEditFragment.class.getName());
    }
  }

  // The widest day name sizes the anchor checkboxes so all day columns line up.
  private final void setupCheckboxAnchors(View rootView) {
    // The strict less-than keeps the first of several equally long names. For example, with the
    // full English names Wednesday (9 characters) wins, and every anchor gets Wednesday plus four
    // spaces, 13 characters.
    String anchor = "";
    Iterator<String> dayNames = this.getWeekDayNames().iterator();

    while (dayNames.hasNext()) {
      String dayName = dayNames.next();
      if (anchor.length() < dayName.length()) {
        anchor = dayName;
      }
    }

    String anchorText = anchor + "    ";
    View anchorView = rootView.findViewById(R.id.mo_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.mo_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
    anchorView = rootView.findViewById(R.id.tu_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.tu_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
    anchorView = rootView.findViewById(R.id.we_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.we_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
    anchorView = rootView.findViewById(R.id.th_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.th_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
    anchorView = rootView.findViewById(R.id.fr_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.fr_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
    anchorView = rootView.findViewById(R.id.sa_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.sa_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
    anchorView = rootView.findViewById(R.id.su_checkbox_anchor);
    Intrinsics.checkNotNullExpressionValue(anchorView, "rootView.findViewById(R.id.su_checkbox_anchor)");
    ((CheckBox) anchorView).setText((CharSequence) anchorText);
  }

  /**
   * Localized names from resources, Monday first; in this class only their lengths are used, by
   * setupCheckboxAnchors.
   */
  private final List<String> getWeekDayNames() {
    String monday = this.getString(R.string.monday);
    Intrinsics.checkNotNullExpressionValue(monday, "getString(R.string.monday)");
    String tuesday = this.getString(R.string.tuesday);
    Intrinsics.checkNotNullExpressionValue(tuesday, "getString(R.string.tuesday)");
    String wednesday = this.getString(R.string.wednesday);
    Intrinsics.checkNotNullExpressionValue(wednesday, "getString(R.string.wednesday)");
    String thursday = this.getString(R.string.thursday);
    Intrinsics.checkNotNullExpressionValue(thursday, "getString(R.string.thursday)");
    String friday = this.getString(R.string.friday);
    Intrinsics.checkNotNullExpressionValue(friday, "getString(R.string.friday)");
    String saturday = this.getString(R.string.saturday);
    Intrinsics.checkNotNullExpressionValue(saturday, "getString(R.string.saturday)");
    String sunday = this.getString(R.string.sunday);
    Intrinsics.checkNotNullExpressionValue(sunday, "getString(R.string.sunday)");
    return kotlin.collections.CollectionsKt.listOf(new String[]{monday, tuesday, wednesday, thursday, friday, saturday, sunday});
  }

  /**
   * Wires the start-time row: tapping it opens a picker seeded from mForm's start, and the reset
   * link clears the start time.
   */
  private final void setupStartTime(View rootView) {
    View textView = rootView.findViewById(R.id.start_time_text);
    Intrinsics.checkNotNullExpressionValue(textView, "rootView.findViewById(R.id.start_time_text)");
    this.mStartTimeTextView = (TextView) textView;
    View timeView = rootView.findViewById(R.id.start_time);
    Intrinsics.checkNotNullExpressionValue(timeView, "rootView.findViewById(R.id.start_time)");
    this.mStartTimeView = timeView;
    View startTimeView = this.mStartTimeView;
    if (startTimeView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStartTimeView");
    }

    this.setupTimePicker(startTimeView, new Function0<Integer>() {
      @Override
      @Nullable
      public final Integer invoke() {
        return ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getStart();
      }
    }, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public final void onTimeSet(@NotNull TimePicker picker, int hours, int minutes) {
        // The picked time is stored as minutes since midnight, e.g. 08:30 becomes 8*60+30 = 510.
        // Mask 30 (binary 11110) makes start the only field taken from the arguments.
        ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this), hours * 60 + minutes, (Integer) null, (Set) null, (Integer) null, (Integer) null, 30, (Object) null));
      }
    });
    View resetContainer = rootView.findViewById(R.id.start_time_reset_container);
    Intrinsics.checkNotNullExpressionValue(resetContainer, "rootView.findViewById(R.…art_time_reset_container)");
    this.mStartTimeResetContainer = resetContainer;
    View resetView = rootView.findViewById(R.id.start_time_reset);
    Intrinsics.checkNotNullExpressionValue(resetView, "rootView.findViewById(R.id.start_time_reset)");
    this.mStartTimeReset = (TextView) resetView;
    TextView startTimeReset = this.mStartTimeReset;
    if (startTimeReset == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStartTimeReset");
    }

    startTimeReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Same mask 30 with a null start, so only the start time is cleared; the observer then
        // hides this reset link.
        ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this), (Integer) null, (Integer) null, (Set) null, (Integer) null, (Integer) null, 30, (Object) null));
      }
    });
  }

  /**
   * Wires the end-time row in the same way as setupStartTime, but for mForm's end.
   */
  private final void setupEndTime(View rootView) {
    View textView = rootView.findViewById(R.id.end_time_text);
    Intrinsics.checkNotNullExpressionValue(textView, "rootView.findViewById(R.id.end_time_text)");
    this.mEndTimeTextView = (TextView) textView;
    View timeView = rootView.findViewById(R.id.end_time);
    Intrinsics.checkNotNullExpressionValue(timeView, "rootView.findViewById(R.id.end_time)");
    this.mEndTimeView = timeView;
    View endTimeView = this.mEndTimeView;
    if (endTimeView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mEndTimeView");
    }

    this.setupTimePicker(endTimeView, new Function0<Integer>() {
      @Override
      @Nullable
      public final Integer invoke() {
        return ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getEnd();
      }
    }, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public final void onTimeSet(@NotNull TimePicker picker, int hours, int minutes) {
        // Like the start handler but with mask 29 (binary 11101), which replaces only the end,
        // e.g. 17:45 becomes 17*60+45 = 1065.
        ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this), (Integer) null, hours * 60 + minutes, (Set) null, (Integer) null, (Integer) null, 29, (Object) null));
      }
    });
    View resetContainer = rootView.findViewById(R.id.end_time_reset_container);
    Intrinsics.checkNotNullExpressionValue(resetContainer, "rootView.findViewById(R.…end_time_reset_container)");
    this.mEndTimeResetContainer = resetContainer;
    View resetView = rootView.findViewById(R.id.end_time_reset);
    Intrinsics.checkNotNullExpressionValue(resetView, "rootView.findViewById(R.id.end_time_reset)");
    this.mEndTimeReset = (TextView) resetView;
    TextView endTimeReset = this.mEndTimeReset;
    if (endTimeReset == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mEndTimeReset");
    }

    endTimeReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Mask 29 with a null end clears the end time alone.
        ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this), (Integer) null, (Integer) null, (Set) null, (Integer) null, (Integer) null, 29, (Object) null));
      }
    });
  }

  // Times are stored as minutes of the day; without a stored time the picker opens at the current time.
  private final void setupTimePicker(View view, final Function0<Integer> timeGetter, final TimePickerDialog.OnTimeSetListener listener) {
    // A null view just gets no click handler.
    if (view != null) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View clicked) {
          Calendar now = Calendar.getInstance();
          // The getter runs on each tap rather than once at setup, so the dialog opens at the
          // form's latest time.
          Integer time = (Integer) timeGetter.invoke();
          // Minutes are split back into hours and minutes, e.g. 510 gives 510/60 = 8 and 510%60 =
          // 30; the last argument asks for a 24-hour clock.
          TimePickerDialog picker = new TimePickerDialog(ScheduleAddEditFragment.this.getActivity(), listener,
                  time == null ? now.get(Calendar.HOUR_OF_DAY) : time.intValue() / 60,
                  time == null ? now.get(Calendar.MINUTE) : time.intValue() % 60, true);
          picker.show();
        }
      });
    }

  }

  private final void setupButtons(View rootView) {
    View cancelView = rootView.findViewById(R.id.cancel_button);
    Intrinsics.checkNotNullExpressionValue(cancelView, "rootView.findViewById(R.id.cancel_button)");
    this.mCancelBtn = (AppCompatButton) cancelView;
    View saveView = rootView.findViewById(R.id.save_button);
    Intrinsics.checkNotNullExpressionValue(saveView, "rootView.findViewById(R.id.save_button)");
    this.mSaveBtn = (AppCompatButton) saveView;
    Button button = this.mCancelBtn;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mCancelBtn");
    }

    // Cancel only triggers the activity's back action and saves nothing.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        ComponentActivity activity = ScheduleAddEditFragment.this.getActivity();
        if (activity != null) {
          activity.onBackPressed();
        }

      }
    });
    button = this.mSaveBtn;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
    }

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        // When isCurrentFormScheduled returns true, the save is refused with the already-have-schedule
        // message and the screen stays open. Only a false result saves and leaves.
        if (ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).isCurrentFormScheduled()) {
          Toast.makeText(ScheduleAddEditFragment.this.getContext(), R.string.schedule_manager_already_have_schedule_message, Toast.LENGTH_SHORT).show();
        } else {
          // Saving happens before the back action, while this fragment is still attached.
          ScheduleAddEditFragment.access$getViewModel$p(ScheduleAddEditFragment.this).saveCurrent();
          ComponentActivity activity = ScheduleAddEditFragment.this.getActivity();
          if (activity != null) {
            activity.onBackPressed();
          }
        }

      }
    });
    ScheduleViewModel viewModel = this.mViewModel;
    if (viewModel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mViewModel");
    }

    Button saveButton;
    int iconRes;
    // A null pending form gives the add label and plus icon; otherwise the edit label and pencil
    // icon are used.
    if (viewModel.getSource().getPendingForm().getValue() == null) {
      button = this.mSaveBtn;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
      }

      button.setText(R.string.schedule_manager_add);
      saveButton = this.mSaveBtn;
      if (saveButton == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
      }

      iconRes = R.drawable.ic_baseline_add_24;
    } else {
      button = this.mSaveBtn;
      if (button == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
      }

      button.setText(R.string.schedule_manager_edit);
      saveButton = this.mSaveBtn;
      if (saveButton == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
      }

      iconRes = R.drawable.ic_baseline_edit_24;
    }

    // The icon goes in the left slot; passing 0 for top, right and bottom leaves those slots
    // empty.
    saveButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
  }

  private final void setupViews(View view) {
    ScheduleViewModel viewModel = this.mViewModel;
    if (viewModel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mViewModel");
    }

    // The current form must already hold a value here; Intrinsics.checkNotNull throws a
    // NullPointerException otherwise.
    Object current = viewModel.getSource().getCurrentForm().getValue();
    Intrinsics.checkNotNull(current);
    // Mask 31 keeps every field, so this is a plain copy that the handlers read from until the
    // observer first replaces it.
    this.mForm = ScheduleTimerEntity.copyDefault((ScheduleTimerEntity) current, (Integer) null, (Integer) null, (Set) null, (Integer) null, (Integer) null, 31, (Object) null);
    this.setupStartTime(view);
    this.setupEndTime(view);
    this.setupSittingRadios(view);
    this.setupWeekDayCheckBoxes(view);
    this.setupButtons(view);
    // Both blocks must be bound before observing, because updateButtonStates, called from the
    // observer, tints their backgrounds.
    View conditionBlock = view.findViewById(R.id.condition_block);
    Intrinsics.checkNotNullExpressionValue(conditionBlock, "rootView.findViewById(R.id.condition_block)");
    this.mConditionBlock = conditionBlock;
    View weekDaysBlock = view.findViewById(R.id.week_days_block);
    Intrinsics.checkNotNullExpressionValue(weekDaysBlock, "rootView.findViewById(R.id.week_days_block)");
    this.mWeekDaysBlock = weekDaysBlock;
    viewModel = this.mViewModel;
    if (viewModel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mViewModel");
    }

    // Tied to the view lifecycle, so callbacks stop once the view is destroyed and a recreated
    // view registers a new observer.
    viewModel.getSource().getCurrentForm().observe(this.getViewLifecycleOwner(), new Observer<ScheduleTimerEntity>() {
      @Override
      public final void onChanged(ScheduleTimerEntity it) {
        // Each change replaces mForm with a copy, and every handler builds its next form from that
        // copy.
        ScheduleAddEditFragment.access$setMForm$p(ScheduleAddEditFragment.this, ScheduleTimerEntity.copyDefault(it, (Integer) null, (Integer) null, (Set) null, (Integer) null, (Integer) null, 31, (Object) null));
        ScheduleAddEditFragment.access$getMStartTimeTextView$p(ScheduleAddEditFragment.this).setText(TimeFormat.formatMinutesSeconds(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getStart()));
        // A reset link shows only when its time is set.
        ScheduleAddEditFragment.access$getMStartTimeResetContainer$p(ScheduleAddEditFragment.this).setVisibility(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getStart() == null ? View.GONE : View.VISIBLE);
        ScheduleAddEditFragment.access$getMEndTimeTextView$p(ScheduleAddEditFragment.this).setText(TimeFormat.formatMinutesSeconds(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getEnd()));
        ScheduleAddEditFragment.access$getMEndTimeResetContainer$p(ScheduleAddEditFragment.this).setVisibility(ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getEnd() != null ? View.VISIBLE : View.GONE);
        RadioButton walkingRadio = ScheduleAddEditFragment.access$getMWalkingRadio$p(ScheduleAddEditFragment.this);
        Integer walking = ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getWalking();
        // Only walking == 1 checks the walking radio; null or any other value leaves it unchecked
        // and sitting checked, so exactly one of the two ends up checked.
        walkingRadio.setChecked(walking != null && walking.intValue() == 1);
        ScheduleAddEditFragment.access$getMSittingRadio$p(ScheduleAddEditFragment.this).setChecked(!ScheduleAddEditFragment.access$getMWalkingRadio$p(ScheduleAddEditFragment.this).isChecked());
        // Boxes are only checked here, never unchecked, so a box whose day is missing from the set
        // keeps its current state. Checking a box that is already checked does not call its
        // listener.
        Iterator weekDays = ScheduleAddEditFragment.access$getMForm$p(ScheduleAddEditFragment.this).getWeekDays().iterator();

        while (weekDays.hasNext()) {
          int weekDay = ((Number) weekDays.next()).intValue();
          // A day number with no box in the map gives null and is skipped.
          CheckBox cb = (CheckBox) ScheduleAddEditFragment.access$getMWeekDayCheckBoxes$p(ScheduleAddEditFragment.this).get(weekDay);
          if (cb != null) {
            cb.setChecked(true);
          }
        }

        // The save button and the block highlights are recomputed after every form change.
        ScheduleAddEditFragment.access$updateButtonStates(ScheduleAddEditFragment.this);
      }
    });
  }

  /**
   * Must run before onCreateView, because setupViews reads mViewModel as soon as the view is inflated.
   */
  private final void initViewModel() {
    // Scoped to the activity, so every fragment that asks that activity for ScheduleViewModel gets
    // this same instance and its forms.
    ViewModel viewModel = ViewModelProviders.of(this.requireActivity()).get(ScheduleViewModel.class);
    Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProviders.of(re…merViewModel::class.java)");
    this.mViewModel = (ScheduleViewModel) viewModel;
  }

  // Keys are Calendar.DAY_OF_WEEK values (Sunday is 1).
  private final void setupWeekDayCheckBoxes(final View rootView) {
    // Anchor widths are set before the day boxes are collected and wired.
    this.setupCheckboxAnchors(rootView);
    Map checkBoxes = MapsKt.mapOf(new kotlin.Pair[]{kotlin.TuplesKt.to(2, rootView.findViewById(R.id.mo_checkbox)), kotlin.TuplesKt.to(3, rootView.findViewById(R.id.tu_checkbox)), kotlin.TuplesKt.to(4, rootView.findViewById(R.id.we_checkbox)), kotlin.TuplesKt.to(5, rootView.findViewById(R.id.th_checkbox)), kotlin.TuplesKt.to(6, rootView.findViewById(R.id.fr_checkbox)), kotlin.TuplesKt.to(7, rootView.findViewById(R.id.sa_checkbox)), kotlin.TuplesKt.to(1, rootView.findViewById(R.id.su_checkbox))});
    this.mWeekDayCheckBoxes = checkBoxes;
    if (this.mWeekDayCheckBoxes == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mWeekDayCheckBoxes");
    }

    // Each box gets its own listener holding its map entry, so a change adds or removes that
    // entry's day number in the form.
    for (Map.Entry entry : (Set<Map.Entry>) checkBoxes.entrySet()) {
      ((CheckBox) entry.getValue()).setOnCheckedChangeListener(new WeekDayCheckListener(entry, this));
    }

    // Reordering comes after the listeners are attached; moving a view to a new position keeps its
    // listener.
    this.setupWeekDayContainer(rootView);
  }

  // Reorders the day containers so the week starts on the locale's first day of the week.
  private final void setupWeekDayContainer(View rootView) {
    // Keyed like mWeekDayCheckBoxes, but holding each day's container view rather than its
    // checkbox.
    Map weekDayCheckBoxes = MapsKt.mapOf(new kotlin.Pair[]{kotlin.TuplesKt.to(2, rootView.findViewById(R.id.mo_checkbox_container)), kotlin.TuplesKt.to(3, rootView.findViewById(R.id.tu_checkbox_container)), kotlin.TuplesKt.to(4, rootView.findViewById(R.id.we_checkbox_container)), kotlin.TuplesKt.to(5, rootView.findViewById(R.id.th_checkbox_container)), kotlin.TuplesKt.to(6, rootView.findViewById(R.id.fr_checkbox_container)), kotlin.TuplesKt.to(7, rootView.findViewById(R.id.sa_checkbox_container)), kotlin.TuplesKt.to(1, rootView.findViewById(R.id.su_checkbox_container))});
    Calendar cal = Calendar.getInstance(Locale.getDefault());

    int day;
    // Steps the calendar one day at a time from today until it reaches the locale's first weekday.
    // Seven checks cover every weekday, so the loop always breaks. E.g. today Wednesday (4) with
    // Monday (2) first: five steps, Thursday through Monday.
    for(day = 1; day <= 7; ++day) {
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      Intrinsics.checkNotNullExpressionValue(cal, "cal");
      if (dayOfWeek == cal.getFirstDayOfWeek()) {
        break;
      }

      cal.add(Calendar.DAY_OF_MONTH, 1);
    }

    View containerView = rootView.findViewById(R.id.week_days_checkboxs_container);
    Intrinsics.checkNotNullExpressionValue(containerView, "rootView.findViewById(R.…days_checkboxs_container)");
    FlexboxLayout container = (FlexboxLayout) containerView;
    // Removing the current children lets the same day containers be added again in a new order;
    // adding a view that still has a parent throws IllegalStateException.
    container.removeAllViews();

    // Seven adds starting from the first weekday, e.g. Monday-first gives Monday to Sunday,
    // Sunday-first gives Sunday to Saturday.
    for(day = 1; day <= 7; ++day) {
      container.addView((View) weekDayCheckBoxes.get(Integer.valueOf(cal.get(Calendar.DAY_OF_WEEK))));
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }

  }

  private final void updateButtonStates() {
    // A time counts as set when either start or end is non-null; both are not required.
    boolean timeIsSet = false;
    if (this.mForm.getEnd() != null) {
      timeIsSet = true;
    } else if (this.mForm.getStart() != null) {
      timeIsSet = true;
    }

    boolean hasWeekDays = !this.mForm.getWeekDays().isEmpty();
    // E.g. start 480, end null and days {2} is valid. A set time with an empty day set is not, and
    // save stays disabled.
    boolean formIsValid = timeIsSet && hasWeekDays;
    Button saveButton = this.mSaveBtn;
    if (saveButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
    }

    saveButton.setEnabled(formIsValid);
    // Without a context only the enabled flag changes; the colours and highlights are skipped.
    Context context = this.getContext();
    if (context != null) {
      saveButton = this.mSaveBtn;
      if (saveButton == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mSaveBtn");
      }

      saveButton.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, formIsValid ? R.color.ratio_24 : R.color.bg_ratio_24)));
      View block = this.mConditionBlock;
      if (block == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mConditionBlock");
      }

      // Each block is painted ratio_0 and then given an alpha (range 0 to 255): 0 when its
      // condition is met, 15 when not, so only an unmet block shows a faint tint.
      DrawableUtils.setColor(block.getBackground(), androidx.core.content.ContextCompat.getColor(context, R.color.ratio_0));
      block = this.mConditionBlock;
      if (block == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mConditionBlock");
      }

      Drawable background = block.getBackground();
      Intrinsics.checkNotNullExpressionValue(background, "mConditionBlock.background");
      int alpha;
      if (timeIsSet) {
        alpha = 0;
      } else {
        alpha = 15;
      }

      background.setAlpha(alpha);
      block = this.mWeekDaysBlock;
      if (block == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mWeekDaysBlock");
      }

      DrawableUtils.setColor(block.getBackground(), androidx.core.content.ContextCompat.getColor(context, R.color.ratio_0));
      block = this.mWeekDaysBlock;
      if (block == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mWeekDaysBlock");
      }

      background = block.getBackground();
      Intrinsics.checkNotNullExpressionValue(background, "mWeekDaysBlock.background");
      // Same rule for the week-days block, driven by whether any day is chosen.
      if (hasWeekDays) {
        alpha = 0;
      } else {
        alpha = 15;
      }

      background.setAlpha(alpha);
    }

  }

  @Override
  public void onAttach(@NotNull Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    super.onAttach(context);
    // super.onAttach has just set the host, so requireActivity in initViewModel finds the
    // activity.
    this.initViewModel();
  }

  /**
   * A null cache stays null; otherwise the map is emptied but kept.
   */
  public void clearViewCache() {
    if (this._$_findViewCache != null) {
      this._$_findViewCache.clear();
    }

  }

  @Override
  @Nullable
  public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    // attachToRoot is false because the fragment machinery adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_schedule_add_edit, container, false);
    Intrinsics.checkNotNullExpressionValue(view, "view");
    // Views are wired right after inflation, so every view field is set before the view is
    // returned.
    this.setupViews(view);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The title is set here because setupTitle needs the MainActivity to exist.
    this.setupTitle();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

  /**
   * These static access$ methods let the anonymous listeners and WeekDayCheckListener reach
   * private members; each getter throws UninitializedPropertyAccessException naming the field
   * rather than returning null.
   */
  public static final View access$getMEndTimeResetContainer$p(ScheduleAddEditFragment fragment) {
    View container = fragment.mEndTimeResetContainer;
    if (container == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mEndTimeResetContainer");
    }

    return container;
  }

  public static final TextView access$getMEndTimeTextView$p(ScheduleAddEditFragment fragment) {
    TextView textView = fragment.mEndTimeTextView;
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mEndTimeTextView");
    }

    return textView;
  }

  /**
   * Reached from every control handler, so a handler that fires before setupViews assigns mForm
   * throws here.
   */
  public static final ScheduleTimerEntity access$getMForm$p(ScheduleAddEditFragment fragment) {
    ScheduleTimerEntity form = fragment.mForm;
    if (form == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mForm");
    }

    return form;
  }

  public static final RadioButton access$getMSittingRadio$p(ScheduleAddEditFragment fragment) {
    RadioButton radio = fragment.mSittingRadio;
    if (radio == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mSittingRadio");
    }

    return radio;
  }

  public static final View access$getMStartTimeResetContainer$p(ScheduleAddEditFragment fragment) {
    View container = fragment.mStartTimeResetContainer;
    if (container == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStartTimeResetContainer");
    }

    return container;
  }

  public static final TextView access$getMStartTimeTextView$p(ScheduleAddEditFragment fragment) {
    TextView textView = fragment.mStartTimeTextView;
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStartTimeTextView");
    }

    return textView;
  }

  /**
   * Throws when called before onAttach has run initViewModel.
   */
  public static final ScheduleViewModel access$getViewModel$p(ScheduleAddEditFragment fragment) {
    ScheduleViewModel viewModel = fragment.mViewModel;
    if (viewModel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mViewModel");
    }

    return viewModel;
  }

  public static final RadioButton access$getMWalkingRadio$p(ScheduleAddEditFragment fragment) {
    RadioButton radio = fragment.mWalkingRadio;
    if (radio == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mWalkingRadio");
    }

    return radio;
  }

  public static final Map access$getMWeekDayCheckBoxes$p(ScheduleAddEditFragment fragment) {
    Map checkBoxes = fragment.mWeekDayCheckBoxes;
    if (checkBoxes == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mWeekDayCheckBoxes");
    }

    return checkBoxes;
  }

  /**
   * Used by the form observer to replace mForm with each new copy.
   */
  public static final void access$setMForm$p(ScheduleAddEditFragment fragment, ScheduleTimerEntity form) {
    fragment.mForm = form;
  }

  /**
   * Lets the observer call the private updateButtonStates.
   */
  public static final void access$updateButtonStates(ScheduleAddEditFragment fragment) {
    fragment.updateButtonStates();
  }
}
