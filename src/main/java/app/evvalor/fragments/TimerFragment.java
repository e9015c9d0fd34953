/*
 * Shows a sitting/walking timer screen that reads and drives the shared timer model from
 * EvvaLor.getTimer(), redrawing through refreshUi whenever that model notifies it as an Observer.
 * Taps, flings, long presses, double taps, shakes, volume keys, the two status buttons and the
 * seek bar each change the model, and the UI changes only through the notification that follows.
 * The face indicator changes with a two-stage flip: animateRatioIndicator shrinks it, flipRunnable
 * swaps the icon and grows it back, and resetRunnable clears the flip state and records the
 * previous activity for the next comparison. A background Timer thread runs only while the model
 * reports finished, and its ticks shake the other status button on the UI thread.
 */
package app.evvalor.fragments;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import com.github.tbouron.shakedetector.library.ShakeDetector;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.model.FlipMode;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.service.TimerService;
import yar.eim.stopsitting.timer.ActivityState;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;
import yar.eim.evvalor.utils.DebugFlags;
import yar.eim.evvalor.utils.DrawableUtils;
import yar.eim.evvalor.utils.FaceIndicator;
import yar.eim.evvalor.utils.TimeFormat;
import yar.eim.evvalor.vibration.VibrationController;

public class TimerFragment extends BaseFragment implements Observer, View.OnKeyListener {

    private TextView notificationLabel;
    private TextView sittingTimerLabel;
    private TextView walkingTimerLabel;

    private ImageButton sittingStatusButton;
    private ImageButton walkingStatusButton;

    private ImageView ratioIndicator;

    private SeekBar activityRatioSeekBar;

    /**
     * True from the start of the first flip half until resetRunnable runs. While set, press
     * scaling is ignored and updateIndicatorBackground starts no new flip.
     */
    private boolean animating = false;

    /**
     * Target chosen by a horizontal fling while the timer is stopped: SITTING maps to ratio 0 and
     * WALKING to ratio 1, applied in flipRunnable once the indicator is edge-on.
     */
    private ActivityState pendingState = ActivityState.NONE;

    /**
     * Tick thread created by startTimerTask and cancelled by stopTimerTask; null means no ticks
     * are running.
     */
    private Timer timer;
    /**
     * Records which axis the indicator was shrunk on, so flipRunnable grows it back and
     * resetRunnable returns it to NONE.
     */
    private FlipMode flipType = FlipMode.NONE;
    /**
     * Counts quick successive taps on the stopped indicator. More than 15 swaps the face for the
     * killed icon in currentIndicatorIcon.
     */
    private int tapCount = 0;
    private long lastTapTime = System.currentTimeMillis();
    private boolean sensorRegistered = false;

