/*
 * Stand-in for the class-reloading agent's debugger integration, which runs in the debuggee and
 * can't be had here: every array is its own original, and values need no conversion.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ObjectReference;

import java.util.List;

public class StandInDebuggerIntegration implements DebuggerIntegration, ArrayIntegration {

  public ArrayIntegration getArrayIntegration() {
    return this;
  }

  public ArrayReference getOriginal(ArrayReference array) {
    return array;
  }

  public ObjectReference convertToArrayCompatible(ArrayReference array, ObjectReference value) {
    return value;
  }

  public List<ObjectReference> convertToArrayCompatible(ArrayReference array, List<ObjectReference> values) {
    return values;
  }

}
