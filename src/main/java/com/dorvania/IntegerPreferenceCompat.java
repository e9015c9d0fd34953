/*
 * Preference row that edits an integer with a seek bar and repeat-on-hold step buttons, handing
 * all view and value logic to an IntegerSeekBarController. The preference plugs itself into the
 * controller in three roles. As its Enableable it shares Preference's enabled state; as the value
 * listener it persists each accepted value; as the validator it asks the preference change
 * listener first. Attributes are read once at construction, and views are bound again on every
 * onBindViewHolder.
 */
package com.dorvania;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import yar.eim.stopsitting.R;

public class IntegerPreferenceCompat extends Preference implements View.OnClickListener, IntegerSeekBarController.Enableable, ValueChangeListener, ValueInterceptor {
   private IntegerSeekBarController controller;

   public IntegerPreferenceCompat(Context context) {
      super(context);
      this.initialize(null);
   }

   public IntegerPreferenceCompat(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initialize(attrs);
   }

   public IntegerPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.initialize(attrs);
   }

   @TargetApi(21)
   public IntegerPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      this.initialize(attrs);
   }

   /**
    * attributeSet is null only from the one-argument constructor; the controller then starts at 50
    * in 0..100 with step 1.
    */
   private void initialize(AttributeSet attributeSet) {
      this.setLayoutResource(R.layout.integerpreference_layout);
      this.controller = new IntegerSeekBarController(this.getContext());
      this.controller.setEnableable(this);
      this.controller.setValueListener(this);
      this.controller.setValidator(this);
      this.controller.readAttributes(attributeSet);
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);
      // Runs on every bind and replaces the controller's view references with those of this
      // holder.
      this.controller.bindViews(holder.itemView);
   }

   @Override
   public boolean onValueChanged(int value) {
      // persistInt's result is returned, but the controller ignores it.
      return super.persistInt(value);
   }

   @Override
   public void onClick(View view) {
      this.controller.onClick(view);
   }

   @Override
   protected void onSetInitialValue(Object defaultValue) {
      super.onSetInitialValue(defaultValue);
      // When nothing is persisted, the controller's current value, taken from android:defaultValue
      // or 50, is used as the fallback.
      IntegerSeekBarController seekBarController = this.controller;
      // The value passed through getPersistedInt goes back into the controller, which clamps it to min..max and
      // checks it with shouldSetValue.
      seekBarController.setValue(this.getPersistedInt(seekBarController.getValue()));
   }

   @Override
   public boolean shouldSetValue(int value) {
      // callChangeListener returns false when the preference's change listener rejects the value,
      // and the controller then keeps its old value.
      return this.callChangeListener(value);
   }
}
