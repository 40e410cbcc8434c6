package com.talnolio.jdi.util.log;

/**
 * A named logger of the debugger layer.
 */
public class Logger {

  private final String name;

  private Logger(String name) {
    this.name = name;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

}
