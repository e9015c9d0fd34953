package yar.eim.stopsitting.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.alarm.TimerAlarms;
import yar.eim.stopsitting.notification.NotificationHelper;
import yar.eim.stopsitting.notification.TimerAlerts;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;

/**
 * Runs the shared timer: ticks it once a second while a timer runs, alerts when due, keeps the
 * ongoing notification, the recovery file and the finish alarm current, and stops itself once the
 * timer is idle.
 */
public class TimerService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean ticking = false;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private void tick() {
        TimerModel model = EvvaLor.getTimer();
        if (model.isStopped()) {
            stopTimer();
            return;
        }
        // Once finished only the repeat delay counts down, and the alert stays posted until the
        // timer changes.
        if (model.isFinished()) {
            model.tickFinishedNotificationDelay();
        } else {
            model.prepareRepeatNotification();
            model.tick();
            showProgress();
        }
        TimerAlerts.getInstance().notifyIfNeeded(this);
        TimerPersistence.save(model);
        TimerAlarms.scheduleTimer();
        handler.postDelayed(tickRunnable, 1000);
    }

    private void showProgress() {
        NotificationHelper.showProgressNotification();
        NotificationHelper.showForeground(this);
    }

    private void stopTimer() {
        handler.removeCallbacks(tickRunnable);
        ticking = false;
        stopForeground(true);
        TimerPersistence.deleteRecovery();
        TimerAlarms.scheduleTimer();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TimerModel model = EvvaLor.getTimer();
        boolean reverse = intent != null && "yar.eim.stopsitting.reverse".equals(intent.getAction());
        if (intent == null || (reverse && !ticking)) {
            // Restarted by the system after the process died, or the alert's reverse button
            // starting a service that is not ticking yet (its process may have died since the
            // alert was posted): the saved state, less the time away. A start from the timer
            // screen's buttons has no action and keeps the model as the screen set it.
            TimerModel saved = TimerPersistence.load();
            if (saved != null) {
                model.copyFrom(saved);
            }
        }
        if (reverse) {
            model.switchTimer();
        }
        if (model.isStopped()) {
            stopTimer();
            return START_NOT_STICKY;
        }
        model.prepareRepeatNotification();
        showProgress();
        TimerPersistence.save(model);
        TimerAlarms.scheduleTimer();
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tickRunnable, 1000);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tickRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
