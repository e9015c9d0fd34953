/*
 * Stores the schedule list as one JSON string in AppPreferences, using Gson for both loading and
 * saving.
 */
package evvalor.schedule_manager;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import yar.eim.evvalor.preferences.AppPreferences;

public final class ScheduleRepository {

    private final Gson gson = new Gson();

    @NotNull
    public final List<ScheduleTimerEntity> loadSchedules() {
        String scheduleJSON = AppPreferences.getInstance().getSchedules();
        // The token subclass keeps the element type, so Gson builds ScheduleTimerEntity objects
        // rather than maps; the cast below is unchecked.
        Type schedulersType = new ScheduleListTypeToken().getType();
        Object value = gson.fromJson(scheduleJSON, schedulersType);
        return (List<ScheduleTimerEntity>) value;
    }

    public final void saveSchedules(@NotNull List<ScheduleTimerEntity> schedulerList) {
        String scheduleJSON = gson.toJson(schedulerList);
        AppPreferences.getInstance().setSchedules(scheduleJSON);
    }
}
