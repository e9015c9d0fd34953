/*
 * Holds the sitting and walking countdowns, which trade time through one activity ratio between 0
 * and 1. Ratio 1 means a full sitting timer, and walking fills the ratio back up. Every mutator
 * recomputes the derived fields and calls notifyObservers, which, as java.util.Observable works,
 * only informs observers once markChanged has flagged a change. When the running countdown is at
 * zero, a repeat counter and a delay in seconds decide when the next finished alert is due. The
 * activity seen before the last change is kept in a static field shared by all instances.
 */
package yar.eim.stopsitting.timer;

import java.util.Observable;

import yar.eim.evvalor.preferences.AppPreferences;

/**
 * Contains details about sitting and walking timers.
 */
public class TimerModel extends Observable {

    /**
     * Static, so every TimerModel instance writes the same value through markChanged, including
     * instances built while loading saved state.
     */
    private static ActivityState previousUserActivity = ActivityState.NONE;

    private int sittingSeconds;

    private int walkingSeconds;

    private int elapsedSeconds = 0;

    /**
     * Alerts left for the current finish; the default of 1 allows the first alert.
     */
    private int repeatFinishedNotification = 1;

    /**
     * Seconds until the next finished alert may fire; 0 means it is due now.
     */
    private int finishedNotificationDelaySeconds = 0;

    private double activityRatio;

    private ActivityState userActivity;

    /**
     * A fresh model has no activity yet, so reset always flags a change and sets the shared
     * previous activity to null before storing NONE.
     */
    public TimerModel() {
        reset();
    }

    public TimerModel(double activityRatio, int sittingSeconds, int walkingSeconds, int elapsedSeconds, ActivityState userActivity, int repeatFinishedNotification, int finishedNotificationDelaySeconds) {
        setState(activityRatio, sittingSeconds, walkingSeconds, elapsedSeconds, userActivity, repeatFinishedNotification, finishedNotificationDelaySeconds);
    }

    public void setFinishedNotificationDelaySeconds(int finishedNotificationDelaySeconds) {
        this.finishedNotificationDelaySeconds = finishedNotificationDelaySeconds;
    }

    /**
     * Checks for a change before assigning, so markChanged records the old activity. It then
     * derives the ratio from the new activity's counter, and the other counter from that ratio.
     */
    public void setActivityState(ActivityState userActivity) {
        if (this.userActivity != userActivity) {
            markChanged();
        }
        this.userActivity = userActivity;
        updateActivityRatio();
        updateSeconds();
        notifyObservers();
    }

    /**
     * elapsedSeconds is assigned but is not part of the change check, so changing only that value
     * notifies no observer.
     */
    public void setState(double activityRatio, int sittingSeconds, int walkingSeconds, int elapsedSeconds, ActivityState userActivity, int repeatFinishedNotification, int finishedNotificationDelaySeconds) {
        if (this.userActivity != userActivity || this.sittingSeconds != sittingSeconds || this.walkingSeconds != walkingSeconds || this.activityRatio != activityRatio || this.repeatFinishedNotification != repeatFinishedNotification || this.finishedNotificationDelaySeconds != finishedNotificationDelaySeconds) {
            markChanged();
        }
        this.userActivity = userActivity;
        this.sittingSeconds = sittingSeconds;
        this.walkingSeconds = walkingSeconds;
        this.elapsedSeconds = elapsedSeconds;
        this.activityRatio = activityRatio;
        this.repeatFinishedNotification = repeatFinishedNotification;
        this.finishedNotificationDelaySeconds = finishedNotificationDelaySeconds;
        notifyObservers();
    }

    public void setActivityAndSeconds(ActivityState userActivity, int seconds) {
        if (this.userActivity != userActivity) {
            markChanged();
        }
        // The activity is assigned after the seconds, so that their markChanged also keeps the
        // old activity for isStateChanged.
        if (userActivity == ActivityState.WALKING) {
            if (walkingSeconds != seconds) {
                markChanged();
            }
            walkingSeconds = seconds;
        } else {
            if (sittingSeconds != seconds) {
                markChanged();
            }
            sittingSeconds = seconds;
        }
        this.userActivity = userActivity;
        updateActivityRatio();
        updateSeconds();
        notifyObservers();
    }

