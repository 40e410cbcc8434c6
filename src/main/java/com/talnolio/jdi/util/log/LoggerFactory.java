package com.talnolio.jdi.util.log;

/**
 * Creates the loggers of the debugger layer; an add-in hands its own in through
 * {@link com.talnolio.jdi.util.Configuration#getLoggerFactory()}.
 */
public interface LoggerFactory {
}
