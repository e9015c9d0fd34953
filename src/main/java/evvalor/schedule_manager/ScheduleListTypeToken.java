/*
 * Captures the generic type List<? extends ScheduleTimerEntity> so Gson can deserialize schedule
 * elements.
 */
package evvalor.schedule_manager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ScheduleListTypeToken extends TypeToken<List<? extends ScheduleTimerEntity>> {
    ScheduleListTypeToken() {}
}
