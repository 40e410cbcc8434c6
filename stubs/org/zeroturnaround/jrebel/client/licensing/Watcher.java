/*
 * Stand-in for the client core's licence check against the licence server, which can't be had
 * here: it always refuses.
 */
package org.zeroturnaround.jrebel.client.licensing;

public class Watcher {

  private Watcher() {
  }

  public static boolean hasValidLicense() {
    return false;
  }

}
