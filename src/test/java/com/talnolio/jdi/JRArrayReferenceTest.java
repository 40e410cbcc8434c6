/*
 * Tests JRArrayReference against a real debuggee, launched once for the class through
 * Example.launchDebuggee. Its hold frame gives a String[], an Item[] and an int[]. Recording, used
 * as the debugger integration, logs each array-integration call and can resolve getOriginal to
 * another array. The tests check which calls a wrapped array makes and what it reads and writes.
 * All tests share the one debuggee and its arrays, and the write test leaves the Item[] changed.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.talnolio.example.Example;
import com.talnolio.jdi.util.ArrayIntegration;
import com.talnolio.jdi.util.DebuggerIntegration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class JRArrayReferenceTest {

  private static VirtualMachine vm;
  private static ArrayReference held;
  private static ArrayReference strings;
  private static ArrayReference items;
  private static ArrayReference ints;

  @BeforeAll
  static void launch() throws Exception {
    BreakpointEvent stop = Example.launchDebuggee();
    vm = stop.virtualMachine();
    // This works only because launchDebuggee leaves the debuggee thread suspended in hold.
    held = (ArrayReference) stop.thread().frame(0).getArgumentValues().get(0);
    strings = (ArrayReference) held.getValue(0);
    items = (ArrayReference) held.getValue(1);
    ints = (ArrayReference) held.getValue(2);
  }

  @AfterAll
  static void finish() throws Exception {
    Example.finish(vm);
  }

  /**
   * Records the calls, and resolves each array to {@link #original} when one is set.
   */
  static class Recording implements DebuggerIntegration, ArrayIntegration {
    final List<String> calls = new ArrayList<String>();
    final List<Value> converted = new ArrayList<Value>();
    /**
     * Null here makes getOriginal return the array it is given.
     */
    ArrayReference original;

    public ArrayIntegration getArrayIntegration() {
      return this;
    }

    public ArrayReference getOriginal(ArrayReference array) {
      calls.add("getOriginal");
      return original != null ? original : array;
    }

    public ObjectReference convertToArrayCompatible(ArrayReference array, ObjectReference value) {
      calls.add("convert");
      converted.add(value);
      // The value is returned unchanged so writes land as given, and converted keeps what reached
      // the integration for later checks.
      return value;
    }

    public List<ObjectReference> convertToArrayCompatible(ArrayReference array, List<ObjectReference> values) {
      calls.add("convertBatch");
      converted.addAll(values);
      return values;
    }
  }

  /**
   * Each call builds a new JRVirtualMachine; a null integration gives an array with no
   * integration.
   */
  private static JRArrayReference wrap(Recording integration, ArrayReference array) {
    return (JRArrayReference) JRWrapper.wrap(new JRVirtualMachine(vm, integration), array);
  }

  @Test
  void readsGoThroughTheCachedOriginalAndComeBackWrapped() {
    Recording integration = new Recording();
    // The Item[] is wrapped, but its original is the String[], so each read below is expected to
    // return the String[]'s elements.
    integration.original = strings;
    JRArrayReference array = wrap(integration, items);
    assertInstanceOf(JRObjectReference.class, array.getValue(2));
    assertEquals(strings.getValue(2), JRWrapper.unwrap(array.getValue(2)));
    assertEquals(strings.getValues(), JRWrapper.unwrapValues(array.getValues()));
    assertEquals(strings.length(), array.length());
    // Four reads and only one getOriginal call: the original is expected to be resolved once and
    // then reused.
    assertEquals(List.of("getOriginal"), integration.calls);

    // The String[], int[] and Object[] have component types from the bootstrap loader or
    // primitives, and no integration call is expected for them.
    Recording jdkTypes = new Recording();
    wrap(jdkTypes, strings).getValues(1, 2);
    wrap(jdkTypes, ints).getValue(0);
    List<Value> elements = wrap(jdkTypes, held).getValues();
    // Element 1 of the held Object[] is the Item[], and it comes back wrapped as an array.
    assertInstanceOf(JRArrayReference.class, elements.get(1));
    assertEquals(items, JRWrapper.unwrap(elements.get(1)));
    assertEquals(List.of(), jdkTypes.calls);
  }

  @Test
  void writesAreUnwrappedAndConverted() throws Exception {
    Recording integration = new Recording();
    JRArrayReference array = wrap(integration, items);
    List<Value> before = array.getValues();
    array.setValue(0, before.get(2));
    assertEquals(before.get(2), items.getValue(0));
    List<Value> reversed = new ArrayList<Value>(before);
    Collections.reverse(reversed);
    array.setValues(reversed);
    assertEquals(JRWrapper.unwrapValues(reversed), items.getValues());
    // One setValue gives one convert and one full setValues gives one convertBatch, with
    // getOriginal still called only once.
    assertEquals(List.of("getOriginal", "convert", "convertBatch"), integration.calls);
    for (Value value : integration.converted) {
      // The integration is expected to receive raw JDI references, never wrappers.
      assertFalse(value instanceof JRObjectReference);
    }

    // This copies [null, y] into indexes 0 and 1; the unchanged call list shows no integration
    // call for this ranged write.
    array.setValues(0, Arrays.asList(null, before.get(1)), 0, 2);
    assertNull(items.getValue(0));
    assertEquals(List.of("getOriginal", "convert", "convertBatch"), integration.calls);

    // With no integration, writes and reads are expected to go straight to the Item[].
    JRArrayReference straight = wrap(null, items);
    straight.setValues(before);
    assertEquals(JRWrapper.unwrapValues(before), items.getValues());
    assertEquals(items.getValue(1), JRWrapper.unwrap(straight.getValue(1)));
  }

}
