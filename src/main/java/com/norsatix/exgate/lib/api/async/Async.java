/*
 * Runs asynchronous tasks that each report a Boolean, one after another, and stops the chain at
 * the first false result or exception. waterfall takes tasks from the front of the array and
 * recurses on the rest each time a task reports true. ifTask joins a condition and a body into one
 * Task that can sit in such a chain.
 */
package com.norsatix.exgate.lib.api.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Async {
  public interface Task {
    void run(AsyncCallback<Boolean> callback);
  }

  /**
   * Example: for tasks [a, b, c] where b reports false, a runs, then b, then finalCallback gets
   * false and c never runs.
   */
  public static void waterfall(Task[] tasks, AsyncCallback<Boolean> finalCallback) {
    List<Task> taskList = new ArrayList<>(Arrays.asList(tasks));
    if (taskList.size() == 0) {
      finalCallback.onResult(true);
      return;
    }
    taskList.remove(0).run(new AsyncCallback<Boolean>() {
      @Override
      public void onResult(Boolean result) {
        if (result) {
          waterfall(taskList.toArray(new Task[0]), finalCallback);
        } else {
          finalCallback.onResult(result);
        }
      }

      @Override
      public void onException(Exception e) {
        finalCallback.onException(e);
      }
    });
  }

  public static Task ifTask(Task condTask, Task trueTask) {
    return new Task() {
      @Override
      public void run(AsyncCallback<Boolean> callback) {
        condTask.run(new AsyncCallback<Boolean>() {
          @Override
          public void onResult(Boolean condResult) {
            if (condResult) {
              trueTask.run(new AsyncCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                  callback.onResult(result);
                }

                @Override
                public void onException(Exception e) {
                  callback.onException(e);
                }
              });
            } else {
              // A false condition counts as success, so an enclosing waterfall goes on to its next
              // task.
              callback.onResult(true);
            }
          }

          @Override
          public void onException(Exception e) {
            callback.onException(e);
          }
        });
      }
    };
  }
}
