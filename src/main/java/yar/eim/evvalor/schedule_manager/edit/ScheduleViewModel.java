/*
 * Mirrors the singleton store's schedule stream into LiveData and keeps three slots of editing
 * state. The current form holds the values being edited. The pending slot holds the schedule that
 * form will replace. The to-delete slot holds the schedule awaiting confirmation. A form goes
 * through startNewForm or startEditForm, then publishForm as it changes, then saveCurrent, which
 * resets to a new form. Readers get only read-only LiveData through ScheduleSource; writes go
 * through the inner store's MutableLiveData getters.
 */
package yar.eim.evvalor.schedule_manager.edit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import kotlin.collections.SetsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import evvalor.schedule_manager.ScheduleTimerEntity;

/**
 * Holds the schedule list and the editing state. Every add, edit or removal is delegated to
 * evvalor.schedule_manager.ScheduleStore.
 */
public final class ScheduleViewModel extends ViewModel {
   private final CompositeDisposable disposables;
   private final ScheduleViewModel.ScheduleStore store;

   public ScheduleViewModel() {
      this.disposables = new CompositeDisposable();
      this.store = this.new ScheduleStore();
      // Every emission replaces the schedules LiveData value. setValue must run on the main
      // thread, so emissions have to arrive there.
      this.disposables.add(evvalor.schedule_manager.ScheduleStore.INSTANCE.getSchedulesObservable().subscribe(new Consumer() {
         @Override
         public void accept(Object value) {
            this.publishSchedules((List)value);
         }

         public final void publishSchedules(List<ScheduleTimerEntity> schedules) {
            ScheduleViewModel.this.store.getSchedulesData().setValue(schedules);
         }
      }));
   }

   @Override
   protected void onCleared() {
      // Ends the subscription to the singleton store, which would otherwise keep this model.
      this.disposables.dispose();
   }

   public static final ScheduleViewModel.ScheduleStore getStore(ScheduleViewModel viewModel) {
      return viewModel.store;
   }

   /**
    * Exposes the state as read-only LiveData, so observers cannot set values.
    */
   public final ScheduleSource getSource() {
      return (ScheduleSource)this.store;
   }

   public final boolean isCurrentFormScheduled() {
      return evvalor.schedule_manager.ScheduleStore.INSTANCE.isScheduled((ScheduleTimerEntity)this.store.getCurrentFormData().getValue());
   }

   public final boolean isFull() {
      return evvalor.schedule_manager.ScheduleStore.INSTANCE.isFull();
   }

   public final void publishForm(ScheduleTimerEntity newForm) {
      // Intrinsics.areEqual is a null-safe equals, so an unchanged form, including null after
      // null, does not notify observers again.
      if (!Intrinsics.areEqual(newForm, (ScheduleTimerEntity)this.store.getCurrentFormData().getValue())) {
         this.store.getCurrentFormData().setValue(newForm);
      }

   }

   public final void saveCurrent() {
      // With no current form nothing is saved, but the reset below still happens.
      ScheduleTimerEntity form = (ScheduleTimerEntity)this.store.getCurrentFormData().getValue();
      if (form != null) {
         ScheduleTimerEntity pending = (ScheduleTimerEntity)this.store.getPendingFormData().getValue();
         // A null pending slot means the form came from startNewForm and is added. Otherwise the
         // pending schedule is replaced by the form.
         if (pending == null) {
            evvalor.schedule_manager.ScheduleStore.INSTANCE.addSchedule(form);
         } else {
            evvalor.schedule_manager.ScheduleStore.INSTANCE.editSchedule(pending, form);
         }
      }

      // The reset clears the pending slot, so the next save adds unless startEditForm is called
      // first.
      this.startNewForm();
   }

   public final void setToDelete(ScheduleTimerEntity schedule) {
      this.store.getToDeleteData().setValue(schedule);
   }

   public final void startNewForm() {
      this.store.getPendingFormData().setValue((ScheduleTimerEntity)null);
      // The pending slot is cleared before the fixed defaults are published, so a save of this
      // form counts as new.
      this.publishForm(new ScheduleTimerEntity(540, 1080, SetsKt.setOf(new Integer[]{2, 3, 4, 5, 6}), (Integer)null, 1));
   }

   public final void startEditForm(ScheduleTimerEntity schedule) {
      // The pending slot is set before the form is published, so saveCurrent edits this schedule.
      this.store.getPendingFormData().setValue(schedule);
      this.publishForm(schedule);
   }

   public final void updateSchedule(ScheduleTimerEntity toEdit, ScheduleTimerEntity form) {
      // Edits the store directly and leaves all form slots untouched.
      evvalor.schedule_manager.ScheduleStore.INSTANCE.editSchedule(toEdit, form);
   }

   public final void deleteCurrent() {
      ScheduleTimerEntity schedule = (ScheduleTimerEntity)this.store.getToDeleteData().getValue();
      if (schedule != null) {
         evvalor.schedule_manager.ScheduleStore.INSTANCE.removeSchedule(schedule);
      }

      // The slot is emptied even when it was already null, so each confirmation acts at most once.
      this.setToDelete((ScheduleTimerEntity)null);
   }

   /**
    * A non-static inner class, so each view model owns its own LiveData slots.
    */
   public final class ScheduleStore implements ScheduleSource {
      private final MutableLiveData<ScheduleTimerEntity> currentForm;
      private final MutableLiveData<ScheduleTimerEntity> pendingForm;
      private final MutableLiveData<List<ScheduleTimerEntity>> schedules;
      private final MutableLiveData<ScheduleTimerEntity> toDelete;

      public ScheduleStore() {
         this.schedules = new MutableLiveData<>();
         this.toDelete = new MutableLiveData<>();
         this.pendingForm = new MutableLiveData<>();
         this.currentForm = new MutableLiveData<>();
      }

      public final MutableLiveData<ScheduleTimerEntity> getCurrentFormData() {
         return this.currentForm;
      }

      @Override
      public LiveData<ScheduleTimerEntity> getCurrentForm() {
         return this.currentForm;
      }

      @Override
      public LiveData<ScheduleTimerEntity> getPendingForm() {
         return this.pendingForm;
      }

      public final MutableLiveData<ScheduleTimerEntity> getPendingFormData() {
         return this.pendingForm;
      }

      @Override
      public LiveData<List<ScheduleTimerEntity>> getSchedules() {
         return this.schedules;
      }

      public final MutableLiveData<List<ScheduleTimerEntity>> getSchedulesData() {
         return this.schedules;
      }

      public final MutableLiveData<ScheduleTimerEntity> getToDeleteData() {
         return this.toDelete;
      }
   }

   public interface ScheduleSource {
      LiveData<ScheduleTimerEntity> getCurrentForm();

      LiveData<ScheduleTimerEntity> getPendingForm();

      LiveData<List<ScheduleTimerEntity>> getSchedules();
   }
}