    /**
     * Sets both counters from the ratio without flagging a change or notifying. With a 30 minute
     * sitting limit and a 10 minute walking limit, ratio 0.75 gives 1350 and 150 seconds.
     */
    public void forceUpdateSeconds() {
        sittingSeconds = (int) Math.round(activityRatio * AppPreferences.getInstance().getSittingLimit() * 60.0);
        walkingSeconds = (int) Math.round((1.0 - activityRatio) * AppPreferences.getInstance().getWalkingLimit() * 60.0);
    }

    public void rememberPreviousState() {
        previousUserActivity = this.userActivity;
    }

    public void resetFinishedNotification() {
        finishedNotificationDelaySeconds = 0;
        repeatFinishedNotification = 1;
    }

    public void copyFrom(TimerModel other) {
        setState(other.activityRatio, other.sittingSeconds, other.walkingSeconds, other.elapsedSeconds, other.userActivity, other.repeatFinishedNotification, other.finishedNotificationDelaySeconds);
    }

    /**
     * Counts the running timer down by one second, never below 0, then recomputes the ratio and
     * the other counter. A tick that decrements also calls markChanged with the activity
     * unchanged, so isStateChanged turns false afterwards. When stopped, nothing changes and
     * nothing is notified.
     */
    public void tick() {
        if (isSitting()) {
            if (sittingSeconds > 0) {
                sittingSeconds--;
                markChanged();
            }
        } else if (isWalking()) {
            if (walkingSeconds > 0) {
                walkingSeconds--;
                markChanged();
            }
        }
        if (!isStopped()) {
            updateActivityRatio();
            updateSeconds();
            notifyObservers();
        }
    }

    /**
     * Counts the wait between finished alerts down to 0, only while the running countdown is at
     * zero.
     */
    public void tickFinishedNotificationDelay() {
        if (isFinished()) {
            if (finishedNotificationDelaySeconds > 0) {
                finishedNotificationDelaySeconds--;
                markChanged();
            }
            notifyObservers();
        }
    }

    /**
     * Stops at 0 and only counts while finished; it flags no change, so observers are not told.
     */
    public void decrementRepeatFinishedNotification() {
        if (repeatFinishedNotification > 0 && isFinished()) {
            repeatFinishedNotification--;
        }
    }

    public double getActivityRatio() {
        return activityRatio;
    }

    public int getElapsedSeconds() {
        return elapsedSeconds;
    }

    public int getFinishedNotificationDelaySeconds() {
        return finishedNotificationDelaySeconds;
    }

    public ActivityState getPreviousUserActivity() {
        return previousUserActivity;
    }

    public int getRepeatFinishedNotification() {
        return repeatFinishedNotification;
    }

    public int getSittingSeconds() {
        return sittingSeconds;
    }

    public ActivityState getUserActivity() {
        return userActivity;
    }

    public int getWalkingSeconds() {
        return walkingSeconds;
    }

    public boolean isRepeatDue() {
        return repeatFinishedNotification > 0 && finishedNotificationDelaySeconds == 0 && isFinished();
    }

    public boolean isStopped() {
        return userActivity == ActivityState.NONE;
    }

    /**
     * True after a change moved the timer to a different activity. A later change that keeps the
     * activity, such as a tick, makes it false again.
     */
    public boolean isStateChanged() {
        return previousUserActivity != userActivity;
    }

    public boolean isSitting() {
        return userActivity == ActivityState.SITTING;
    }

    /**
     * A stopped timer is never finished.
     */
    public boolean isFinished() {
        if (isSitting()) {
            return sittingSeconds == 0;
        }
        if (isWalking()) {
            return walkingSeconds == 0;
        }
        return false;
    }

    public boolean isWalking() {
        return userActivity == ActivityState.WALKING;
    }

