/*
 * Example: launches a small debuggee JVM through JDI and reads and writes its arrays through
 * JRArrayReference, then drives the setup guide messenger the way an IDE would. Run with the
 * argument "debuggee", it is that debuggee.
 */
package com.talnolio.example;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRArrayReference;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StandInDebuggerIntegration;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs in one of two roles, chosen by its first argument. As the debuggee it builds three arrays
 * and passes them to hold, where the other role stops it. As the debugger it first installs a
 * Configuration. It then launches the debuggee through JDI, wraps each held array, prints what it
 * reads and rewrites it, and lets the debuggee run out. Last, it drives a SetupGuideMessenger
 * through a sequence of guide events and prints the actions the metrics instance recorded.
 * launchDebuggee and finish are public so the array test can reuse them, and they must be called
 * in that order on the same VM.
 */
public class Example {

  /**
   * One of the example's own classes, so that an array of it goes through the integration.
   */
  static class Item {
    final String name;

    Item(String name) {
      this.name = name;
    }
  }

  /**
   * The debuggee stops here, holding a String[], an Item[] and an int[].
   */
  static void hold(Object[] arrays) {
  }

  public static void main(String[] args) throws Exception {
    // The arrays exist only as hold's argument, so the breakpoint on hold is where the debugger
    // finds them; returning afterwards lets the debuggee JVM end.
    if (args.length > 0 && args[0].equals("debuggee")) {
      hold(new Object[]{new String[]{"a", "b", "c"}, new Item[]{new Item("x"), new Item("y"), new Item("z")}, new int[]{1, 2, 3}});
      return;
    }
    Configuration.setInstance(new Configuration() {
      @Override
      public String ideIdentification() {
        return "Example";
      }

      @Override
      public long ideIdentificationAsCode() {
        // ConfigurationTest expects getIDEType to ignore low bits ORed onto an IDE code, so 0x2A
        // leaves the IDE type that of IDE_TEST.
        return IDE_TEST | 0x2A;
      }

      @Override
      public void doExternalLog(String text) {
        // ConfigurationTest expects setInstance to report its settings through doExternalLog, so
        // installing this configuration prints them to standard output.
        System.out.println(text);
      }
    });
    showArrays();
    showGuide();
  }

  private static void showArrays() throws Exception {
    // The debuggee is still suspended at hold when this returns, which frame(0) below needs;
    // otherwise JDI throws IncompatibleThreadStateException.
    BreakpointEvent stop = launchDebuggee();
    VirtualMachine vm = stop.virtualMachine();
    JRVirtualMachine jrVirtualMachine = new JRVirtualMachine(vm, new StandInDebuggerIntegration());
    // Frame 0 is hold itself, and its only argument is the Object[] holding the three arrays.
    ArrayReference held = (ArrayReference) stop.thread().frame(0).getArgumentValues().get(0);
    for (Value value : held.getValues()) {
      // Every element of the held array is an array, so wrap returns a JRArrayReference and the
      // cast holds.
      JRArrayReference array = (JRArrayReference) JRWrapper.wrap(jrVirtualMachine, value);
      List<Value> before = array.getValues();
      System.out.println(array.type().name() + ": length " + array.length() + ", getValue(0) " + array.getValue(0)
              + ", getValues() " + before + ", getValues(1, 2) " + array.getValues(1, 2));
      // Reversed is a copy because Collections.reverse changes the list in place, and before is
      // still needed below.
      List<Value> reversed = new ArrayList<Value>(before);
      Collections.reverse(reversed);
      array.setValues(reversed);
      // For the String[] ["a","b","c"], the reversal gives ["c","b","a"], and this step makes it
      // ["b","b","a"].
      array.setValue(0, before.get(1));
      // This copies one value, from index 2 of before, into index 1, so ["b","b","a"] becomes
      // ["b","c","a"]; the int[] ends as [2,3,1].
      array.setValues(1, before, 2, 1);
      System.out.println("  after setValues(reversed), setValue(0, [1]), setValues(1, old, 2, 1): " + array.getValues());
    }
    // Without this the debuggee would stay suspended at hold and never exit.
    finish(vm);
  }

