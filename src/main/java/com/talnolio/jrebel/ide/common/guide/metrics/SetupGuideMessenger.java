/*
 * Tracks how many setup guide views are open and whether one is pending, and forwards guide events
 * to the metrics server. Milestone flags and per-step configuration sources are kept in
 * preferences. Each event runs on the shared scheduler and carries a state snapshot built from
 * GuideModel step states and those preferences at the moment the task runs. Most events are
 * dropped while no guide is open. DISABLED and DISABLED_UI are sent regardless, and the first-time
 * events are guarded by boolean preferences so each is sent at most once per preference store. The
 * overall guide state lives under one preference key, with rules about which stored states may be
 * replaced.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.pilot.SetupGuidePilot;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * A per-IDE component to forward events to the metrics server.
 */
public class SetupGuideMessenger {
  private static final Log log = Log.getInstance(SetupGuideMessenger.class);

  /**
   * The two SOURCE keys store Source enum names, which are read back with valueOf.
   */
  private static final String STEP_PROJECT_CONF_SOURCE_PREF = "ide.guide.step-project-conf-source";
  private static final String STEP_STARTUP_CONF_SOURCE_PREF = "ide.guide.step-startup-conf-source";
  private static final String STEP_ACTIVATION_DETECTED_PREF = "ide.guide.step-activation-detected";
  private static final String GUIDE_FIRST_SHOWN_PREF = "ide.guide.first-shown";
  private static final String GUIDE_FIRST_CLOSED_PREF = "ide.guide.first-closed";
  private static final String GUIDE_DISABLED_PREF = "ide.guide.disabled";
  private static final String GUIDE_DISABLED_UI_PREF = "ide.guide.disabled-ui";

  /**
   * Callers must pair incrementOpenCount with decrementOpenCount; nothing here stops the count
   * from going negative.
   */
  private final AtomicInteger openCount = new AtomicInteger(0);
  /**
   * Volatile so a flag set on one thread is seen on others; guideOpened clears it.
   */
  private volatile boolean scheduledToOpen = false;

  /**
   * Writes only when nothing readable is stored, or when the stored state is replaceable and the
   * new one is not a "requires null" state. For example, stored SHOWN with new COMPLETED is
   * written. Stored COMPLETED with any new state is kept. Stored CLOSED with new NOT_APPLICABLE is
   * kept. The read and the put are not atomic.
   */
  public void setGuideState(OverallState state) {
    Preferences prefs = getPrefs();
    OverallState currentState = OverallState.from(prefs.get("ide.setup-guide.state"));
    if (currentState == null || (currentState.isOverrideable() && !state.requiresNull())) {
      prefs.put("ide.setup-guide.state", state.metricsName);
      log.debug("Set the overall state to {}", state);
    }
  }

  public void incrementOpenCount() {
    openCount.incrementAndGet();
  }

  public void guideScheduledToOpen() {
    this.scheduledToOpen = true;
  }

  public boolean isGuideOpenedOrScheduled() {
    return openCount.get() > 0 || scheduledToOpen;
  }

  public boolean isDisabledInConfiguration() {
    return RebelConf.getBooleanOrDefault("rebel.setup-guide.hide", false);
  }

  public boolean isDisabledFromUi() {
    return OverallState.from(getPrefs().get("ide.setup-guide.state")) == OverallState.DISABLED_FROM_UI;
  }

  public boolean isDisabledOrComplete() {
    // Short-circuits left to right, so the pilot check is made first and the GuideModel lookup
    // last.
    return !SetupGuidePilot.isInPilot() || isDisabledFromUi() || isDisabledInConfiguration() || GuideModel.getInstance().isGuideCompleted();
  }

