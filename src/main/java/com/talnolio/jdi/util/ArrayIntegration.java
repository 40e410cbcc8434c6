package com.talnolio.jdi.util;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ObjectReference;

import java.util.List;

/**
 * Resolves the original version of an array whose component type may be reloaded, and converts
 * values so that such an array accepts them.
 */
public interface ArrayIntegration {

  ArrayReference getOriginal(ArrayReference array);

  ObjectReference convertToArrayCompatible(ArrayReference array, ObjectReference value);

  List<ObjectReference> convertToArrayCompatible(ArrayReference array, List<ObjectReference> values);

}
