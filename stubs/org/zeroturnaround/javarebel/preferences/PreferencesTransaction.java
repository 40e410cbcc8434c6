/*
 * Stand-in for the client core's batch of preference writes, applied by Preferences.run.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class PreferencesTransaction {

  final Map<String, String> puts = new LinkedHashMap<String, String>();

  public void put(String key, String value) {
    puts.put(key, value);
  }

}
