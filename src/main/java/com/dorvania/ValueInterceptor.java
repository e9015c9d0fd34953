package com.dorvania;

public interface ValueInterceptor {
   /**
    * Returning false makes the controller drop the value and keep its current state.
    */
   boolean shouldSetValue(int value);
}
