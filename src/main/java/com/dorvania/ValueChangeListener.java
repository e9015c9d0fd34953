package com.dorvania;

public interface ValueChangeListener {
   /**
    * Called after the value is stored; the controller ignores the returned boolean.
    */
   boolean onValueChanged(int value);
}
