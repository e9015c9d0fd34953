/*
 * Value object for one schedule: optional start, end, walking and switchedOn integers plus a set
 * of week-day integers, which Gson serializes under one-letter keys. Equality and hashing cover
 * all five fields. Its copy helper and one constructor take a bit mask that decides which
 * arguments fall back to the entity's own values or to defaults.
 */
package evvalor.schedule_manager;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScheduleTimerEntity {

    @SerializedName("s")
    @Nullable
    private final Integer start;
    @SerializedName("e")
    @Nullable
    private final Integer end;
    /**
     * Compared as a set, so the order of days plays no part in equality.
     */
    @SerializedName("d")
    @NotNull
    private final Set<Integer> weekDays;

    @SerializedName("w")
    @Nullable
    private final Integer walking;
    @SerializedName("t")
    @Nullable
    private final Integer switchedOn;

    @NotNull
    public final ScheduleTimerEntity copy(@Nullable Integer start, @Nullable Integer end, @NotNull Set<Integer> weekDays, @Nullable Integer walking, @Nullable Integer switchedOn) {
        return new ScheduleTimerEntity(start, end, weekDays, walking, switchedOn);
    }

    // Copies the entity; every argument whose bit is set in mask is taken from the entity instead.
    public static ScheduleTimerEntity copyDefault(ScheduleTimerEntity entity, Integer start, Integer end, Set<Integer> weekDays, Integer walking, Integer switchedOn, int mask, Object marker) {
        // The bits are 1 start, 2 end, 4 weekDays, 8 walking and 16 switchedOn. Mask 15 keeps the
        // first four fields from the entity and takes switchedOn from the argument, which is how
        // ScheduleStore's duplicate check builds its probes.
        return entity.copy((mask & 1) != 0 ? entity.start : start, (mask & 2) != 0 ? entity.end : end, (mask & 4) != 0 ? entity.weekDays : weekDays, (mask & 8) != 0 ? entity.walking : walking, (mask & 16) != 0 ? entity.switchedOn : switchedOn);
    }

    @Override
    @NotNull
    public String toString() {
        return "ScheduleTimerEntity(start=" + this.start + ", end=" + this.end + ", weekDays=" + this.weekDays + ", walking=" + this.walking + ", switchedOn=" + this.switchedOn + ")";
    }

    @Override
    public int hashCode() {
        // Folds the five field hashes with multiplier 31, with null counting as 0, so it agrees
        // with equals; an entity with all nulls and an empty set hashes to 0.
        Integer value = this.start;
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.end;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        Set<Integer> days = this.weekDays;
        result = (result + (days != null ? days.hashCode() : 0)) * 31;
        value = this.walking;
        result = (result + (value != null ? value.hashCode() : 0)) * 31;
        value = this.switchedOn;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof ScheduleTimerEntity) {
                ScheduleTimerEntity entity = (ScheduleTimerEntity)other;
                // switchedOn takes part here, so contains, indexOf and remove in ScheduleStore
                // need an exact match, unlike its duplicate check.
                if (Objects.equals(this.start, entity.start) && Objects.equals(this.end, entity.end) && Objects.equals(this.weekDays, entity.weekDays) && Objects.equals(this.walking, entity.walking) && Objects.equals(this.switchedOn, entity.switchedOn)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Nullable
    public final Integer getStart() {
        return this.start;
    }

    @Nullable
    public final Integer getEnd() {
        return this.end;
    }

    @NotNull
    public final Set<Integer> getWeekDays() {
        return this.weekDays;
    }

    @Nullable
    public final Integer getWalking() {
        return this.walking;
    }

    @Nullable
    public final Integer getSwitchedOn() {
        return this.switchedOn;
    }

    public ScheduleTimerEntity(@Nullable Integer start, @Nullable Integer end, @NotNull Set<Integer> weekDays, @Nullable Integer walking, @Nullable Integer switchedOn) {
        super();
        this.start = start;
        this.end = end;
        this.weekDays = weekDays;
        this.walking = walking;
        this.switchedOn = switchedOn;
    }

    // Every argument whose bit is set in mask is replaced by its default value.
    public ScheduleTimerEntity(Integer start, Integer end, Set<Integer> weekDays, Integer walking, Integer switchedOn, int mask, DefaultConstructorMarker marker) {
        // Mask 31 sets every bit, so all four Integers become null and weekDays becomes an
        // immutable empty set.
        this((mask & 1) != 0 ? null : start, (mask & 2) != 0 ? null : end, (mask & 4) != 0 ? Collections.emptySet() : weekDays, (mask & 8) != 0 ? null : walking, (mask & 16) != 0 ? null : switchedOn);
    }

    public ScheduleTimerEntity() {
        // Gson uses a no-argument constructor when one exists, so fields missing from stored JSON
        // keep these defaults; for example, an entry without "d" gets an empty week-day set.
        this((Integer)null, (Integer)null, (Set<Integer>)null, (Integer)null, (Integer)null, 31, (DefaultConstructorMarker)null);
    }
}
