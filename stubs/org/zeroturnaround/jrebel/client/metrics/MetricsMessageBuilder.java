/*
 * Stand-in for the client core's metrics message builder type.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.Map;

public interface MetricsMessageBuilder {

  /**
   * @return the message's fields, by name
   */
  Map<String, String> buildMessage();

}
