/*
 * Holds an integer clamped to min..max that moves in step increments, and keeps a seek bar, value
 * text and plus/minus buttons in sync with it. Programmatic and button changes go through
 * setValue, which clamps, asks the validator, updates any bound views and then notifies the value
 * listener. A drag updates only the field and text while it lasts; onStopTrackingTouch then
 * commits it through setValue. readAttributes must run before bindViews, which may run again each
 * time a row is recycled.
 */
package com.dorvania;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.ThemeAttrs;

class IntegerSeekBarController implements android.widget.SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private int max;
    private int min;
    /**
     * Must not be zero: value offsets are divided by it to get seek bar progress.
     */
    private int step;
    private int value;
    private String unit;
    private View increaseButton;
    private View decreaseButton;
    private TextView valueText;
    private SeekBar seekBar;
    private TextView unitText;
    private LinearLayout valueHolder;
    private boolean enabled;
    private IntegerSeekBarController.Enableable enableable;
    private Context context;
    private ValueChangeListener valueListener;
    private ValueInterceptor validator;

    IntegerSeekBarController(Context context) {
        this.context = context;
    }

    private void stepUp(View view) {
        this.setValue(this.value + this.step);
    }

    private void stepDown(View view) {
        this.setValue(this.value - this.step);
    }

    int getValue() {
        return this.value;
    }

    boolean isEnabled() {
        // An attached Enableable takes precedence, so the local flag matters only without one.
        return this.enableable != null ? this.enableable.isEnabled() : this.enabled;
    }

    void setEnableable(IntegerSeekBarController.Enableable enableable) {
        this.enableable = enableable;
    }

    /**
     * With attributes, indices into ThemeAttrs.attrs give step (0), max (1), unit (2) and min (3),
     * and the start value comes from android:defaultValue, else 50.
     */
    void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            this.value = 50;
            this.min = 0;
            this.max = 100;
            this.step = 1;
            this.enabled = true;
        } else {
            TypedArray attr = this.context.obtainStyledAttributes(attributeSet, ThemeAttrs.attrs);

            try {
                this.min = attr.getInt(3, 0);
                this.step = attr.getInt(0, 1);
                this.max = attr.getInt(1, 100);
                this.unit = attr.getString(2);
                this.value = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
            } finally {
                attr.recycle();
            }

        }
    }

    void bindViews(View root) {
        // The row itself is made non-clickable, so input goes to the controls inside it.
        root.setClickable(false);
        this.increaseButton = root.findViewById(R.id.increase);
        this.decreaseButton = root.findViewById(R.id.decrease);
        // Fresh listeners are made on every bind: holding a button steps once after 400 ms and
        // then every 100 ms, and a short tap steps once.
        this.increaseButton.setOnTouchListener(new RepeatOnTouchListener(400, 100, (view) -> {
            this.stepUp(view);
        }));
        this.decreaseButton.setOnTouchListener(new RepeatOnTouchListener(400, 100, (view) -> {
            this.stepDown(view);
        }));

        this.seekBar = (SeekBar)root.findViewById(R.id.seekbar);
        this.unitText = (TextView)root.findViewById(R.id.measurement_unit);
        this.valueText = (TextView)root.findViewById(R.id.seekbar_value);
        // A reused row's seek bar still holds the previous preference's controller: it is taken
        // off first, so the progress updates of setMax reach no listener and store nothing.
        this.seekBar.setOnSeekBarChangeListener(null);
        this.setMax(this.max);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.unitText.setText(this.unit);
        // Because this goes through setValue, every bind runs the validator and value listener
        // again for the current value.
        this.setValue(this.value);
        // Needed when the validator rejects the value above, since setValue then leaves the text
        // untouched.
        this.valueText.setText(String.valueOf(this.value));
        this.valueHolder = (LinearLayout)root.findViewById(R.id.value_holder);
        // fromView true pushes the state to the views only, without calling back into the
        // Enableable.
        this.updateEnabled(this.isEnabled(), true);
    }

    void setValidator(ValueInterceptor validator) {
        this.validator = validator;
    }

    /**
     * Example with min 0, max 100, step 5: 103 clamps to 100 and sets progress 20; -4 clamps to 0
     * and sets progress 0.
     */
    void setValue(int newValue) {
        if (newValue < this.min) {
            newValue = this.min;
        }

        if (newValue > this.max) {
            newValue = this.max;
        }

        if (this.validator == null || this.validator.shouldSetValue(newValue)) {
            this.value = newValue;
            if (this.seekBar != null) {
                this.seekBar.setProgress((newValue - this.min) / this.step);
                // Shown here: onProgressChanged takes only the user's changes.
                this.valueText.setText(String.valueOf(newValue));
            }

            if (this.valueListener != null) {
                this.valueListener.onValueChanged(newValue);
            }

        }
    }

    /**
     * fromView false means the change starts here and is forwarded to the Enableable too.
     */
    void updateEnabled(boolean enabled, boolean fromView) {
        this.enabled = enabled;
        if (this.enableable != null && !fromView) {
            this.enableable.setEnabled(enabled);
        }

        // The other views are set in the same bindViews call as seekBar, so this one null check
        // covers them all.
        if (this.seekBar != null) {
            this.seekBar.setEnabled(enabled);
            this.valueText.setEnabled(enabled);
            this.valueHolder.setClickable(enabled);
            this.valueHolder.setEnabled(enabled);
            this.unitText.setEnabled(enabled);
        }

    }

    void setMax(int max) {
        this.max = max;
        // Example: min 0, max 100, step 5 gives 20 seek bar positions.
        int steps = (max - this.min) / this.step;
        if (this.seekBar != null) {
            this.seekBar.setMax(steps);
            // Progress is set again because the bar's progress can be clamped when its max
            // changes.
            this.seekBar.setProgress((this.value - this.min) / this.step);
        }

    }

    void setValueListener(ValueChangeListener valueListener) {
        this.valueListener = valueListener;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Inverse of the progress formula: min 10, step 25, progress 2 gives 60. The listener is
        // not called while dragging. A progress set in code leaves the value, which it rounds down.
        int newValue = this.min + progress * this.step;
        if (fromUser && (this.validator == null || this.validator.shouldSetValue(newValue))) {
            this.value = newValue;
            this.valueText.setText(String.valueOf(newValue));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Commits the dragged value once per drag through setValue, which validates it again and
        // notifies the value listener.
        this.setValue(this.value);
    }

    /**
     * Implemented by IntegerPreferenceCompat through Preference's own isEnabled and setEnabled.
     */
    interface Enableable {
        boolean isEnabled();

        void setEnabled(boolean enabled);
    }
}