    /**
     * Consumes every touch without acting on it, so the seek bar cannot be dragged while a timer
     * runs.
     */
    private View.OnTouchListener blockingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };

    /**
     * Lifts and slightly enlarges the pressed view on down and restores scale and elevation on up.
     * While a flip is animating it leaves the scale alone so the flip's own scaling is not
     * overwritten.
     */
    private View.OnTouchListener pressTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!animating) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setScaleX(1.02f);
                    view.setScaleY(1.02f);
                    view.setElevation(getResources().getDimension(R.dimen.fab_pressed_elevation_material));
                    view.playSoundEffect(0);
                } else if (action == MotionEvent.ACTION_UP) {
                    view.setScaleX(1.f);
                    view.setScaleY(1.f);
                    view.setElevation(getResources().getDimension(R.dimen.fab_elevation_material));
                }
            }

            return true;
        }
    };

    /**
     * Runs at the end of both the show and hide label animations, so the label text is refreshed
     * only after the animation has played on the old text.
     */
    private Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateNotificationText();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }
    };

    /**
     * Attached only to the first, shrinking half of a flip. Its end posts flipRunnable for the
     * second half.
     */
    private Animator.AnimatorListener flipAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(flipRunnable);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Do nothing
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Do nothing
        }
    };

    /**
     * Second half of a flip: applies any pending ratio, sets the icon for the new state, and grows
     * the indicator back on the axis it was shrunk on.
     */
    private Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingState != ActivityState.NONE) {
                // With the indicator edge-on, a left fling's SITTING becomes ratio 0 and a right
                // fling's WALKING becomes ratio 1. The model's following notification then redraws
                // the seek bar.
                EvvaLor.getTimer().setActivityRatio(pendingState == ActivityState.SITTING ? 0 : 1);
                pendingState = ActivityState.NONE;
            }

            ratioIndicator.setImageResource(currentIndicatorIcon());
            // The listener is cleared so the end of this growing half does not post flipRunnable
            // again. resetRunnable becomes the end action instead.
            ratioIndicator.animate().setListener(null).withEndAction(resetRunnable)
                    .setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator))
                    .setDuration(100);

            if (flipType == FlipMode.HORIZONTAL_FLIP) {
                ratioIndicator.animate().scaleX(1f).scaleY(1f).start();
            } else if (flipType == FlipMode.VERTICAL_FLIP) {
                ratioIndicator.animate().scaleY(1f).scaleX(1f).start();
            } else if (getActivity() != null) {
                // No flip axis is recorded, so there is nothing to grow back; the indicator is
                // reset at once.
                getActivity().runOnUiThread(resetRunnable);
            }
        }
    };

    /**
     * Returns the indicator to rest after a flip or an interrupted one, clearing every rotation
     * and scale a flip or press may have left.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            animating = false;
            flipType = FlipMode.NONE;
            ratioIndicator.animate().setListener(null).withEndAction(null);
            ratioIndicator.setRotation(0);
            ratioIndicator.setRotationX(0);
            ratioIndicator.setRotationY(0);
            ratioIndicator.setScaleX(1);
            ratioIndicator.setScaleY(1);
            ratioIndicator.setElevation(getResources().getDimension(R.dimen.fab_elevation_material));
            ratioIndicator.setImageResource(currentIndicatorIcon());

            // Makes the current activity the "previous" one, so the next animateRatioIndicator
            // compares against this state and does not flip again for it.
            EvvaLor.getTimer().rememberPreviousState();
        }
    };

    /**
     * Registered in onResume for both timer notification actions. It pulses the indicator and, if
     * the label is empty, fills it and animates it in.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ratioIndicator != null) {
                ratioIndicator.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.notification_activity_ratio_indicator));
                if (notificationLabel.getText().length() == 0) {
                    updateNotificationText();
                    showNotificationLabel();
                }
            }
        }
    };

    /**
     * A shake switches between the sitting and walking timers only while one is running; when
     * stopped it does nothing.
     */
    private ShakeDetector.OnShakeListener shakeListener = new ShakeDetector.OnShakeListener() {
        @Override
        public void OnShake() {
            if (!EvvaLor.getTimer().isStopped()) {
                EvvaLor.getTimer().switchTimer();
                Toast.makeText(getActivity(), R.string.switching_timer, Toast.LENGTH_SHORT).show();
                ratioIndicator.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.notification_activity_ratio_indicator));
                VibrationController.getInstance().vibrateLong();
            }
        }
    };

    /**
     * Tints the indicator's background for the current state, then starts a flip unless one is
     * already in progress.
     */
    private void updateIndicatorBackground() {
        FaceIndicator.applyTint(ratioIndicator.getBackground());
        if (!animating) {
            animateRatioIndicator();
        }
    }

    private void updateSeekBar() {
        // Progress is the ratio scaled by the seek bar's integer resource and truncated by the int
        // cast. With a resource value N, ratio 0.25 gives progress N/4.
        activityRatioSeekBar.setProgress((int) (EvvaLor.getTimer().getActivityRatio() * getResources().getInteger(R.integer.activity_ratio_seekbar_progress)));
        FaceIndicator.applyTint(activityRatioSeekBar.getProgressDrawable());

        // The thumb is shown and draggable only while stopped. While running it is hidden with
        // alpha 0 and touches are swallowed. mutate keeps the alpha change from reaching other
        // users of the same drawable.
        if (EvvaLor.getTimer().isStopped()) {
            activityRatioSeekBar.setOnTouchListener(null);
            activityRatioSeekBar.getThumb().mutate().setAlpha(255);
            FaceIndicator.applyTint(activityRatioSeekBar.getThumb());
        } else {
            activityRatioSeekBar.setOnTouchListener(blockingTouchListener);
            activityRatioSeekBar.getThumb().mutate().setAlpha(0);
        }
    }

    private void updateRootBackground() {
        if (getView() != null) {
            FaceIndicator.applyTint(getView().findViewById(R.id.timer_root_view).getBackground());
            // The tinted background is invisible when stopped and shown at alpha 15 of 255 while a
            // timer runs.
            getView().findViewById(R.id.timer_root_view).getBackground().setAlpha(EvvaLor.getTimer().isStopped() ? 0 : 15);
        }
    }

    private void tintStatusButton(ImageButton button, boolean enabled) {
        // The icon is always white. The background takes the face tint when its timer is active
        // and the theme accent otherwise.
        DrawableUtils.tint(button.getDrawable(), getResources().getColor(android.R.color.white));
        if (enabled) {
            FaceIndicator.applyTint(button.getBackground());
        } else {
            DrawableUtils.tintWithAttr(getContext(), button.getBackground(), android.R.attr.colorAccent);
        }
    }

    private void updateStatusButtons() {
        tintStatusButton(sittingStatusButton, EvvaLor.getTimer().isSitting());
        tintStatusButton(walkingStatusButton, EvvaLor.getTimer().isWalking());

        // The tick thread exists only while the model reports finished. Every other state cancels
        // it, so the button shaking stops as soon as the state changes.
        if (EvvaLor.getTimer().isFinished()) {
            startTimerTask();
        } else {
            stopTimerTask();
        }
    }

    /**
     * The text appearance is applied first because it resets color and typeface. The accent color,
     * bold weight and, for the active label, the face color are applied after it so they take
     * effect.
     */
    private void styleTimerLabel(TextView label, boolean isActive, String text) {
        if (isActive) {
            TextViewCompat.setTextAppearance(label, R.style.TextAppearance_Display1);
        } else {
            TextViewCompat.setTextAppearance(label, R.style.TextAppearance_Large);
        }

        label.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        label.setTypeface(null, Typeface.BOLD);

        if (isActive) {
            label.setTextColor(FaceIndicator.currentColor());
        }

        label.setText(text);
    }

    /**
     * Called on every refresh. It first animates away a notification label that no longer applies,
     * then restyles both labels so only the active timer uses the large style and face color.
     */
    private void updateTimerLabels() {
        hideNotificationLabel();

        if (sittingTimerLabel != null) {
            styleTimerLabel(sittingTimerLabel,
                    EvvaLor.getTimer().isSitting(),
                    TimeFormat.formatDuration(EvvaLor.getTimer().getSittingSeconds()));
        }

        if (walkingTimerLabel != null) {
            styleTimerLabel(walkingTimerLabel,
                    EvvaLor.getTimer().isWalking(),
                    TimeFormat.formatDuration(EvvaLor.getTimer().getWalkingSeconds()));
        }
    }

    private void hideNotificationLabel() {
        TimerModel timer = EvvaLor.getTimer();

        // Hides the label in every state except running and finished, and only when it still shows
        // text. The hide animation's end clears the text through updateNotificationText.
        if ((timer.isStopped() || (!timer.isStopped() && !timer.isFinished())) && notificationLabel.getText().length() != 0) {
            // A hide or show already in progress is left to finish, so repeated refreshes do not
            // restart it.
            if (notificationLabel.getAnimation() == null || notificationLabel.getAnimation().hasEnded()) {
                Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.hide_view_scale);
                hideAnimation.setAnimationListener(fadeAnimationListener);
                notificationLabel.startAnimation(hideAnimation);
            }
        }
    }

    private void updateNotificationText() {
        TimerModel timer = EvvaLor.getTimer();

        // Text is set only when a timer runs and is finished: stop_sitting while sitting,
        // otherwise stop_walking. In every other state the label is cleared.
        if (!timer.isStopped() && (timer.isStopped() || timer.isFinished())) {
            notificationLabel.setText(timer.isSitting()
                    ? R.string.stop_sitting
                    : R.string.stop_walking);
        } else {
            notificationLabel.setText("");
        }
    }

    /**
     * A pending fling target counts only if the ratio is not already there. For example, a pending
     * SITTING with ratio already 0 is dropped to NONE and reported as not pending.
     */
    private boolean isStateChangePending() {
        boolean isPending = (pendingState == ActivityState.SITTING && EvvaLor.getTimer().getActivityRatio() != 0)
                || (pendingState == ActivityState.WALKING && EvvaLor.getTimer().getActivityRatio() != 1);

        if (!isPending) {
            pendingState = ActivityState.NONE;
        }

        return isPending;
    }

    /**
     * Skipped when the fragment has no context or view, because each step reads views or
     * resources. Model notifications can arrive before the view exists or after it is gone.
     */
    private void refreshUi() {
        if (getContext() != null && getView() != null) {
            updateTimerLabels();
            updateStatusButtons();
            updateSeekBar();
            updateIndicatorBackground();
            updateRootBackground();
        }
    }

    /**
     * First, shrinking half of a flip, taking 100 ms with an accelerating curve. The case is
     * chosen by comparing the model's current state with getPreviousUserActivity.
     */
    private void animateRatioIndicator() {
        TimerModel timer = EvvaLor.getTimer();
        ActivityState previousState = timer.getPreviousUserActivity();

        ViewPropertyAnimator animator = ratioIndicator.animate()
                .setListener(flipAnimatorListener)
                .setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.accelerate_interpolator))
                .withEndAction(null)
                .setDuration(100);

        // Horizontal flip when switching between timers, vertical flip when a timer starts or stops
        if ((timer.isWalking() && previousState == ActivityState.SITTING)
                || (timer.isSitting() && previousState == ActivityState.WALKING)
                || isStateChangePending()) {
            // Sitting to walking, walking to sitting, or a pending fling target flips across the
            // vertical axis by collapsing scaleX.
            flipType = FlipMode.HORIZONTAL_FLIP;
            animator.scaleX(0).scaleY(1.05f).start();
        } else if ((timer.isWalking() && previousState == ActivityState.NONE)
                || (timer.isStopped() && previousState == ActivityState.WALKING)
                || (timer.isSitting() && previousState == ActivityState.NONE)
                || (timer.isStopped() && previousState == ActivityState.SITTING)) {
            // Starting from NONE or stopping from a timer flips across the horizontal axis by
            // collapsing scaleY.
            flipType = FlipMode.VERTICAL_FLIP;
            animator.scaleY(0).scaleX(1.05f).start();
        } else if (getActivity() != null) {
            // No transition matched. A flip still marked as running is reset; otherwise only the
            // icon is refreshed.
            if (animating) {
                getActivity().runOnUiThread(resetRunnable);
            } else {
                ratioIndicator.setImageResource(currentIndicatorIcon());
            }
        }
    }

    /**
     * Entry animation for the screen. The indicator slides in from a randomly chosen side, and any
     * launcher shortcut is handled only after the buttons card has finished arriving.
     */
    private void animateAppearance() {
        activityRatioSeekBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.appearance_view_scale));
        notificationLabel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.appearance_view_scale));

        ratioIndicator.startAnimation(AnimationUtils.loadAnimation(getContext(), new Random().nextBoolean()
                ? R.anim.appearance_activity_ratio_indicator_left
                : R.anim.appearance_activity_ratio_indicator_right));

        Animation buttonsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.appearance_buttons_translate);
        CardView hostLayout = getView().findViewById(R.id.control_buttons_and_timer_labels_layout);
        buttonsAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handleShortcut();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        hostLayout.startAnimation(buttonsAnimation);
    }

    /**
     * Cancelling the Timer ends its thread. Clearing the field lets startTimerTask create a new
     * one, because a cancelled Timer cannot schedule again.
     */
    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Does nothing if ticks are already running, so repeated refreshes while finished keep one
     * thread. The first tick comes after 4000 ms and then every 4000 ms.
     */
    private void startTimerTask() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTickTask(), 4000L, 4000L);
        }
    }

    /**
     * While stopped, the face stays until more than 15 quick taps have been counted, after which
     * the killed icon is shown. When neither timer is active and the model is not stopped, a
     * transparent color resource is returned.
     */
    private int currentIndicatorIcon() {
        if (EvvaLor.getTimer().isStopped()) {
            return tapCount <= 15 ? FaceIndicator.smileIcon() : R.drawable.killed;
        } else if (EvvaLor.getTimer().isSitting()) {
            return R.drawable.sitting;
        } else if (EvvaLor.getTimer().isWalking()) {
            return R.drawable.walking;
        }

        return android.R.color.transparent;
    }

    private void showNotificationLabel() {
        if (notificationLabel.getAnimation() == null || notificationLabel.getAnimation().hasEnded()) {
            Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.visible_view_scale);
            showAnimation.setAnimationListener(fadeAnimationListener);
            notificationLabel.startAnimation(showAnimation);
        }
    }

    /**
     * Pressing the button of the active timer stops it; otherwise it starts sitting. The service
     * is started only when sitting is the result.
     */
    private void toggleSitting() {
        EvvaLor.getTimer().setActivityState(
                EvvaLor.getTimer().isSitting()
                        ? ActivityState.NONE
                        : ActivityState.SITTING);

        if (EvvaLor.getTimer().isSitting()) {
            startTimerService();
        }
    }

    private void toggleWalking() {
        EvvaLor.getTimer().setActivityState(
                EvvaLor.getTimer().isWalking()
                        ? ActivityState.NONE
                        : ActivityState.WALKING);

        if (EvvaLor.getTimer().isWalking()) {
            startTimerService();
        }
    }

    /**
     * Started through the application context from EvvaLor, so the call does not depend on this
     * fragment's activity.
     */
    private void startTimerService() {
        EvvaLor.getContext().startService(new Intent(EvvaLor.getContext(), TimerService.class));
    }

    /**
     * Reads a SHORTCUT argument set by whoever created the fragment. The key is removed afterwards
     * so a later appearance does not start the timer again.
     */
    private void handleShortcut() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            String shortcut = arguments.getString("SHORTCUT");

            if ("SITTING_TIMER".equals(shortcut)) {
                // The state is reset to NONE first so toggleSitting always starts sitting rather
                // than stopping it. The ratio is set to the walking end before sitting starts.
                EvvaLor.getTimer().setActivityState(ActivityState.NONE);
                EvvaLor.getTimer().setActivityRatio(1);
                toggleSitting();
            } else if ("WALKING_TIMER".equals(shortcut)) {
                EvvaLor.getTimer().setActivityState(ActivityState.NONE);
                EvvaLor.getTimer().setActivityRatio(0);
                toggleWalking();
            }

            arguments.remove("SHORTCUT");
        }
    }

    /**
     * The indicator's touch handling. Raw taps drive the face and tap counter while stopped, the
     * gesture detector handles flings, long presses and double taps, and the press effect is
     * always applied.
     */
    private void setupIndicatorTouch() {
        ratioIndicator = (ImageView) getView().findViewById(R.id.activity_ratio_indicator);
        ratioIndicator.setOnTouchListener(new View.OnTouchListener() {
            private boolean showToast = true;

            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (!EvvaLor.getTimer().isStopped()) {
                        if (Math.abs(velocityX) < Math.abs(velocityY)) {
                            EvvaLor.getTimer().setActivityState(ActivityState.NONE);
                        } else {
                            EvvaLor.getTimer().switchTimer();
                        }
                    } else {
                        if (Math.abs(velocityX) < Math.abs(velocityY)) {
                            EvvaLor.getTimer().setActivityState(velocityY < 0 ? ActivityState.WALKING : ActivityState.SITTING);
                            startTimerService();
                        } else {
                            pendingState = velocityX < 0 ? ActivityState.SITTING : ActivityState.WALKING;
                            updateIndicatorBackground();
                        }
                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (!EvvaLor.getTimer().isStopped()) {
                        EvvaLor.getTimer().setActivityState(ActivityState.NONE);
                        ratioIndicator.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }

                    super.onLongPress(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!EvvaLor.getTimer().isStopped()) {
                        EvvaLor.getTimer().switchTimer();
                        ratioIndicator.playSoundEffect(0);
                        VibrationController.getInstance().vibrateTap();
                    }

                    return super.onDoubleTap(e);
                }
            });

            // Counts a tap as part of a streak when it comes within 500 ms of the last one;
            // otherwise the streak restarts at 0. Taps at 0, 300 and 600 ms give counts 0, 1, 2,
            // while a tap 700 ms later resets to 0.
            private void countTap() {
                if (System.currentTimeMillis() - lastTapTime < 500) {
                    tapCount++;
                } else {
                    tapCount = 0;
                }

                lastTapTime = System.currentTimeMillis();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (EvvaLor.getTimer().isStopped()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        countTap();

                        // Up to 15 the face icon follows each tap. After that the toast shows once
                        // per streak, and showToast is re-armed only by a tap whose count is back
                        // at 15 or below.
                        if (tapCount <= 15) {
                            ratioIndicator.setImageResource(FaceIndicator.faceIcon());
                            showToast = true;
                        } else if (showToast) {
                            Toast.makeText(getContext(), "X_X", Toast.LENGTH_SHORT).show();
                            showToast = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing the stopped indicator refreshes its tint and runs the flip
                        // logic, which puts back the icon for the current state.
                        updateIndicatorBackground();
                    }
                }

                // Long press, double tap and fling all go through this detector, so disabling
                // swipe switching disables all three.
                if (AppPreferences.getInstance().isSwipeSwitchingEnabled()) {
                    gestureDetector.onTouchEvent(event);
                }
                pressTouchListener.onTouch(v, event);

                // Always consuming the event keeps the gesture stream coming to this listener
                // after the down event.
                return true;
            }
        });
    }

    private void setupSeekBar() {
        activityRatioSeekBar = (SeekBar) getView().findViewById(R.id.activity_ratio_seekbar);
        activityRatioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags change the model. Changes made by updateSeekBar's setProgress
                // arrive with false and are ignored, so they do not write back into the model.
                if (b) {
                    EvvaLor.getTimer().setActivityRatio((double) activityRatioSeekBar.getProgress() / getResources().getInteger(R.integer.activity_ratio_seekbar_progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });
    }

    private void configureToolbar() {
        ((MainActivity) getActivity()).setTitle(R.string.timer);
        ((MainActivity) getActivity()).onFragmentChanged(this.getClass().getName());
    }

    /**
     * The root view must be focusable and focused for its OnKeyListener to receive the volume
     * keys.
     */
    private void setupKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this);
        }
    }

    /**
     * Registers at most once per resume. Without the preference or an accelerometer the flag stays
     * false, and the next onResume tries again.
     */
    private void registerShakeSensor() {
        if (!sensorRegistered && AppPreferences.getInstance().isShakeSwitchingEnabled()) {
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                ShakeDetector.create(getActivity(), shakeListener);
                // These are the detection settings passed to the shake detector library.
                ShakeDetector.updateConfiguration(3.0F, 3);
                ShakeDetector.start();
                sensorRegistered = true;
            }
        }
    }

    private void setupStatusButtons() {
        sittingStatusButton = (ImageButton) getView().findViewById(R.id.sitting_status_button);
        walkingStatusButton = (ImageButton) getView().findViewById(R.id.walking_status_button);
        sittingStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSitting();
            }
        });

        walkingStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleWalking();
            }
        });
    }

    /**
     * Requires the inflated view, so it runs from onViewCreated. The label, seek bar, button and
     * indicator fields are all assigned here.
     */
    private void bindViews() {
        notificationLabel = (TextView) getView().findViewById(R.id.timer_notification_label);
        sittingTimerLabel = (TextView) getView().findViewById(R.id.sitting_timer_label);
        walkingTimerLabel = (TextView) getView().findViewById(R.id.walking_timer_label);

        setupSeekBar();
        setupStatusButtons();
        setupIndicatorTouch();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem soundProfileMenuItem = menu.findItem(R.id.sound_profile_action);

        int menuTitle;
        int menuIcon;

        // The sound profile checks run in order, and the general profile covers the case where
        // none of the three match. The title and icon always describe the current profile.
        if (AppPreferences.getInstance().isSoundProfileOne()) {
            menuTitle = R.string.sound_profile_sound_only;
            menuIcon = R.drawable.ic_sound_profile_sound_only;
        } else if (AppPreferences.getInstance().isSoundProfileTwo()) {
            menuTitle = R.string.sound_profile_vibration_only;
            menuIcon = R.drawable.ic_sound_profile_vibration_only;
        } else if (AppPreferences.getInstance().isSoundProfileThree()) {
            menuTitle = R.string.sound_profile_silent;
            menuIcon = R.drawable.ic_sound_profile_no_sound_no_vibration;
        } else {
            menuTitle = R.string.sound_profile_general;
            menuIcon = R.drawable.ic_sound_profile_general;
        }

        String title = getString(menuTitle);

        int uiMode = getResources().getConfiguration().uiMode;
        // In night mode the title is wrapped in a black font tag before being parsed as HTML.
        // Otherwise the plain string is still passed through Html.fromHtml.
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            soundProfileMenuItem.setTitle(Html.fromHtml(String.format("<font color='black'>%s</font>", title)));
        } else {
            soundProfileMenuItem.setTitle(Html.fromHtml(title));
        }

        soundProfileMenuItem.setIcon(menuIcon);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timer, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.timer_toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (getActivity() != null && menuItem.getItemId() == R.id.sound_profile_action) {
            // Advances to the next sound profile. Invalidating the menu makes onPrepareOptionsMenu
            // run again and show it.
            AppPreferences.getInstance().cycleSoundProfile();
            getActivity().invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        // The text is brought up to date before refreshUi so the label matches the model state
        // that may have changed while paused.
        registerShakeSensor();
        setupKeyListener();
        updateNotificationText();
        refreshUi();
        // Both actions go to one receiver. The single unregisterReceiver in onPause removes both.
        getActivity().registerReceiver(notificationReceiver,
                new IntentFilter("yar.eim.stopsiting.intent.action.ACTION_SITTING_TIMER_NOTIFICATION"));
        getActivity().registerReceiver(notificationReceiver,
                new IntentFilter("yar.eim.stopsiting.intent.action.ACTION_WALKING_TIMER_NOTIFICATION"));
        super.onResume();
    }

    @Override
    public void onStart() {
        // The toolbar menu is visible only between onStart and onStop.
        setMenuVisibility(true);
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are bound before the entry animation, which uses them and ends by handling the
        // shortcut.
        bindViews();
        animateAppearance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureToolbar();

        // In a test build the hosting activity is finished right after the toolbar is configured.
        if (DebugFlags.isTestBuild()) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy, so the model does not keep calling a destroyed
        // fragment.
        EvvaLor.getTimer().addObserver(this);
        // Without this the options menu callbacks in this fragment are not called.
        setHasOptionsMenu(true);
    }

    /**
     * Called from outside the fragment to animate the screen away. The caller's listener is
     * attached only to the buttons card animation, so it learns when that part ends. Nothing runs
     * if the view is gone.
     */
    public void animateDisappearance(Animation.AnimationListener listener) {
        if (getView() != null) {
            Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.disappearance_view_scale);
            Animation seekBarAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.disappearance_view_scale);

            Animation indicatorAnimation = AnimationUtils.loadAnimation(getContext(), new Random().nextBoolean()
                    ? R.anim.disappearance_activity_ratio_indicator_left
                    : R.anim.disappearance_activity_ratio_indicator_right);

            Animation buttonsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.disappearance_buttons_translate);

            if (listener != null) {
                buttonsAnimation.setAnimationListener(listener);
            }

            notificationLabel.startAnimation(hideAnimation);
            activityRatioSeekBar.startAnimation(seekBarAnimation);
            ratioIndicator.startAnimation(indicatorAnimation);

            CardView layout = (CardView) getView().findViewById(R.id.control_buttons_and_timer_labels_layout);
            layout.startAnimation(buttonsAnimation);
        }
    }

    @Override
    public void onStop() {
        setMenuVisibility(false);
        super.onStop();
    }

    @Override
    public void onPause() {
        // The detector is stopped and destroyed so the next onResume can create it again.
        if (sensorRegistered) {
            ShakeDetector.stop();
            ShakeDetector.destroy();
            sensorRegistered = false;
        }

        // Ends the tick thread and the receiver registered in onResume, so neither outlives this stage.
        stopTimerTask();
        getActivity().unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EvvaLor.getTimer().deleteObserver(this);
        // An update after onPause can start the tick thread again; it ends here at the latest.
        stopTimerTask();
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Only key-down events are handled, and only when volume switching is enabled; otherwise
        // the key goes to the system.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || !AppPreferences.getInstance().isVolumeButtonSwitchingEnabled()) {
            return false;
        }

        if (i == KeyEvent.KEYCODE_VOLUME_UP) {
            if (AppPreferences.getInstance().isVolumeActionDefault()) {
                // Each press moves the ratio up by 0.1 and saves the model. This method does not
                // bound the value.
                EvvaLor.getTimer().setActivityRatio(EvvaLor.getTimer().getActivityRatio() + 0.1);
                TimerPersistence.save(EvvaLor.getTimer());
            } else if (AppPreferences.getInstance().isVolumeActionSwitch()) {
                toggleWalking();
            }

            // The key is consumed even when neither volume action is selected, so the system does
            // not change the volume.
            return true;
        } else if (i == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (AppPreferences.getInstance().isVolumeActionDefault()) {
                EvvaLor.getTimer().setActivityRatio(EvvaLor.getTimer().getActivityRatio() - 0.1);
                TimerPersistence.save(EvvaLor.getTimer());
            } else if (AppPreferences.getInstance().isVolumeActionSwitch()) {
                toggleSitting();
            }

            return true;
        }

        return false;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On a state change, running animations are cleared first so the refresh can
                    // start the flip and label animations for the new state.
                    if (EvvaLor.getTimer().isStateChanged()) {
                        ratioIndicator.clearAnimation();
                        walkingStatusButton.clearAnimation();
                        sittingStatusButton.clearAnimation();
                        notificationLabel.clearAnimation();
                    }

                    refreshUi();
                }
            });
        }
    }

    /**
     * Runs on the java.util.Timer thread and only posts work to the UI thread. The finished state
     * and the views are checked again there because either may have changed since the task was
     * scheduled.
     */
    class TimerTickTask extends TimerTask {
        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (EvvaLor.getTimer().isFinished() && getActivity() != null
                                && walkingStatusButton != null
                                && sittingStatusButton != null) {
                            Animation shakingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.notification_timer_button_shake);
                            // The button of the other activity shakes: walking while sitting,
                            // sitting while walking.
                            if (EvvaLor.getTimer().isSitting()) {
                                walkingStatusButton.startAnimation(shakingAnimation);
                            } else if (EvvaLor.getTimer().isWalking()) {
                                sittingStatusButton.startAnimation(shakingAnimation);
                            }
                        }
                    }
                });
            }
        }
    }
}
