package yar.eim.stopsitting;

/**
 * Attribute ids used together as a styleable array.
 */
public final class ThemeAttrs {

    /**
     * Order matters: index i of a styled-attribute lookup built from this array reads the i-th
     * entry here.
     */
    public static final int[] attrs = {
            R.attr.step,
            R.attr.maxValue,
            R.attr.measurementUnit,
            R.attr.minValue
    };
    

}
