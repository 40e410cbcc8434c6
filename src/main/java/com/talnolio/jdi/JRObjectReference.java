/*
 * Presents a debuggee object to the debugger. Every JDI member is answered by the underlying
 * reference; subclasses such as JRArrayReference reroute the members they need to.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.List;
import java.util.Map;

/**
 * Pairs a JDI ObjectReference with the JRVirtualMachine it came from and answers each
 * ObjectReference member by calling the wrapped reference. Values it returns, such as field values
 * or invocation results, come back as raw JDI values and are not wrapped. equals, hashCode and
 * toString follow the wrapped reference. equals first unwraps its argument, so a wrapper compares
 * equal to its raw reference and to any other wrapper of it. Subclasses and JRWrapper reach the
 * wrapped reference through underlying().
 */
public class JRObjectReference implements ObjectReference {

  private final JRVirtualMachine jrVirtualMachine;
  private final ObjectReference underlying;

  public JRObjectReference(JRVirtualMachine jrVirtualMachine, ObjectReference underlying) {
    this.jrVirtualMachine = jrVirtualMachine;
    this.underlying = underlying;
  }

  /**
   * JRWrapper.unwrap, in the same package, reads the wrapped reference through this method.
   */
  protected ObjectReference underlying() {
    return underlying;
  }

  public JRVirtualMachine jrVirtualMachine() {
    return jrVirtualMachine;
  }

  public ReferenceType referenceType() {
    return underlying.referenceType();
  }

  public Value getValue(Field field) {
    return underlying.getValue(field);
  }

  public Map<Field, Value> getValues(List<? extends Field> fields) {
    return underlying.getValues(fields);
  }

  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    underlying.setValue(field, value);
  }

  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
          throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    return underlying.invokeMethod(thread, method, arguments, options);
  }

  public void disableCollection() {
    underlying.disableCollection();
  }

  public void enableCollection() {
    underlying.enableCollection();
  }

  public boolean isCollected() {
    return underlying.isCollected();
  }

  public long uniqueID() {
    return underlying.uniqueID();
  }

  public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
    return underlying.waitingThreads();
  }

  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    return underlying.owningThread();
  }

  public int entryCount() throws IncompatibleThreadStateException {
    return underlying.entryCount();
  }

  public List<ObjectReference> referringObjects(long maxReferrers) {
    return underlying.referringObjects(maxReferrers);
  }

  public Type type() {
    return underlying.type();
  }

  public VirtualMachine virtualMachine() {
    return underlying.virtualMachine();
  }

  /**
   * A wrapper equals its underlying reference and any wrapper of the same reference.
   */
  @Override
  public boolean equals(Object obj) {
    // For a wrapper w of reference r, w.equals(r) and w.equals(another wrapper of r) both reduce
    // to r.equals(r).
    return underlying.equals(obj instanceof Value ? JRWrapper.unwrap((Value) obj) : obj);
  }

  @Override
  public int hashCode() {
    // This matches the hash code of the raw reference, so it agrees with equals for both wrappers
    // and raw references.
    return underlying.hashCode();
  }

  @Override
  public String toString() {
    return underlying.toString();
  }

}
