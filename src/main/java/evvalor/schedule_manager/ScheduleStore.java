/*
 * A singleton keeps the schedule list in memory, capped at 50 entries. Each change copies the
 * current list held by a BehaviorSubject, edits the copy, saves it through ScheduleRepository and
 * reschedules alarms through ScheduleManager. Only after that does it emit an unmodifiable view to
 * subscribers. The static block loads the stored schedules once, drops duplicates and applies
 * their alarms.
 */
package evvalor.schedule_manager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScheduleStore {
    @NotNull
    public static final ScheduleStore INSTANCE = new ScheduleStore();
    private static final ScheduleRepository repository = new ScheduleRepository();
    private static final ScheduleManager alarmScheduler = new ScheduleManager();
    /**
     * Holds the current list; a BehaviorSubject replays its latest value to each new subscriber.
     */
    private static final BehaviorSubject<List<ScheduleTimerEntity>> schedulesSubject;

    // A schedule counts as contained when it is present with switchedOn either null or 1.
    private final boolean containsSchedule(@Nullable List<ScheduleTimerEntity> list, ScheduleTimerEntity scheduleTimerEntity) {
        // Both probes copy the argument with mask 15, which keeps its start, end, weekDays and
        // walking and sets switchedOn to null, then to 1. An entry stored with switchedOn 1
        // therefore matches a query with switchedOn null, while an entry stored with switchedOn 0
        // matches neither probe.
        return list != null && scheduleTimerEntity != null
                && (list.contains(ScheduleTimerEntity.copyDefault(scheduleTimerEntity, null, null, null, null, null, 15, null))
                || list.contains(ScheduleTimerEntity.copyDefault(scheduleTimerEntity, null, null, null, null, 1, 15, null)));
    }

    /**
     * Keeps the first of each set of matching entries in input order and stops adding at 50; of 52
     * distinct stored schedules, the last two are dropped.
     */
    private final List<ScheduleTimerEntity> uniqueSchedules(List<ScheduleTimerEntity> schedules) {
        final List<ScheduleTimerEntity> uniqueResult = new ArrayList<>();
        for (final ScheduleTimerEntity schedule : schedules) {
            if (!INSTANCE.containsSchedule(uniqueResult, schedule) && uniqueResult.size() < 50) {
                uniqueResult.add(schedule);
            }
        }
        return uniqueResult;
    }

    private final void persistSchedules(List<ScheduleTimerEntity> schedules) {
        repository.saveSchedules(schedules);
        this.applyAlarms(schedules);
    }

    private final void applyAlarms(List<ScheduleTimerEntity> schedules) {
        alarmScheduler.reschedule(schedules);
    }

    public final void addSchedule(@NotNull ScheduleTimerEntity schedule) {
        List<ScheduleTimerEntity> currentSchedules = schedulesSubject.getValue();
        List<ScheduleTimerEntity> updatedSchedules = currentSchedules != null ? new ArrayList<>(currentSchedules) : new ArrayList<>();
        // A duplicate or a full list makes the call a silent no-op, so nothing is saved or
        // emitted.
        if (!INSTANCE.containsSchedule(updatedSchedules, schedule) && updatedSchedules.size() < 50) {
            updatedSchedules.add(schedule);
            INSTANCE.persistSchedules(updatedSchedules);
            schedulesSubject.onNext(Collections.unmodifiableList(updatedSchedules));
        }
    }

    public final void editSchedule(@NotNull ScheduleTimerEntity toEdit, @NotNull ScheduleTimerEntity newValue) {
        if (!Objects.equals(toEdit, newValue)) {
            List<ScheduleTimerEntity> currentSchedules = schedulesSubject.getValue();
            List<ScheduleTimerEntity> updatedSchedules = currentSchedules != null ? new ArrayList<>(currentSchedules) : new ArrayList<>();
            // indexOf uses equals, so toEdit must match an entry on every field, including
            // switchedOn.
            int itemIndex = updatedSchedules.indexOf(toEdit);
            if (itemIndex != -1) {
                updatedSchedules.remove(itemIndex);
                // The old entry is removed from the copy first, so newValue, which may differ from
                // it only in switchedOn, does not clash with itself; a clash with any other entry
                // discards the copy.
                if (!INSTANCE.containsSchedule(updatedSchedules, newValue)) {
                    updatedSchedules.add(itemIndex, newValue);
                    INSTANCE.persistSchedules(updatedSchedules);
                    schedulesSubject.onNext(Collections.unmodifiableList(updatedSchedules));
                }
            }
        }
    }

    @NotNull
    public final Observable<List<ScheduleTimerEntity>> getSchedulesObservable() {
        return schedulesSubject;
    }

    public final boolean isScheduled(@Nullable ScheduleTimerEntity schedule) {
        return this.containsSchedule(schedulesSubject.getValue(), schedule);
    }

    public final boolean isFull() {
        List<ScheduleTimerEntity> currentSchedules = schedulesSubject.getValue();
        List<ScheduleTimerEntity> schedules = currentSchedules != null ? new ArrayList<>(currentSchedules) : new ArrayList<>();
        return schedules.size() >= 50;
    }

    public final void removeSchedule(@NotNull ScheduleTimerEntity schedule) {
        List<ScheduleTimerEntity> currentSchedules = schedulesSubject.getValue();
        List<ScheduleTimerEntity> updatedSchedules = currentSchedules != null ? new ArrayList<>(currentSchedules) : new ArrayList<>();
        updatedSchedules.remove(schedule);
        // Only the first equal element is removed. When nothing matched, the two lists compare
        // equal element by element, and nothing is saved or emitted.
        if (!Objects.equals(updatedSchedules, schedulesSubject.getValue())) {
            INSTANCE.persistSchedules(updatedSchedules);
            schedulesSubject.onNext(Collections.unmodifiableList(updatedSchedules));
        }
    }

    public final void refreshAlarms() {
        List<ScheduleTimerEntity> schedules = schedulesSubject.getValue();
        this.applyAlarms(schedules == null ? Collections.emptyList() : schedules);
    }

    private ScheduleStore() {
    }

    static {
        // Static fields are initialised in textual order, so INSTANCE, repository and
        // alarmScheduler already exist when this block uses them.
        schedulesSubject = BehaviorSubject.create();
        // The cleaned list is not written back, so storage changes only at the next save.
        List<ScheduleTimerEntity> initialSchedules = INSTANCE.uniqueSchedules(repository.loadSchedules());
        schedulesSubject.onNext(Collections.unmodifiableList(initialSchedules));
        INSTANCE.applyAlarms(initialSchedules);
    }

}