    /**
     * Restores a full sitting limit, an empty walking timer and ratio 1, then stops the timer. The
     * repeat counter and the delay are left as they are.
     */
    public void reset() {
        if (sittingSeconds != AppPreferences.getInstance().getSittingLimit() * 60 || walkingSeconds != 0 || activityRatio != 1 || userActivity != ActivityState.NONE) {
            markChanged();
        }
        sittingSeconds = AppPreferences.getInstance().getSittingLimit() * 60;
        walkingSeconds = 0;
        elapsedSeconds = 0;
        activityRatio = 1;
        userActivity = ActivityState.NONE;
        notifyObservers();
    }

    /**
     * Arms the alerts before a finish: the configured repeat count plus one for the first alert,
     * so 2 repeats give 3 alerts, with no delay before the first. Once finished it does nothing,
     * and when stopped it only clears the delay.
     */
    public void prepareRepeatNotification() {
        if (!isFinished()) {
            finishedNotificationDelaySeconds = 0;
            if (isSitting()) {
                repeatFinishedNotification = AppPreferences.getInstance().getSittingRepeatCount() + 1;
            } else if (isWalking()) {
                repeatFinishedNotification = AppPreferences.getInstance().getWalkingRepeatCount() + 1;
            }
        }
    }

    /**
     * Starts the wait until the next alert from the repeat interval in minutes, so 5 gives 300
     * seconds. It has no effect unless the timer is finished.
     */
    public void resetFinishedNotificationDelay() {
        if (isFinished()) {
            if (isSitting()) {
                finishedNotificationDelaySeconds = AppPreferences.getInstance().getSittingRepeatInterval() * 60;
            } else if (isWalking()) {
                finishedNotificationDelaySeconds = AppPreferences.getInstance().getWalkingRepeatInterval() * 60;
            }
        }
    }

    /**
     * Does nothing when stopped.
     */
    public void switchTimer() {
        if (isSitting()) {
            setActivityState(ActivityState.WALKING);
        } else if (isWalking()) {
            setActivityState(ActivityState.SITTING);
        }
    }

    /**
     * Clamps the ratio to 0..1, so 1.2 becomes 1, then derives both counters from it.
     */
    public void setActivityRatio(double activityRatio) {
        if (activityRatio < 0) {
            activityRatio = 0;
        }
        if (activityRatio > 1) {
            activityRatio = 1;
        }
        if (this.activityRatio != activityRatio) {
            markChanged();
        }
        this.activityRatio = activityRatio;
        forceUpdateSeconds();
        notifyObservers();
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    /**
     * Computes the ratio from the running counter. Sitting with 900 of 1800 seconds left gives
     * 0.5. Walking with 150 of 600 seconds left gives 1 - 0.25 = 0.75, so walking moves the ratio
     * back towards 1.
     */
    private void updateActivityRatio() {
        if (isSitting()) {
            activityRatio = sittingSeconds / (double) (AppPreferences.getInstance().getSittingLimit() * 60);
        } else if (isWalking()) {
            activityRatio = 1 - walkingSeconds / (double) (AppPreferences.getInstance().getWalkingLimit() * 60);
        }
    }

    /**
     * Recomputes only the counter that is not running, so the running counter keeps its exact
     * value; when stopped, both are recomputed. With ratio 0.5 while sitting and a 10 minute
     * walking limit, walkingSeconds becomes 300.
     */
    private void updateSeconds() {
        if (isWalking() || isStopped()) {
            sittingSeconds = (int) Math.round(activityRatio * AppPreferences.getInstance().getSittingLimit() * 60.0);
        }
        if (isSitting() || isStopped()) {
            walkingSeconds = (int) Math.round((1.0 - activityRatio) * AppPreferences.getInstance().getWalkingLimit() * 60.0);
        }
    }

    /**
     * Must run before a setter assigns the new activity, so that the recorded previous activity is
     * the old one.
     */
    private void markChanged() {
        rememberPreviousState();
        setChanged();
    }

}
