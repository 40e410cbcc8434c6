/*
 * Wraps JDI values handed to the debugger in JR* wrappers, and unwraps them again before they go
 * back to JDI.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.List;

public class JRWrapper {

  private JRWrapper() {
  }

  /**
   * Primitives and null are returned as they are.
   */
  public static Value wrap(JRVirtualMachine jrVirtualMachine, Value value) {
    if (value instanceof ArrayReference) {
      return new JRArrayReference(jrVirtualMachine, (ArrayReference) value);
    } else if (value instanceof ObjectReference) {
      return new JRObjectReference(jrVirtualMachine, (ObjectReference) value);
    }
    return value;
  }

  public static List<Value> wrapValues(JRVirtualMachine jrVirtualMachine, List<Value> values) {
    List<Value> wrapped = new ArrayList<Value>(values.size());
    for (Value value : values) {
      wrapped.add(wrap(jrVirtualMachine, value));
    }
    return wrapped;
  }

  /**
   * A wrapper gives back its underlying reference; anything else is returned as it is.
   */
  public static Value unwrap(Value value) {
    if (value instanceof JRObjectReference) {
      return ((JRObjectReference) value).underlying();
    }
    return value;
  }

  public static List<Value> unwrapValues(List<? extends Value> values) {
    List<Value> unwrapped = new ArrayList<Value>(values.size());
    for (Value value : values) {
      unwrapped.add(unwrap(value));
    }
    return unwrapped;
  }

}
