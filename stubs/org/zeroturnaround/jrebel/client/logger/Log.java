/*
 * Stand-in for the client core's logger: hands on to SLF4J.
 */
package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

  private final Logger logger;

  private Log(Logger logger) {
    this.logger = logger;
  }

  public static Log getInstance(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }

  public void debug(String format, Object... arguments) {
    logger.debug(format, arguments);
  }

}
