/*
 * Presents a debuggee array to the debugger, routing every read and write to an "original" array
 * when the component type may be reloadable. The original is resolved once per underlying
 * reference through the debugger integration's array integration and then cached. Values read out
 * are wrapped with JRWrapper for this virtual machine. Values written in are first unwrapped, then
 * converted by the array integration so the original array accepts them. Arrays of primitives, or
 * arrays whose component type is not reloadable, pass straight through to the underlying
 * reference.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class JRArrayReference extends JRObjectReference implements ArrayReference {

  public static Logger log = Logger.getLogger("array");

  /**
   * Keys are held weakly, so an entry can go once its underlying reference is no longer strongly
   * reachable. The map is synchronized for concurrent get and put, but a lookup followed by a put
   * is not atomic, so two callers may both resolve the same array and the later put wins.
   */
  private final Map<ArrayReference, ArrayReference> originalArrayCache = Collections.synchronizedMap(new WeakHashMap<ArrayReference, ArrayReference>());

  public JRArrayReference(JRVirtualMachine jrVirtualMachine, ArrayReference underlying) {
    super(jrVirtualMachine, underlying);
  }

  @Override
  protected ArrayReference underlying() {
    return (ArrayReference)super.underlying();
  }

  /**
   * Each accessor resolves the original again, so it relies on the cache to avoid repeated
   * integration calls.
   */
  public Value getValue(int i) {
    ArrayReference original = getOriginal(underlying());

    return JRWrapper.wrap(jrVirtualMachine(), original.getValue(i));
  }

  public List<Value> getValues() {
    ArrayReference original = getOriginal(underlying());

    return JRWrapper.wrapValues(jrVirtualMachine(), original.getValues());
  }

  public List<Value> getValues(int index, int length) {
    ArrayReference original = getOriginal(underlying());

    return JRWrapper.wrapValues(jrVirtualMachine(), original.getValues(index, length));
  }

  /**
   * The value is unwrapped before conversion, so the integration and JDI see raw debuggee values.
   * Conversion is checked against the original array, not the underlying one, because the original
   * receives the write.
   */
  public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
    ArrayReference original = getOriginal(underlying());
    original.setValue(index, convertToArrayCompatible(original, JRWrapper.unwrap(value)));
  }

  public void setValues(int index, List<? extends Value> values, int srcIndex, int length) throws InvalidTypeException, ClassNotLoadedException {
    ArrayReference original = getOriginal(underlying());
    original.setValues(index, convertToArrayCompatible(original, JRWrapper.unwrapValues(values)), srcIndex, length);
  }

  public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
    ArrayReference original = getOriginal(underlying());
    original.setValues(convertToArrayCompatible(original, JRWrapper.unwrapValues(values)));
  }

  @Override
  public int length() {
    return getOriginal(underlying()).length();
  }

  /**
   * A cache hit returns at once. On a miss, only a potentially reloadable array with debugger
   * integration present is resolved and cached. Otherwise the argument itself is returned and
   * nothing is cached, so such arrays repeat the component type check on every call.
   */
  private ArrayReference getOriginal(ArrayReference arrayReference) {
    ArrayReference cached = originalArrayCache.get(arrayReference);
    if (cached != null) {
      return cached;
    } else if (isPotentiallyReloadableTypeArray(arrayReference)) {
      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
      if (di != null) {
        ArrayReference original = di.getArrayIntegration().getOriginal(arrayReference);
        originalArrayCache.put(arrayReference, original);
        return original;
      }
    }
    return arrayReference;
  }


  /**
   * If this array contains potentially reloadable types
   */
  private boolean isPotentiallyReloadableTypeArray(ArrayReference arrayReference) {
    ArrayType rt = (ArrayType) arrayReference.type();
    try {
      Type componentType = rt.componentType();
      // Primitive component types cannot be reloaded, so the array is used as is.
      if (!(componentType instanceof ReferenceType)) return false;
      ReferenceType rf = (ReferenceType) componentType;
      return jrVirtualMachine().isReloadableType(rf);
    } catch (ClassNotLoadedException e) {
      //if component type was never loaded to JVM, it may become loaded later, and
      //should be in fact represented as original version.
      //component will be loaded when setting value, to keep it underlying until then
      //and wrapping there
      return true;
    }
  }

  /**
   * Non-object values, including null because instanceof is false for it, are returned unchanged.
   * The cast back to T is unchecked and relies on the integration returning a compatible value.
   */
  private <T extends Value> T convertToArrayCompatible(ArrayReference array, T value) {
    if (!isPotentiallyReloadableTypeArray(array)) return value;
    if (!(value instanceof ObjectReference)) return value;
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    if (di == null) return value;
    return (T) di.getArrayIntegration().convertToArrayCompatible(array, (ObjectReference) value);
  }

  /**
   * Unlike the single-value form, this also skips conversion when the VM cannot be modified. It is
   * all or nothing: if any element is not an ObjectReference, including a null element, the whole
   * list passes through unconverted.
   */
  private <T extends Value> List<T> convertToArrayCompatible(ArrayReference array, List<T> values) {

    if (values == null || values.isEmpty()) return values;
    if (!virtualMachine().canBeModified()) return values;
    if (!isPotentiallyReloadableTypeArray(array)) return values;
    if (!areValuesObjectReferences(values)) return values;

    return (List<T>) convertToArrayCompatibleInBatch(array, (List<ObjectReference>) values);
  }

  private <T extends Value> boolean areValuesObjectReferences(List<T> values) {
    for (T value : values) {
      if (!(value instanceof ObjectReference)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts the whole list in one integration call; with no integration the list is returned
   * unchanged.
   */
  private List<ObjectReference> convertToArrayCompatibleInBatch(ArrayReference array, List<ObjectReference> values) {
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    if (di == null) return values;
    return di.getArrayIntegration().convertToArrayCompatible(array, values);
  }

}