  /**
   * The pending flag is cleared even when no event goes out. FIRST_SHOWN is marked sent only when
   * a guide is open, it was never sent, and the license is valid, so a failed attempt leaves it
   * for a later call.
   */
  public void guideOpened() {
    scheduledToOpen = false;
    Preferences prefs = getPrefs();
    boolean hasNotSent = !prefs.getBoolean(GUIDE_FIRST_SHOWN_PREF, false);
    boolean hasValidLicense = Watcher.hasValidLicense();
    // We only send this event if we were able to really show the guide
    if (openCount.get() > 0 && hasNotSent && hasValidLicense) {
      prefs.putBoolean(GUIDE_FIRST_SHOWN_PREF, true);
      sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_SHOWN);
    } else {
      log.debug("Not sending first shown (open:{}, hasNotSent:{}, hasValidLicense:{})",
              openCount.get(), hasNotSent, hasValidLicense);
    }
  }

  /**
   * Central gate for most events: with openCount at zero or below, the event is only logged.
   */
  private void sendEventIfOpened(SetupGuideMessageBuilder.Action action) {
    if (openCount.get() > 0) {
      sendEventUnconditionally(action);
    } else {
      log.debug("Not sending event for action {} as no guides are open", action);
    }
  }

  /**
   * The guide state is computed on the executor thread when the task runs, not at call time.
   * Preference writes made just before this call, as in activationCompleted, are therefore
   * included.
   */
  private void sendEventUnconditionally(SetupGuideMessageBuilder.Action action) {
    SharedScheduler.getExecutor().execute(() -> {
      SetupGuideMessageBuilder.GuideState guideState = getGuideState();
      log.debug("Will try to send event for action {} with state {}", action, guideState);
      IdeMetricsInstance.getInstance().sendMessage(new SetupGuideMessageBuilder(action, guideState));
    });
  }

  public void guideClosed() {
    Preferences prefs = getPrefs();
    // The flag is set even when no guide is open and the event is dropped, so FIRST_CLOSED can
    // then never be sent later.
    if (!prefs.getBoolean(GUIDE_FIRST_CLOSED_PREF, false)) {
      prefs.putBoolean(GUIDE_FIRST_CLOSED_PREF, true);
      sendEventIfOpened(SetupGuideMessageBuilder.Action.FIRST_CLOSED);
    }
  }

  public void guideDisabled() {
    Preferences prefs = getPrefs();
    // Without a valid license the flag stays false, so a later call can still send DISABLED.
    if (!prefs.getBoolean(GUIDE_DISABLED_PREF, false) &&
            // Only when we are activated
            Watcher.hasValidLicense()) {
      prefs.putBoolean(GUIDE_DISABLED_PREF, true);
      sendEventUnconditionally(SetupGuideMessageBuilder.Action.DISABLED);
    }
  }

  public void guideDisabledUi() {
    Preferences prefs = getPrefs();
    // Unlike guideDisabled, this needs no valid license.
    if (!prefs.getBoolean(GUIDE_DISABLED_UI_PREF, false)) {
      prefs.putBoolean(GUIDE_DISABLED_UI_PREF, true);
      sendEventUnconditionally(SetupGuideMessageBuilder.Action.DISABLED_UI);
    }
  }

  public void decrementOpenCount() {
    openCount.decrementAndGet();
  }

  public void activationCompleted() {
    // guideOpened runs first and may send FIRST_SHOWN. The detection flag is then set, which lets
    // getActivationState report LICENSE_LOST once the ACTIVATE step is no longer DONE.
    guideOpened();
    getPrefs().putBoolean(STEP_ACTIVATION_DETECTED_PREF, true);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_COMPLETED);
  }

  public void guideOpenedFromMenu() {
    guideOpened();
    sendEventIfOpened(SetupGuideMessageBuilder.Action.REOPENED);
  }

  public void activationLost() {
    sendEventIfOpened(SetupGuideMessageBuilder.Action.ACTIVATION_LOST);
  }

  public void projectConfMarkedComplete() {
    setProjectConfSource(SetupGuideMessageBuilder.Source.USER_MARKED);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.PROJECT_CONF_MARKED_COMPLETE);
  }

  public void startupConfMarkedComplete() {
    setStartupConfSource(SetupGuideMessageBuilder.Source.USER_MARKED);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.STARTUP_CONF_MARKED_COMPLETE);
  }

  /**
   * Fills in RELOAD only for sources not yet recorded, keeping earlier DETECTED or USER_MARKED
   * values. Both checks use one snapshot, and both writes are applied in a single transaction.
   */
  public void reloadDetected() {
    Preferences prefs = getPrefs();
    PreferencesTransaction transaction = new PreferencesTransaction();
    PreferencesSnapshot snapshot = prefs.snapshot();
    if (!snapshot.containsKey(STEP_PROJECT_CONF_SOURCE_PREF)) {
      transaction.put(STEP_PROJECT_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.RELOAD.name());
    }
    if (!snapshot.containsKey(STEP_STARTUP_CONF_SOURCE_PREF)) {
      transaction.put(STEP_STARTUP_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.RELOAD.name());
    }
    prefs.run(transaction);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.RELOAD_DETECTED);
  }

  public void projectConfDetected() {
    // Unlike reloadDetected, this overwrites any source recorded earlier.
    setProjectConfSource(SetupGuideMessageBuilder.Source.DETECTED);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.PROJECT_CONF_DETECTED);
  }

  public void startupConfDetected() {
    setStartupConfSource(SetupGuideMessageBuilder.Source.DETECTED);
    sendEventIfOpened(SetupGuideMessageBuilder.Action.STARTUP_CONF_DETECTED);
  }

  private SetupGuideMessageBuilder.GuideState getGuideState() {
    return new SetupGuideMessageBuilder.GuideState.Builder()
            .activationState(getActivationState())
            .projectConfState(getProjectConfState())
            .projectConfSource(getProjectConfSource())
            .startupConfState(getStartupConfState())
            .startupConfSource(getStartupConfSource())
            .reloadState(getReloadState())
            .build();
  }

  private SetupGuideMessageBuilder.Source getStartupConfSource() {
    // A stored source is reported only while the step is DONE; otherwise INCOMPLETE is returned
    // whatever is stored. A missing preference falls back to INCOMPLETE, and an unknown stored
    // name makes valueOf throw IllegalArgumentException.
    if (GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION) == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.Source.valueOf(getPrefs().get(STEP_STARTUP_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.INCOMPLETE.name()));
    } else {
      return SetupGuideMessageBuilder.Source.INCOMPLETE;
    }
  }

  private SetupGuideMessageBuilder.Source getProjectConfSource() {
    if (GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION) == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.Source.valueOf(getPrefs().get(STEP_PROJECT_CONF_SOURCE_PREF, SetupGuideMessageBuilder.Source.INCOMPLETE.name()));
    } else {
      return SetupGuideMessageBuilder.Source.INCOMPLETE;
    }
  }

  private SetupGuideMessageBuilder.State.Reload getReloadState() {
    // DONE maps to COMPLETE and AVAILABLE to INCOMPLETE; any other step state maps to LOCKED. The
    // two methods below use the same mapping.
    GuideModel.StepState stepState = GuideModel.getInstance().getStepState(GuideModel.Step.RELOAD);
    if (stepState == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.Reload.COMPLETE;
    } else if (stepState == GuideModel.StepState.AVAILABLE) {
      return SetupGuideMessageBuilder.State.Reload.INCOMPLETE;
    } else {
      return SetupGuideMessageBuilder.State.Reload.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.StartupConf getStartupConfState() {
    GuideModel.StepState stepState = GuideModel.getInstance().getStepState(GuideModel.Step.STARTUP_CONFIGURATION);
    if (stepState == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.StartupConf.COMPLETE;
    } else if (stepState == GuideModel.StepState.AVAILABLE) {
      return SetupGuideMessageBuilder.State.StartupConf.INCOMPLETE;
    } else {
      return SetupGuideMessageBuilder.State.StartupConf.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.ProjectConf getProjectConfState() {
    GuideModel.StepState stepState = GuideModel.getInstance().getStepState(GuideModel.Step.PROJECT_CONFIGURATION);
    if (stepState == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.ProjectConf.COMPLETE;
    } else if (stepState == GuideModel.StepState.AVAILABLE) {
      return SetupGuideMessageBuilder.State.ProjectConf.INCOMPLETE;
    } else {
      return SetupGuideMessageBuilder.State.ProjectConf.LOCKED;
    }
  }

  private SetupGuideMessageBuilder.State.Activation getActivationState() {
    // A step that is not DONE, after activation was once detected, is reported as LICENSE_LOST
    // rather than INCOMPLETE.
    if (GuideModel.getInstance().getStepState(GuideModel.Step.ACTIVATE) == GuideModel.StepState.DONE) {
      return SetupGuideMessageBuilder.State.Activation.COMPLETE;
    }
    if (getPrefs().getBoolean(STEP_ACTIVATION_DETECTED_PREF, false)) {
      return SetupGuideMessageBuilder.State.Activation.LICENSE_LOST;
    } else {
      return SetupGuideMessageBuilder.State.Activation.INCOMPLETE;
    }
  }

  private void setProjectConfSource(SetupGuideMessageBuilder.Source source) {
    getPrefs().put(STEP_PROJECT_CONF_SOURCE_PREF, source.name());
  }

  private void setStartupConfSource(SetupGuideMessageBuilder.Source source) {
    getPrefs().put(STEP_STARTUP_CONF_SOURCE_PREF, source.name());
  }

  private Preferences getPrefs() {
    // Fetched from the shared wrapper on each call, never held in a field.
    return PreferencesWrapper.getInstance().getPrefs();
  }

  public enum OverallState {
    NOT_APPLICABLE("not-applicable"),
    SHOWN("shown"),
    COMPLETED("completed"),
    CLOSED("closed"),
    DISABLED_BY_FLAG("disabled-by-flag"),
    DISABLED_FROM_UI("disabled-from-ui"),
    NO_JAVA_PROJECTS("no-java-projects");

    /**
     * The string that is both persisted in preferences and reported as the state's metrics name.
     */
    final String metricsName;

    OverallState(String metricsName) {
      this.metricsName = metricsName;
    }

    @Nullable
    private static OverallState from(@Nullable String s) {
      // A null or unknown string matches no constant and yields null, which setGuideState treats
      // as no stored state.
      for (OverallState state : values()) {
        if (state.metricsName.equals(s)) {
          return state;
        }
      }
      return null;
    }

    private boolean isOverrideable() {
      // Only these stored states may be replaced by a later setGuideState.
      return this == SHOWN || this == CLOSED || this == NO_JAVA_PROJECTS;
    }

    private boolean requiresNull() {
      // These states are written only when no state is stored yet.
      return this == NOT_APPLICABLE || this == NO_JAVA_PROJECTS;
    }
  }

}
