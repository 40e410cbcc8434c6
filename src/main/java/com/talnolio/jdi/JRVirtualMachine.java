/*
 * The debugger layer's view of one debuggee VM: the JDI VirtualMachine together with the debugger
 * integration that the IDE hands in. Without an integration, arrays pass straight through.
 */
package com.talnolio.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.util.DebuggerIntegration;

public class JRVirtualMachine {

  private final VirtualMachine virtualMachine;
  private final DebuggerIntegration debuggerIntegration;

  /**
   * @param debuggerIntegration null when the debuggee has no integration
   */
  public JRVirtualMachine(VirtualMachine virtualMachine, DebuggerIntegration debuggerIntegration) {
    this.virtualMachine = virtualMachine;
    this.debuggerIntegration = debuggerIntegration;
  }

  public DebuggerIntegration getDebuggerIntegration() {
    return debuggerIntegration;
  }

  /**
   * Types from the bootstrap loader, the JDK's own classes, are never reloaded; others may be.
   */
  public boolean isReloadableType(ReferenceType type) {
    return type.classLoader() != null;
  }

}