  /**
   * Launches this class as a debuggee on the project's classes and returns its stop in hold.
   */
  public static BreakpointEvent launchDebuggee() throws Exception {
    // The default connector launches a new JVM; its "main" argument carries the class name
    // followed by program arguments, so the debuggee sees "debuggee" as args[0].
    LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
    Map<String, Connector.Argument> arguments = connector.defaultArguments();
    arguments.get("main").setValue(Example.class.getName() + " debuggee");
    // This takes the directory or jar this class was loaded from, so the debuggee runs the same
    // Example; the quotes keep a path with spaces as one option.
    String classes = new File(Example.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    arguments.get("options").setValue("-cp \"" + classes + "\"");
    // A launched VM waits at its start event, so the class-prepare request below is in place
    // before Example is loaded.
    VirtualMachine vm = connector.launch(arguments);
    ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
    prepare.addClassFilter(Example.class.getName());
    prepare.enable();
    while (true) {
      EventSet events = vm.eventQueue().remove();
      for (Event event : events) {
        if (event instanceof ClassPrepareEvent) {
          ReferenceType type = ((ClassPrepareEvent) event).referenceType();
          // A breakpoint can be set only once the class is prepared; hold has a single overload,
          // so get(0) is that method, and its location is its first executable line.
          vm.eventRequestManager().createBreakpointRequest(type.methodsByName("hold").get(0).location()).enable();
        } else if (event instanceof BreakpointEvent) {
          // The breakpoint's event set is not resumed, so the debuggee stays suspended at hold for
          // the caller.
          return (BreakpointEvent) event;
        }
      }
      // This resumes every other set, including the start and class-prepare events, which would
      // otherwise keep the debuggee waiting.
      events.resume();
    }
  }

  /**
   * Lets the debuggee run to its end and waits until it has disconnected.
   */
  public static void finish(VirtualMachine vm) throws InterruptedException {
    // This releases the suspension left by the breakpoint in launchDebuggee.
    vm.resume();
    while (true) {
      EventSet events = vm.eventQueue().remove();
      for (Event event : events) {
        // Other events, such as the VM's death, are resumed and skipped until the disconnect
        // arrives.
        if (event instanceof VMDisconnectEvent) {
          return;
        }
      }
      events.resume();
    }
  }

  private static void showGuide() throws Exception {
    SetupGuideMessenger messenger = new SetupGuideMessenger();
    GuideModel model = GuideModel.getInstance();
    messenger.incrementOpenCount();
    messenger.guideOpened();
    messenger.guideOpenedFromMenu();
    messenger.setGuideState(SetupGuideMessenger.OverallState.SHOWN);
    model.setStepState(GuideModel.Step.PROJECT_CONFIGURATION, GuideModel.StepState.DONE);
    messenger.projectConfDetected();
    model.setStepState(GuideModel.Step.STARTUP_CONFIGURATION, GuideModel.StepState.DONE);
    messenger.startupConfMarkedComplete();
    model.setStepState(GuideModel.Step.RELOAD, GuideModel.StepState.DONE);
    messenger.reloadDetected();
    messenger.activationCompleted();
    messenger.activationLost();
    messenger.setGuideState(SetupGuideMessenger.OverallState.NOT_APPLICABLE);
    messenger.setGuideState(SetupGuideMessenger.OverallState.CLOSED);
    messenger.guideClosed();
    messenger.decrementOpenCount();
    messenger.setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);
    messenger.guideDisabledUi();
    messenger.guideDisabled();
    // An empty task is submitted and awaited on the shared executor before the messages are read,
    // as SetupGuideMessengerTest also does before each read.
    SharedScheduler.getExecutor().submit(() -> { }).get();

    List<String> actions = new ArrayList<String>();
    for (Map<String, String> message : IdeMetricsInstance.getInstance().getMessages()) {
      // Each recorded message is a map whose "action" entry holds the enum name that
      // SetupGuideMessageBuilder put there.
      actions.add(message.get("action"));
    }
    System.out.println("Actions sent: " + actions);
    System.out.println("FIRST_SHOWN sent: " + actions.contains("FIRST_SHOWN") + ", DISABLED sent: " + actions.contains("DISABLED")
            + " (the licence stand-in refuses)");
    System.out.println("isDisabledFromUi: " + messenger.isDisabledFromUi() + ", isDisabledInConfiguration: "
            + messenger.isDisabledInConfiguration() + ", isDisabledOrComplete: " + messenger.isDisabledOrComplete());
  }

}
