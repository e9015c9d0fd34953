package yar.eim.evvalor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Colours drawables. Each drawable is mutated first, so views sharing one resource are coloured
 * apart.
 */
public final class DrawableUtils
{
    public static void tint(Drawable drawable, int color)
    {
        if (drawable != null)
            drawable.mutate().setTint(color);
    }

    /**
     * Tints with the colour that the theme attribute attr resolves to.
     */
    public static void tintWithAttr(Context context, Drawable drawable, int attr)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        tint(drawable, color);
    }

    /**
     * Sets the fill colour of a shape or colour drawable; other drawables are left as they are.
     */
    public static void setColor(Drawable drawable, int color)
    {
        if (drawable instanceof GradientDrawable)
            ((GradientDrawable) drawable.mutate()).setColor(color);
        else if (drawable instanceof ColorDrawable)
            ((ColorDrawable) drawable.mutate()).setColor(color);
    }
}
