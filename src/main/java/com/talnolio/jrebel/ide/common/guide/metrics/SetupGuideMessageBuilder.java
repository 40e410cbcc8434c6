/*
 * One setup guide event for the metrics server: the action that happened and the guide's state
 * when the event was sent. The message holds the action and each part of the state under plain
 * field names.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import org.zeroturnaround.jrebel.client.metrics.MetricsMessageBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a metrics message as an ordered string map. The action's enum name goes under "action",
 * followed by the fields of a GuideState. A GuideState is made through its Builder, whose setters
 * store each enum constant's name under a fixed field name. build copies the collected map, so
 * further builder calls do not change a state already built. LinkedHashMap keeps the action first
 * and the state fields in the order the builder first set them.
 */
public class SetupGuideMessageBuilder implements MetricsMessageBuilder {

  private final Action action;
  private final GuideState guideState;

  public SetupGuideMessageBuilder(Action action, GuideState guideState) {
    this.action = action;
    this.guideState = guideState;
  }

  public Map<String, String> buildMessage() {
    Map<String, String> message = new LinkedHashMap<String, String>();
    message.put("action", action.name());
    // No builder field is named "action", so putAll here cannot overwrite the action entry.
    message.putAll(guideState.fields());
    return message;
  }

  public enum Action {
    FIRST_SHOWN,
    FIRST_CLOSED,
    REOPENED,
    DISABLED,
    DISABLED_UI,
    ACTIVATION_COMPLETED,
    ACTIVATION_LOST,
    PROJECT_CONF_DETECTED,
    PROJECT_CONF_MARKED_COMPLETE,
    STARTUP_CONF_DETECTED,
    STARTUP_CONF_MARKED_COMPLETE,
    RELOAD_DETECTED
  }

  /**
   * How a configuration step was completed, or INCOMPLETE.
   */
  public enum Source {
    USER_MARKED,
    DETECTED,
    RELOAD,
    INCOMPLETE
  }

  public static class State {

    public enum Reload {COMPLETE, INCOMPLETE, LOCKED}

    public enum StartupConf {COMPLETE, INCOMPLETE, LOCKED}

    public enum ProjectConf {COMPLETE, INCOMPLETE, LOCKED}

    public enum Activation {COMPLETE, INCOMPLETE, LICENSE_LOST}
  }

  public static class GuideState {

    private final Map<String, String> fields;

    /**
     * Only Builder creates instances, and it always passes its own fresh copy of the map.
     */
    private GuideState(Map<String, String> fields) {
      this.fields = fields;
    }

    Map<String, String> fields() {
      return fields;
    }

    @Override
    public String toString() {
      // With one field set this prints, for example, "GuideState{activationState=COMPLETE}".
      return "GuideState" + fields;
    }

    public static class Builder {

      private final Map<String, String> fields = new LinkedHashMap<String, String>();

      public Builder activationState(State.Activation state) {
        return put("activationState", state);
      }

      public Builder projectConfState(State.ProjectConf state) {
        return put("projectConfState", state);
      }

      public Builder projectConfSource(Source source) {
        return put("projectConfSource", source);
      }

      public Builder startupConfState(State.StartupConf state) {
        return put("startupConfState", state);
      }

      public Builder startupConfSource(Source source) {
        return put("startupConfSource", source);
      }

      public Builder reloadState(State.Reload state) {
        return put("reloadState", state);
      }

      private Builder put(String field, Enum<?> value) {
        // A null value throws NullPointerException here; setting a field twice keeps the later
        // name, in the field's first position.
        fields.put(field, value.name());
        return this;
      }

      public GuideState build() {
        // The copy keeps each built GuideState fixed while the builder goes on being used.
        return new GuideState(new LinkedHashMap<String, String>(fields));
      }
    }
  }

}
