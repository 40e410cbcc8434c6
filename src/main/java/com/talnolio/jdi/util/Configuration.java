/*
 * Holds process-wide feature switches for the debugger layer as overridable methods with fixed
 * defaults. One shared instance is kept: getInstance lazily creates the default, and setInstance
 * replaces it and reports every setting through the new instance's doExternalLog, which does
 * nothing in this class. The IDE identity is packed into the upper 8 bits of a long code, and
 * getIDEType recovers it.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

/**
 * <p/>
 * Configuration for debug integration via JDI.
 * <p/>
 * This class should be overriden by debugger Addins.
 */
public class Configuration {

  /**
   * Read and written only inside the two synchronized static methods, so the class lock guards it.
   */
  private static Configuration instance;

  /**
   * IDE types fit in one byte so they can occupy the top byte of the identification code.
   */
  public static final int IDETYPE_UNKNOWN = 0X00;
  public static final int IDETYPE_NETBEANS = 0X01;
  public static final int IDETYPE_ECLIPSE = 0X02;
  public static final int IDETYPE_JDEVELOPER = 0X03;
  public static final int IDETYPE_IDEA = 0X04;
  public static final int IDETYPE_TEST = 0XFF;

  /**
   * Each type is shifted into the top byte; for example, 0x02 << 56 gives 0x0200000000000000.
   */
  public static final long IDE_UNKNOWN = ((long) IDETYPE_UNKNOWN) << 56;
  public static final long IDE_NETBEANS = ((long) IDETYPE_NETBEANS) << 56;
  public static final long IDE_ECLIPSE = ((long) IDETYPE_ECLIPSE) << 56;
  public static final long IDE_JDEVELOPER = ((long) IDETYPE_JDEVELOPER) << 56;
  public static final long IDE_IDEA = ((long) IDETYPE_IDEA) << 56;
  /**
   * IDETYPE_TEST in the top byte gives 0xFF00000000000000. getIDEType maps it back to 255 because
   * it uses the unsigned >>> shift, even though the long is negative.
   */
  public static final long IDE_TEST = ((long) IDETYPE_TEST) << 56;

  private final boolean stepIntoJRebelCode = false;

  /**
   * Lazily creates the default the first time it is needed, unless setInstance ran first.
   */
  public static synchronized Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration();
    }
    return instance;
  }

  /**
   * c must be non-null, or the first log call throws NullPointerException after the field is
   * already replaced. The settings are logged through the new instance, so a subclass's own logger
   * records its own values. The whole report runs under the class lock, so a concurrent
   * getInstance waits for it.
   */
  public static synchronized void setInstance(Configuration c) {
    instance = c;
    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Fix That : " + instance.fixThat());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog("Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
    instance.doExternalLog("IDE identificator as code: 0x" + Long.toHexString(instance.ideIdentificationAsCode()));
    instance.doExternalLog("IDE type as code: 0x" + Integer.toHexString(instance.getIDEType()));
    instance.doExternalLog("Wrapper proxy builder: " + instance.getWrapperProxyBuilder());
    instance.doExternalLog("Logger factory : " + instance.getLoggerFactory());
    instance.doExternalLog("Handle fields : " + instance.handleFields());
    instance.doExternalLog("Handle methods : " + instance.handleMethods());
    instance.doExternalLog("Handle stepping : " + instance.handleStepping());
    instance.doExternalLog("Handle breakpoints : " + instance.handleBreakpoints());
    instance.doExternalLog("Handle reloading: " + instance.handleReloading());
    instance.doExternalLog("Handle proxy arrays: " + instance.handleProxyArrays());
    instance.doExternalLog("------------------------");
  }

  public File getFileToLogJDIExceptions() {
    // Null means no file is configured.
    return null;
  }

  public boolean hideRebelStackFrames() {
    return true;
  }

  public boolean hideRebelThreads() {
    return true;
  }

  public boolean hideRebelClasses() {
    return true;
  }

  public boolean dontExposeVersionedTypes() {
    return true;
  }

  public boolean fixThat() {
    return true;
  }

  public boolean handleFields() {
    // These three derive from canCallRebelRuntime, so a subclass that overrides only that method
    // switches them all off together.
    return canCallRebelRuntime();
  }

  public boolean handleMethods() {
    return canCallRebelRuntime();
  }

  public boolean handleProxyArrays() {
    return false;
  }

  public boolean canCallRebelRuntime() {
    return true;
  }

  public boolean handleStepping() {
    return true;
  }

  public boolean handleBreakpoints() {
    return true;
  }

  public boolean fakeMethodEntryEvents() {

    return false;
  }

  public boolean preventSteppingToRebelCode() {
    return true;
  }

  public File getUserHomeDir() {
    // Built from the user.home system property on each call; new File throws NullPointerException
    // if the property is absent.
    return new File(System.getProperty("user.home"));
  }

  @Deprecated
  public boolean printIncomingEventsToConsole() {
    return false;
  }

  public boolean handleReloading() {
    return canCallRebelRuntime();
  }

  /**
   * Whether VM should pump the events.
   */
  public final boolean pumpEvents() {
    // Declared final, so subclasses cannot turn event pumping off.
    return true;
  }

  public void removeCacedData() {
  }

  public String ideIdentification() {
    return "Unknown";
  }

  /**
   * The upper 8 bits hold the IDE type, see {@link #getIDEType()}.
   */
  public long ideIdentificationAsCode() {
    // Zero here makes getIDEType return IDETYPE_UNKNOWN.
    return 0L;
  }

  public FactoryBuilder getWrapperProxyBuilder() {
    // A new builder is created on every call rather than shared.
    return new DefaultFactoryBuilder();
  }

  public LoggerFactory getLoggerFactory() {
    return new NopLoggerFactory();
  }

  /**
   * This method must be used by IDE -> if IDE wants to log something it should use this method
   *
   * @param text The message to log
   */
  public void doExternalLog(String text) {
  }

  public VMConnectionController getVMConnectionController() {
    return null;
  }

  public int getIDEType() {
    // Keeps only the top byte; for example, 0x0400000000000123 >>> 56 gives 0x04, which is
    // IDETYPE_IDEA.
    return (int) (ideIdentificationAsCode() >>> 56);
  }

  /**
   * @return True if logger is always to be turned off after server is resumed.
   */
  public boolean disableLogAfterResume() {
    return false;
  }

}
