/*
 * Saves the timer model as one line of JSON in the app cache directory, together with the
 * elapsedRealtime reading at the moment of saving. On load, the time passed since that reading is
 * subtracted from the running countdown. If the countdown is already at zero, it is subtracted
 * from the alert delay instead, so the timer resumes as if it had kept ticking.
 */
package yar.eim.stopsitting.timer.persistence;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.timer.ActivityState;
import yar.eim.stopsitting.timer.TimerModel;

/**
 * Loads and saves timers data cache
 */
public final class TimerPersistence {

    /**
     * File.delete returns false when the file is absent and the result is ignored, so calling this
     * with no saved state does nothing.
     */
    public static void deleteRecovery() {
        File recoveryFile = new File(EvvaLor.getContext().getCacheDir(), "timer_configuration_recovery");
        recoveryFile.delete();
    }

    /**
     * With no file, returns the EvvaLor.getTimer() model unchanged. Otherwise returns a new
     * model from the first line, or null if that line fails to parse as JSON.
     */
    public static TimerModel load() {
        TimerModel model = EvvaLor.getTimer();
        BufferedReader bufferedReader = null;
        File recoveryFile = new File(EvvaLor.getContext().getCacheDir(), "timer_configuration_recovery");
        try {
            if (recoveryFile.exists()) {
                bufferedReader = new BufferedReader(new FileReader(recoveryFile));
                try {
                    String line = bufferedReader.readLine();
                    model = fromJson(line);
                } finally {
                    bufferedReader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Removes the old file before writing, so a failed toJson leaves no saved state rather than a
     * stale one. If createNewFile returns false, nothing is written.
     */
    public static void save(TimerModel model) {
        String json = toJson(model);
        File recoveryFile = new File(EvvaLor.getContext().getCacheDir(), "timer_configuration_recovery");
        FileWriter fileWriter;
        recoveryFile.delete();
        if (json != null) {
            try {
                if (recoveryFile.createNewFile()) {
                    fileWriter = new FileWriter(recoveryFile);
                    try {
                        fileWriter.write(json);
                    } finally {
                        fileWriter.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subtracts the time passed since saving from the running timer or the notification delay.
     */
    private static TimerModel adjustForElapsed(TimerModel model, int elapsedSeconds) {
        int seconds;
        if (!model.isStopped()) {
            // Starts from the sitting counter, then switches to the walking counter, or to the
            // alert delay once finished. For example, sitting with 600 seconds left after 125
            // seconds away gives 475.
            seconds = model.getSittingSeconds() - elapsedSeconds;
            if (model.isWalking()) {
                seconds = model.getWalkingSeconds() - elapsedSeconds;
            }
            if (model.isFinished()) {
                seconds = model.getFinishedNotificationDelaySeconds() - elapsedSeconds;
            }
            // Clamped at 0: a countdown that ran out while away ends finished, but the excess time
            // is not carried over into the alert delay.
            if (seconds < 0) {
                seconds = 0;
            }
            if (model.isFinished()) {
                model.setFinishedNotificationDelaySeconds(seconds);
                // With no alerts left, the time away is also kept in elapsedSeconds.
                if (model.getRepeatFinishedNotification() < 1) {
                    model.setElapsedSeconds(elapsedSeconds);
                }
            } else {
                // Goes through setActivityAndSeconds so the ratio and the other counter follow the
                // new value.
                model.setActivityAndSeconds(model.getUserActivity(), seconds);
            }
        }
        return model;
    }

    private static TimerModel fromJson(String json) {
        TimerModel model;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Milliseconds since the save, read from a clock that also counts time spent in deep
            // sleep.
            int currentElapsedRealtime = (int) (SystemClock.elapsedRealtime() - jsonObj.getLong("elapsedRealtime"));
            // After a reboot the clock starts again below the saved value: at least the time
            // since boot has passed.
            if (currentElapsedRealtime < 0) {
                currentElapsedRealtime = (int) SystemClock.elapsedRealtime();
            }
            // Whole seconds, truncated: 125400 ms gives 125.
            int elapsedSeconds = currentElapsedRealtime / 1000;
            // Constructing the model runs setState on a fresh instance with no activity, which
            // also sets the shared previous activity to null. The model is then adjusted in place.
            model = new TimerModel(jsonObj.getDouble("activityRatio")
                    , jsonObj.getInt("sittingSeconds")
                    , jsonObj.getInt("walkingSeconds")
                    , 0
                    , ActivityState.valueOf(jsonObj.getString("userActivity"))
                    , jsonObj.getInt("repeatFinishedNotification")
                    , jsonObj.getInt("finishedNotificationDelaySeconds"));
            adjustForElapsed(model, elapsedSeconds);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return model;
    }

    /**
     * fromJson reads userActivity back by name with ActivityState.valueOf. If a put fails, this
     * returns null and save writes nothing.
     */
    private static String toJson(TimerModel model) {
        String json = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("activityRatio", model.getActivityRatio());
            jsonObj.put("sittingSeconds", model.getSittingSeconds());
            jsonObj.put("walkingSeconds", model.getWalkingSeconds());
            jsonObj.put("userActivity", model.getUserActivity());
            jsonObj.put("repeatFinishedNotification", model.getRepeatFinishedNotification());
            jsonObj.put("finishedNotificationDelaySeconds", model.getFinishedNotificationDelaySeconds());
            jsonObj.put("elapsedRealtime", SystemClock.elapsedRealtime());
            json = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
