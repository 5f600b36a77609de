/*
 * Receives either a result or an exception from an asynchronous task.
 */
package com.norsatix.exgate.lib.api.async;

public interface AsyncCallback<T> {
  void onResult(T result);

  void onException(Exception exception);
}
