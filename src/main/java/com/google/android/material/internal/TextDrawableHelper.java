/*
 * Measures and caches the width of text drawn with a TextPaint styled from a TextAppearance, and
 * tells a weakly held delegate when that text may change. getTextWidth measures only while the
 * dirty flag is set and otherwise returns the cached width. The cache therefore follows the flag,
 * not the text passed in, so a caller that changes the text must call setDirty(true). A new
 * appearance, an asynchronously loaded font or a failed font load sets dirty and calls
 * onTextChanged on the delegate.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
   /**
    * Delegate hooks: onTextChanged when the width may change, getState to supply the paint's
    * drawable state, and onStateChange after a new appearance.
    */
   public interface Callback {
      void onTextChanged();

      int[] getState();

      boolean onStateChange(int[] state);
   }

   private final TextPaint textPaint;
   private final com.google.android.material.resources.TextAppearanceFontCallback fontCallback;
   private com.google.android.material.resources.TextAppearance textAppearance;
   private float measuredWidth;
   // Set when the cached text width has to be measured again.
   private boolean dirty;
   /**
    * Weak, so the helper does not keep its delegate alive; each use checks get() for null.
    */
   private WeakReference<Callback> delegateRef;

   public TextDrawableHelper(Callback delegate) {
      this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.fontCallback = new com.google.android.material.resources.TextAppearanceFontCallback() {
         @Override
         public void onFontRetrievalFailed(int reason) {
            // A failed font load also marks the width dirty and notifies the delegate.
            TextDrawableHelper.this.dirty = true;
            TextDrawableHelper.Callback callback = (TextDrawableHelper.Callback)TextDrawableHelper.this.delegateRef.get();
            if (callback != null) {
               callback.onTextChanged();
            }

         }

         @Override
         public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // Only non-synchronous onFontRetrieved calls mark the width dirty and notify the delegate.
            if (!synchronous) {
               TextDrawableHelper.this.dirty = true;
               TextDrawableHelper.Callback callback = (TextDrawableHelper.Callback)TextDrawableHelper.this.delegateRef.get();
               if (callback != null) {
                  callback.onTextChanged();
               }

            }
         }
      };
      this.dirty = true;
      this.delegateRef = new WeakReference<>(null);
      this.setDelegate(delegate);
   }

   private float measureTextWidth(CharSequence text) {
      // Null text measures as 0.
      return text == null ? 0.0F : this.textPaint.measureText(text, 0, text.length());
   }

   public com.google.android.material.resources.TextAppearance getTextAppearance() {
      return this.textAppearance;
   }

   public TextPaint getTextPaint() {
      return this.textPaint;
   }

   public float getTextWidth(String text) {
      if (!this.dirty) {
         return this.measuredWidth;
      } else {
         this.measuredWidth = this.measureTextWidth(text);
         this.dirty = false;
         return this.measuredWidth;
      }
   }

   public void setDelegate(Callback delegate) {
      this.delegateRef = new WeakReference<>(delegate);
   }

   public void setTextAppearance(com.google.android.material.resources.TextAppearance appearance, Context context) {
      // Passing the same instance again, including null twice, does nothing.
      if (this.textAppearance != appearance) {
         this.textAppearance = appearance;
         if (appearance != null) {
            // The delegate's drawable state is copied into the paint between updateMeasureState
            // and updateDrawState.
            appearance.updateMeasureState(context, this.textPaint, this.fontCallback);
            Callback callback = this.delegateRef.get();
            if (callback != null) {
               this.textPaint.drawableState = callback.getState();
            }

            appearance.updateDrawState(context, this.textPaint, this.fontCallback);
            this.dirty = true;
         }

         // The delegate is notified even when the appearance is cleared to null.
         Callback callback = this.delegateRef.get();
         if (callback != null) {
            callback.onTextChanged();
            callback.onStateChange(callback.getState());
         }

      }
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   /**
    * Needs an appearance already set through setTextAppearance. Dirty is not touched, so the
    * cached width stays.
    */
   public void refreshTextAppearance(Context context) {
      this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
   }
}
