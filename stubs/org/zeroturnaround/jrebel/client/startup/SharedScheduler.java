/*
 * Stand-in for the client core's shared scheduler: one single-thread executor, on a daemon thread
 * so that it never keeps the JVM alive.
 */
package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedScheduler {

  private static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "shared-scheduler");
    thread.setDaemon(true);
    return thread;
  });

  private SharedScheduler() {
  }

  public static ExecutorService getExecutor() {
    return executor;
  }

}
