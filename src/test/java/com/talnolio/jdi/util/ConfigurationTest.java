/*
 * Tests how Configuration.setInstance installs and reports a configuration, and how getIDEType is
 * taken from the IDE code. Each test may replace the global instance. The field keeps the instance
 * present when the test object is built, and restoreInstance puts it back so later tests see the
 * earlier configuration.
 */
package com.talnolio.jdi.util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationTest {

  private final Configuration before = Configuration.getInstance();

  @AfterEach
  void restoreInstance() {
    Configuration.setInstance(before);
  }

  /**
   * AddIn collects each doExternalLog line instead of printing it, so the report of settings can
   * be checked.
   */
  static class AddIn extends Configuration {
    final List<String> lines = new ArrayList<String>();

    @Override
    public void doExternalLog(String text) {
      lines.add(text);
    }
  }

  @Test
  void addInIsInstalledAndReportsItsOwnSettings() {
    AddIn defaults = new AddIn();
    Configuration.setInstance(defaults);
    assertSame(defaults, Configuration.getInstance());
    // The report is expected to open with a header line and close with a line of dashes.
    assertEquals("---Changed configuration", defaults.lines.get(0));
    assertEquals("------------------------", defaults.lines.get(defaults.lines.size() - 1));
    assertTrue(defaults.lines.containsAll(List.of("Hide Rebel Threads : true", "Handle fields : true",
            "Handle methods : true", "Handle reloading: true", "Handle proxy arrays: false", "IDE type as code: 0x0")));

    // Turning off the runtime-call setting is expected to turn off handling of fields, methods and
    // reloading as well, while stepping stays on.
    AddIn noRuntime = new AddIn() {
      @Override
      public boolean canCallRebelRuntime() {
        return false;
      }

      @Override
      public boolean hideRebelThreads() {
        return false;
      }
    };
    Configuration.setInstance(noRuntime);
    assertSame(noRuntime, Configuration.getInstance());
    assertTrue(noRuntime.lines.containsAll(List.of("Hide Rebel Threads : false", "Can call Rebel runtime : false",
            "Handle fields : false", "Handle methods : false", "Handle reloading: false", "Handle stepping : true")));
  }

  @Test
  void ideTypeIsTheTopByteOfTheCode() {
    assertEquals(Configuration.IDETYPE_IDEA, new Configuration() {
      @Override
      public long ideIdentificationAsCode() {
        // IDE_IDEA with 0x123 ORed on still gives IDETYPE_IDEA, so the low bits do not affect the
        // type.
        return IDE_IDEA | 0x123;
      }
    }.getIDEType());
    // IDE_TEST alone gives 0xFF.
    assertEquals(0xFF, new Configuration() {
      @Override
      public long ideIdentificationAsCode() {
        return IDE_TEST;
      }
    }.getIDEType());
  }

}
