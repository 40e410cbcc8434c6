package com.talnolio.jdi.util;

/**
 * Controls the connection to the debuggee VM; an add-in hands its own in through
 * {@link Configuration#getVMConnectionController()}, which has none by default.
 */
public interface VMConnectionController {
}
