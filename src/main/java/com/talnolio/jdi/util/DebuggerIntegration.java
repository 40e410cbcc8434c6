package com.talnolio.jdi.util;

/**
 * The debugger's link to the class-reloading agent in the debuggee; the IDE hands it in when it
 * creates the {@link com.talnolio.jdi.JRVirtualMachine}.
 */
public interface DebuggerIntegration {

  ArrayIntegration getArrayIntegration();

}
