/*
 * Image button that keeps the visibility set by outside callers separately from its actual
 * visibility. setVisibilityInternal(..., false) changes what is shown but leaves
 * getUserSetVisibility unchanged.
 */
package com.google.android.material.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

@SuppressLint("AppCompatCustomView")
public class UserVisibleImageButton extends ImageButton {
   private int userSetVisibility;

   public UserVisibleImageButton(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public UserVisibleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      // Starts from the visibility set at inflation.
      this.userSetVisibility = this.getVisibility();
   }

   public final void setVisibilityInternal(int visibility, boolean fromUser) {
      super.setVisibility(visibility);
      if (fromUser) {
         this.userSetVisibility = visibility;
      }

   }

   public final int getUserSetVisibility() {
      return this.userSetVisibility;
   }

   @Override
   public void setVisibility(int visibility) {
      // Every public setVisibility call counts as a user setting.
      this.setVisibilityInternal(visibility, true);
   }
}
