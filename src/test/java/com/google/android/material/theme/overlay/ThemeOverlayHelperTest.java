/*
 * Checks ThemeOverlayHelper.wrapContext against attribute sets built in Robolectric. With a
 * materialThemeOverlay attribute the context comes back wrapped in a ContextThemeWrapper using
 * that overlay, and a view's android:theme, when also given, is applied over the overlay; without
 * the overlay attribute the original context is returned even if android:theme is present. The
 * checks read the resolved colorBackground of the resulting theme.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayHelperTest {
   private static final String DARK = "@style/ThemeOverlay.MaterialComponents.Dark";
   private static final String LIGHT = "@style/ThemeOverlay.MaterialComponents.Light";

   @Test
   public void wrapsWithDefaultOverlayAndAppliesViewThemeOnTop() {
      Context context = RuntimeEnvironment.getApplication();

      AttributeSet overlayOnly = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.materialThemeOverlay, DARK)
            .build();
      Context wrapped = ThemeOverlayHelper.wrapContext(context, overlayOnly, 0, 0);
      assertTrue(wrapped instanceof ContextThemeWrapper);
      assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
      // 0xFF121212 is the dark overlay's background, showing its styles took effect on the wrapped
      // theme.
      assertEquals(0xFF121212, colorBackground(wrapped));

      AttributeSet overlayAndViewTheme = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.materialThemeOverlay, DARK)
            .addAttribute(android.R.attr.theme, LIGHT)
            .build();
      // The light view theme is applied over the dark overlay, giving a white background.
      assertEquals(0xFFFFFFFF, colorBackground(ThemeOverlayHelper.wrapContext(context, overlayAndViewTheme, 0, 0)));
   }

   @Test
   public void returnsContextUnchangedWithoutOverlay() {
      Context context = RuntimeEnvironment.getApplication();
      AttributeSet viewThemeOnly = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.theme, LIGHT)
            .build();
      assertSame(context, ThemeOverlayHelper.wrapContext(context, viewThemeOnly, 0, 0));
   }

   private static int colorBackground(Context context) {
      TypedValue value = new TypedValue();
      // Passing true follows references to the final value, so data holds the color itself.
      context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
      return value.data;
   }
}
