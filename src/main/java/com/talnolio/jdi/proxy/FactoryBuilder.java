package com.talnolio.jdi.proxy;

/**
 * Builds the factories of wrapper proxies; an add-in hands its own in through
 * {@link com.talnolio.jdi.util.Configuration#getWrapperProxyBuilder()}.
 */
public interface FactoryBuilder {
}
