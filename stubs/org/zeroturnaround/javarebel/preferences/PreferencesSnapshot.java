/*
 * Stand-in for the client core's read-only copy of the preference store.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.Map;

public class PreferencesSnapshot {

  private final Map<String, String> values;

  PreferencesSnapshot(Map<String, String> values) {
    this.values = values;
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

}
