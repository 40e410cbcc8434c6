/*
 * Stand-in for the client core's preference store, which can't be had here: an in-memory store
 * of strings, kept for the life of the JVM.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Preferences {

  private final Map<String, String> values = new ConcurrentHashMap<String, String>();

  public String get(String key) {
    return values.get(key);
  }

  public String get(String key, String def) {
    return values.getOrDefault(key, def);
  }

  public void put(String key, String value) {
    values.put(key, value);
  }

  public boolean getBoolean(String key, boolean def) {
    String value = values.get(key);
    return value == null ? def : Boolean.parseBoolean(value);
  }

  public void putBoolean(String key, boolean value) {
    values.put(key, String.valueOf(value));
  }

  public PreferencesSnapshot snapshot() {
    return new PreferencesSnapshot(new HashMap<String, String>(values));
  }

  /**
   * Applies all of the transaction's puts at once.
   */
  public synchronized void run(PreferencesTransaction transaction) {
    values.putAll(transaction.puts);
  }

  /**
   * Empties the store, as a new installation has it.
   */
  public void clear() {
    values.clear();
  }

}
