/*
 * Checks that UserVisibleImageButton keeps two visibilities apart: setVisibility records the
 * user's choice, while setVisibilityInternal changes only what is shown unless its second argument
 * is true, in which case the user-set value follows it too.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserVisibleImageButtonTest {
   @Test
   public void internalChangesDoNotOverwriteUserSetVisibility() {
      UserVisibleImageButton button = new UserVisibleImageButton(RuntimeEnvironment.getApplication(), null);

      button.setVisibility(View.INVISIBLE);
      button.setVisibilityInternal(View.GONE, false);
      assertEquals(View.GONE, button.getVisibility());
      assertEquals(View.INVISIBLE, button.getUserSetVisibility());

      button.setVisibilityInternal(View.VISIBLE, true);
      assertEquals(View.VISIBLE, button.getVisibility());
      assertEquals(View.VISIBLE, button.getUserSetVisibility());
   }
}
