/*
 * The steps of the setup guide and the state of each. The IDE sets the configuration and reload
 * steps as it detects them; the activation step follows the licence check.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import org.zeroturnaround.jrebel.client.licensing.Watcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GuideModel {

  private static final GuideModel instance = new GuideModel();

  private final Map<Step, StepState> stepStates = new ConcurrentHashMap<Step, StepState>();

  private GuideModel() {
  }

  public static GuideModel getInstance() {
    return instance;
  }

  /**
   * ACTIVATE is DONE exactly when the licence is valid; the other steps start AVAILABLE.
   */
  public StepState getStepState(Step step) {
    if (step == Step.ACTIVATE) {
      return Watcher.hasValidLicense() ? StepState.DONE : StepState.AVAILABLE;
    }
    return stepStates.getOrDefault(step, StepState.AVAILABLE);
  }

  public void setStepState(Step step, StepState state) {
    stepStates.put(step, state);
  }

  public boolean isGuideCompleted() {
    for (Step step : Step.values()) {
      if (getStepState(step) != StepState.DONE) {
        return false;
      }
    }
    return true;
  }

  public enum Step {
    STARTUP_CONFIGURATION,
    PROJECT_CONFIGURATION,
    RELOAD,
    ACTIVATE
  }

  public enum StepState {
    DONE,
    AVAILABLE,
    LOCKED
  }

}
