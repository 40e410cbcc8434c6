package com.talnolio.javarebel.conf;

/**
 * Settings read from the JVM's system properties.
 */
public class RebelConf {

  private RebelConf() {
  }

  /**
   * @return the property parsed as a boolean, or def when it is not set
   */
  public static boolean getBooleanOrDefault(String key, boolean def) {
    String value = System.getProperty(key);
    return value == null ? def : Boolean.parseBoolean(value);
  }

}
