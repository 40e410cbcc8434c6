package com.talnolio.jrebel.ide.common.guide.pilot;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * Whether this installation takes part in the setup guide's pilot; it does unless the setting
 * rebel.setup-guide.pilot is false.
 */
public class SetupGuidePilot {

  private SetupGuidePilot() {
  }

  public static boolean isInPilot() {
    return RebelConf.getBooleanOrDefault("rebel.setup-guide.pilot", true);
  }

}
