/*
 * Shows a yes/no prompt before a schedule is removed and reports the answer to the
 * ScheduleViewModel scoped to the host activity. The schedule to remove must already be in the
 * view model's to-delete slot (via setToDelete) before the dialog is shown. "Yes" calls
 * deleteCurrent, which removes that schedule and then empties the slot. "No" only empties the
 * slot. The list fragment fetches the view model with the same activity scope, so both work on one
 * instance.
 */
package yar.eim.evvalor.schedule_manager.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import java.util.HashMap;

import yar.eim.stopsitting.R;
import evvalor.schedule_manager.ScheduleTimerEntity;

public final class RemoveConfirmDialog extends DialogFragment {
   /**
    * The only way to show the dialog; it keeps no state of its own.
    */
   public static final RemoveConfirmDialog.Companion companion = new RemoveConfirmDialog.Companion();
   private HashMap cachedViews;
   private ScheduleViewModel viewModel;

   /**
    * Lets the anonymous button listeners below read the private view model field.
    */
   public static final ScheduleViewModel getViewModel(RemoveConfirmDialog dialog) {
      return dialog.viewModel;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Activity scope gives the same instance in which the caller stored the schedule to remove,
      // so the positive button acts on that choice.
      ViewModel provided = ViewModelProviders.of(requireActivity()).get(ScheduleViewModel.class);
      this.viewModel = (ScheduleViewModel)provided;
      AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
      builder.setMessage(R.string.schedule_manager_remove_confirmation);
      builder.setNegativeButton(R.string.schedule_manager_no, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            // Emptying the slot means a later deleteCurrent has nothing left to remove from this
            // prompt.
            RemoveConfirmDialog.getViewModel(RemoveConfirmDialog.this).setToDelete((ScheduleTimerEntity)null);
         }
      });
      builder.setPositiveButton(R.string.schedule_manager_yes, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            // deleteCurrent removes the stored schedule only if one is set, and empties the slot
            // either way.
            RemoveConfirmDialog.getViewModel(RemoveConfirmDialog.this).deleteCurrent();
         }
      });
      AlertDialog dialog = builder.create();
      return (Dialog)dialog;
   }

   public void clearCachedViews() {
      HashMap views = this.cachedViews;
      if (views != null) {
         views.clear();
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCachedViews();
   }

   public static final class Companion {
      private Companion() {
      }

      public final void show(FragmentManager manager) {
         // With a null manager nothing is shown and no dialog is created.
         if (manager != null) {
            (new RemoveConfirmDialog()).show(manager, RemoveConfirmDialog.class.toString());
         }

      }
   }
}
