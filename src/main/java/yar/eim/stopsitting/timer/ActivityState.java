package yar.eim.stopsitting.timer;

/**
 * Represents timer states
 */
public enum ActivityState {

    /**
     * Sitting or walking timer is not running
     */
    NONE,

    /**
     * Sitting timer is running
     */
    SITTING,

    /**
     * Walking timer is running
     */
    WALKING

}
