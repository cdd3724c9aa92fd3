/*
 * Callback that receives a value's old and new states.
 */
package com.dalvadex.client.util;

public interface ValueChangeListener<T> {
  public void changed(T oldValue, T newValue);
}
