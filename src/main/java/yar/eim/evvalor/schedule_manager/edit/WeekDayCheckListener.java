/*
 * Turns a change on one day checkbox into a new form: it copies the fragment's week-day set, adds
 * or removes the entry's day number, and publishes a copy where only the day set changes (mask
 * 27).
 */
package yar.eim.evvalor.schedule_manager.edit;

import android.widget.CompoundButton;

import kotlin.collections.CollectionsKt;

import java.util.Map;
import java.util.Set;

import evvalor.schedule_manager.ScheduleTimerEntity;

final class WeekDayCheckListener implements CompoundButton.OnCheckedChangeListener {
  final Map.Entry entry;
  final ScheduleAddEditFragment fragment;

  WeekDayCheckListener(Map.Entry entry, ScheduleAddEditFragment fragment) {
    this.entry = entry;
    this.fragment = fragment;
  }

  @Override
  public final void onCheckedChanged(CompoundButton cb, boolean isChecked) {
    // Adding a day already present, or removing one that is absent, leaves the set as it was, but
    // the form is still published.
    Set weekDays = CollectionsKt.toMutableSet(ScheduleAddEditFragment.access$getMForm$p(this.fragment).getWeekDays());
    if (isChecked) {
      weekDays.add(this.entry.getKey());
    } else {
      weekDays.remove(this.entry.getKey());
    }

    ScheduleAddEditFragment.access$getViewModel$p(this.fragment).publishForm(ScheduleTimerEntity.copyDefault(ScheduleAddEditFragment.access$getMForm$p(this.fragment), (Integer) null, (Integer) null, CollectionsKt.toSet(weekDays), (Integer) null, (Integer) null, 27, (Object) null));
  }
}
