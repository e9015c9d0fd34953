/*
 * Wraps a view's context in the theme overlay named by materialThemeOverlay, resolved from the
 * view's attributes and default style. The view's own theme attribute is then applied on top. The
 * original context is returned when no overlay is found or it is already applied.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlayHelper {
   private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
   private static final int[] defaultThemeAttrs = new int[]{R.attr.materialThemeOverlay};

   private static int getThemeResId(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, themeAttrs);
      int firstResId = array.getResourceId(0, 0);
      int secondResId = array.getResourceId(1, 0);
      array.recycle();
      // android:theme wins over the app theme attribute; 0 from both means no view theme.
      return firstResId == 0 ? secondResId : firstResId;
   }

   private static int getDefaultThemeResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      // Unlike getThemeResId, this lookup also consults defStyleAttr and defStyleRes, so the
      // overlay can come from a default style.
      TypedArray array = context.obtainStyledAttributes(attrs, defaultThemeAttrs, defStyleAttr, defStyleRes);
      int resId = array.getResourceId(0, 0);
      array.recycle();
      return resId;
   }

   public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      int overlayResId = getDefaultThemeResId(context, attrs, defStyleAttr, defStyleRes);
      // A context that is already a ContextThemeWrapper whose getThemeResId() equals overlayResId is returned as is, so the
      // same overlay is not applied twice.
      boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == overlayResId;
      if (overlayResId != 0 && !alreadyWrapped) {
         Context wrapped = new ContextThemeWrapper(context, overlayResId);
         // The theme set on the view itself is applied over the overlay.
         int themeResId = getThemeResId(context, attrs);
         if (themeResId != 0) {
            // force true lets the view's theme replace values the overlay already set.
            wrapped.getTheme().applyStyle(themeResId, true);
         }
         return wrapped;
      }

      return context;
   }
}
