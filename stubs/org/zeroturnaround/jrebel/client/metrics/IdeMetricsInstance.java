/*
 * Stand-in for the client core's connection to the metrics server, which can't be had here: it
 * builds each message, prints it on one line and keeps it, in the order received.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdeMetricsInstance {

  private static final IdeMetricsInstance instance = new IdeMetricsInstance();

  private final List<Map<String, String>> messages = new CopyOnWriteArrayList<Map<String, String>>();

  public static IdeMetricsInstance getInstance() {
    return instance;
  }

  public void sendMessage(MetricsMessageBuilder builder) {
    Map<String, String> message = builder.buildMessage();
    System.out.println("metrics: " + message);
    messages.add(message);
  }

  /**
   * The messages received so far, oldest first.
   */
  public List<Map<String, String>> getMessages() {
    return messages;
  }

}
