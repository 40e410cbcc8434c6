/*
 * Tests SetupGuideMessenger through the state it shares with other code: the preferences, the
 * GuideModel singleton, the metrics message list and two system properties. All of these outlive a
 * single test, so reset clears them before each one. Sent messages are read only through sent(),
 * which first waits on the shared scheduler. The tests check which actions are sent, once only
 * where they should be, and which guide state each message carries when sent.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SetupGuideMessengerTest {

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
  private final GuideModel model = GuideModel.getInstance();
  private final SetupGuideMessenger messenger = new SetupGuideMessenger();

  @BeforeEach
  void reset() {
    prefs.clear();
    for (GuideModel.Step step : GuideModel.Step.values()) {
      // ACTIVATE is set too, but GuideModel answers that step from the licence check and ignores
      // what is stored.
      model.setStepState(step, GuideModel.StepState.AVAILABLE);
    }
    IdeMetricsInstance.getInstance().getMessages().clear();
    System.clearProperty("rebel.setup-guide.hide");
    System.clearProperty("rebel.setup-guide.pilot");
  }

  private List<Map<String, String>> sent() throws Exception {
    // An empty task is submitted and awaited so that sends the messenger handed to this executor
    // are in the list when it is read.
    SharedScheduler.getExecutor().submit(() -> { }).get();
    return IdeMetricsInstance.getInstance().getMessages();
  }

  private List<String> actions() throws Exception {
    List<String> actions = new ArrayList<String>();
    for (Map<String, String> message : sent()) {
      actions.add(message.get("action"));
    }
    return actions;
  }

  private Map<String, String> last() throws Exception {
    List<Map<String, String>> sent = sent();
    // This throws if no message was sent.
    return sent.get(sent.size() - 1);
  }

  @Test
  void openAndClose() throws Exception {
    messenger.guideOpenedFromMenu();
    messenger.guideClosed();
    messenger.incrementOpenCount();
    messenger.guideOpened();
    messenger.guideOpenedFromMenu();
    messenger.guideClosed();
    // Across the six calls above only one REOPENED message is expected, and the first-shown
    // preference stays unset.
    assertEquals(List.of("REOPENED"), actions());
    assertFalse(prefs.getBoolean("ide.guide.first-shown", false));

    prefs.clear();
    // With the preferences cleared, two closes are expected to add a single FIRST_CLOSED.
    messenger.guideClosed();
    messenger.guideClosed();
    assertEquals(List.of("REOPENED", "FIRST_CLOSED"), actions());
  }

  @Test
  void stepEventsCarryTheStateAtSendTime() throws Exception {
    messenger.incrementOpenCount();
    model.setStepState(GuideModel.Step.RELOAD, GuideModel.StepState.LOCKED);
    messenger.projectConfDetected();
    // A LOCKED reload step shows as LOCKED, and every other state and source is expected as
    // INCOMPLETE, activation included.
    assertEquals(Map.of("action", "PROJECT_CONF_DETECTED", "activationState", "INCOMPLETE",
            "projectConfState", "INCOMPLETE", "projectConfSource", "INCOMPLETE", "startupConfState", "INCOMPLETE",
            "startupConfSource", "INCOMPLETE", "reloadState", "LOCKED"), last());

    model.setStepState(GuideModel.Step.PROJECT_CONFIGURATION, GuideModel.StepState.DONE);
    model.setStepState(GuideModel.Step.STARTUP_CONFIGURATION, GuideModel.StepState.DONE);
    messenger.reloadDetected();
    // Project configuration keeps DETECTED from the earlier projectConfDetected, while startup
    // configuration, DONE without its own event, is reported with source RELOAD.
    assertEquals("DETECTED", last().get("projectConfSource"));
    assertEquals("RELOAD", last().get("startupConfSource"));
    messenger.startupConfMarkedComplete();
    // Marking startup configuration complete is expected to change its source to USER_MARKED.
    assertEquals("USER_MARKED", last().get("startupConfSource"));

    messenger.activationCompleted();
    // activationCompleted is expected to report LICENSE_LOST here rather than COMPLETE.
    assertEquals("LICENSE_LOST", last().get("activationState"));
  }

  @Test
  void disabling() throws Exception {
    assertFalse(messenger.isDisabledOrComplete());
    System.setProperty("rebel.setup-guide.pilot", "false");
    // Setting rebel.setup-guide.pilot to false takes the installation out of the pilot, and that
    // alone makes isDisabledOrComplete true.
    assertTrue(messenger.isDisabledOrComplete());

    messenger.guideDisabledUi();
    messenger.guideDisabledUi();
    messenger.guideDisabled();
    // Repeated UI disables are expected to send DISABLED_UI once, and guideDisabled sends no
    // DISABLED.
    assertEquals(List.of("DISABLED_UI"), actions());

    assertFalse(messenger.isDisabledFromUi());
    messenger.setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);
    // isDisabledFromUi is expected to follow the overall state, not guideDisabledUi.
    assertTrue(messenger.isDisabledFromUi());

    assertFalse(messenger.isDisabledInConfiguration());
    System.setProperty("rebel.setup-guide.hide", "true");
    // rebel.setup-guide.hide set to true is expected to count as disabled in configuration.
    assertTrue(messenger.isDisabledInConfiguration());
  }

  @Test
  void setGuideStateReplacementRules() {
    prefs.put("ide.setup-guide.state", "unknown");
    messenger.setGuideState(SetupGuideMessenger.OverallState.SHOWN);
    // An unrecognised stored value is replaced, and states are stored in lower case.
    assertEquals("shown", prefs.get("ide.setup-guide.state"));
    messenger.setGuideState(SetupGuideMessenger.OverallState.COMPLETED);
    messenger.setGuideState(SetupGuideMessenger.OverallState.CLOSED);
    // Once COMPLETED is stored, CLOSED is not expected to replace it.
    assertEquals("completed", prefs.get("ide.setup-guide.state"));

    prefs.clear();
    messenger.setGuideState(SetupGuideMessenger.OverallState.CLOSED);
    messenger.setGuideState(SetupGuideMessenger.OverallState.NOT_APPLICABLE);
    // NOT_APPLICABLE is not expected to replace a stored CLOSED.
    assertEquals("closed", prefs.get("ide.setup-guide.state"));
  }

}
