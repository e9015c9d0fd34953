/*
 * Binds ScheduleTimerEntity items to the rows of the schedule list in ScheduleListFragment. Each
 * ScheduleViewHolder stores the entity it was last bound to, and its three listeners read that
 * field only when fired, so a recycled row acts on its current schedule. A row tap sets up the
 * edit form in the shared ScheduleViewModel and then shows ScheduleAddEditFragment. The delete
 * button marks the schedule and opens RemoveConfirmDialog. The switch saves a copy with the new
 * on/off value.
 */
package yar.eim.evvalor.schedule_manager.edit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import evvalor.schedule_manager.ScheduleTimerEntity;
import yar.eim.evvalor.utils.TimeFormat;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.activity.MainActivity;

/**
 * Rows of the schedule list. Each row switches, edits or (after asking) deletes its schedule
 * through the view model.
 */
public final class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
   /**
    * Day names by Calendar.DAY_OF_WEEK, Sunday (1) first.
    */
   private static final int[] dayNames = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};

   private final ScheduleListFragment fragment;
   private final ScheduleViewModel viewModel;
   /**
    * Starts empty, so getItemCount is 0 until setItems supplies a list.
    */
   private List<ScheduleTimerEntity> items = new ArrayList<>();

   public ScheduleAdapter(ScheduleListFragment fragment, ScheduleViewModel viewModel) {
      this.fragment = fragment;
      this.viewModel = viewModel;
   }

   /**
    * Returns the list the adapter binds from, not a copy; changes made to it reach the screen only
    * after a notify call.
    */
   public final List<ScheduleTimerEntity> getItems() {
      return this.items;
   }

   /**
    * With notify false the list is swapped silently, and the rows stay as drawn until the caller
    * notifies RecyclerView itself.
    */
   public final void setItems(List<ScheduleTimerEntity> items, boolean notify) {
      this.items = items;
      if (notify) {
         this.notifyDataSetChanged();
      }
   }

   @Override
   public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ScheduleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule, parent, false));
   }

   @Override
   public void onBindViewHolder(ScheduleViewHolder holder, int position) {
      // Only the final position passes true, which hides that row's divider.
      holder.bind(this.items.get(position), position == this.items.size() - 1);
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   public final class ScheduleViewHolder extends RecyclerView.ViewHolder {
      private final TextView timeText;
      private final TextView weekDaysText;
      private final TextView activityText;
      private final SwitchCompat switchView;
      private final View divider;
      private ScheduleTimerEntity schedule;

      /**
       * Saves the row's schedule as switched on (1) or off (0).
       */
      private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // The schedule is read when the toggle fires, so it is the one that bind last stored.
            viewModel.updateSchedule(schedule, ScheduleTimerEntity.copyDefault(schedule, null, null, null, null, isChecked ? 1 : 0, 15, null));
         }
      };

      ScheduleViewHolder(View itemView) {
         super(itemView);
         this.timeText = itemView.findViewById(R.id.schedule_time);
         this.weekDaysText = itemView.findViewById(R.id.schedule_week_days);
         this.activityText = itemView.findViewById(R.id.schedule_activity);
         this.switchView = itemView.findViewById(R.id.schedule_switch);
         this.divider = itemView.findViewById(R.id.schedule_divider);
         itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The form is set up in the view model before ScheduleAddEditFragment is shown.
               viewModel.startEditForm(schedule);
               ((MainActivity) fragment.getActivity()).showFragment(ScheduleAddEditFragment.class, null, true);
            }
         });
         itemView.findViewById(R.id.schedule_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The dialog removes the schedule held as toDelete when the user confirms.
               viewModel.setToDelete(schedule);
               RemoveConfirmDialog.companion.show(fragment.getParentFragmentManager());
            }
         });
      }

      public final void bind(ScheduleTimerEntity schedule, boolean isLast) {
         this.schedule = schedule;
         this.timeText.setText(TimeFormat.formatMinutesSeconds(schedule.getStart()) + " - " + TimeFormat.formatMinutesSeconds(schedule.getEnd()));
         // Days in the locale's week order, from its first day of the week.
         StringBuilder days = new StringBuilder();
         // Calendar.getInstance follows the default locale, so the first day can be 1 (Sunday), 2
         // (Monday) or another day.
         int firstDay = Calendar.getInstance().getFirstDayOfWeek();
         for (int i = 0; i < 7; i++) {
            // Maps step i to a Calendar day number from 1 to 7. With firstDay 2, i=0 gives 2
            // (Monday), i=5 gives 7 (Saturday) and i=6 gives (1+6)%7+1 = 1 (Sunday), so Sunday
            // comes last.
            int day = (firstDay - 1 + i) % 7 + 1;
            if (schedule.getWeekDays().contains(day)) {
               // Only days 1 to 7 are looked up, so other values in weekDays are never shown; the
               // comma goes before every name but the first.
               days.append(days.length() == 0 ? "" : ", ").append(itemView.getContext().getString(dayNames[day - 1]));
            }
         }
         this.weekDaysText.setText(days);
         Integer walking = schedule.getWalking();
         // A null or any value other than 1 shows the sitting label.
         this.activityText.setText(walking != null && walking == 1 ? R.string.schedule_manager_walking : R.string.schedule_manager_sitting);
         // The listener is detached while the state is set, so binding saves nothing.
         this.switchView.setOnCheckedChangeListener(null);
         Integer switchedOn = schedule.getSwitchedOn();
         // A null switchedOn shows the switch as off.
         this.switchView.setChecked(switchedOn != null && switchedOn == 1);
         this.switchView.setOnCheckedChangeListener(this.switchListener);
         this.divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
      }
   }
}
