/*
 * Stand-in for the client core's access to its preferences: holds the one store.
 */
package org.zeroturnaround.jrebel.client.preferences;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class PreferencesWrapper {

  private static final PreferencesWrapper instance = new PreferencesWrapper();

  private final Preferences prefs = new Preferences();

  public static PreferencesWrapper getInstance() {
    return instance;
  }

  public Preferences getPrefs() {
    return prefs;
  }

}
