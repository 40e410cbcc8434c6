package com.talnolio.jdi.util.log;

/**
 * The default factory, which logs nothing.
 */
public class NopLoggerFactory implements LoggerFactory {
}
