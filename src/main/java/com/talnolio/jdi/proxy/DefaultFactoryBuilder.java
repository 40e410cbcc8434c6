package com.talnolio.jdi.proxy;

/**
 * The builder used when the add-in configures none.
 */
public class DefaultFactoryBuilder implements FactoryBuilder {
}
