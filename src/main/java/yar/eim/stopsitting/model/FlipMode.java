package yar.eim.stopsitting.model;

/**
 * Axis of the ratio indicator's flip animation
 */
public enum FlipMode {

    NONE,

    HORIZONTAL_FLIP,

    VERTICAL_FLIP

}
