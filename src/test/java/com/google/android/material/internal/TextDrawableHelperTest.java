/*
 * Checks TextDrawableHelper's width cache and its change callback, with the test itself serving as
 * the helper's delegate. The helper measures text once and returns that width until marked dirty;
 * a new text appearance both marks it dirty and notifies the delegate, while applying the same
 * appearance again notifies nobody.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextDrawableHelperTest implements TextDrawableHelper.Callback {
   // The helper holds its delegate weakly; the test instance itself is the delegate so it stays alive.
   private int textChanges;

   @Test
   public void widthIsCachedUntilDirtyAndDelegateHearsAppearanceChanges() {
      Context context = RuntimeEnvironment.getApplication();
      TextDrawableHelper helper = new TextDrawableHelper(this);

      float shortWidth = helper.getTextWidth("ab");
      // The longer text still reports the short width, so the first measurement is reused
      // regardless of the text passed.
      assertEquals(shortWidth, helper.getTextWidth("a much longer text"), 0f);
      helper.setDirty(true);
      float longWidth = helper.getTextWidth("a much longer text");
      assertTrue(longWidth > shortWidth);

      TextAppearance appearance = new TextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Body1);
      helper.setTextAppearance(appearance, context);
      assertEquals(1, textChanges);
      // A new appearance marks the width dirty, so the next call measures again.
      assertTrue(helper.getTextWidth("ab") < longWidth);

      helper.setTextAppearance(appearance, context);
      assertEquals(1, textChanges);
   }

   @Override
   public void onTextChanged() {
      textChanges++;
   }

   @Override
   public int[] getState() {
      // An empty state array and a false return give the helper no drawable state to react to.
      return new int[0];
   }

   @Override
   public boolean onStateChange(int[] state) {
      return false;
   }
}
