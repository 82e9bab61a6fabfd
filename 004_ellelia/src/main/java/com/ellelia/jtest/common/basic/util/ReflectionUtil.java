/*
 * Reflection helpers for debugging: one lists an object's declared fields and methods through a
 * caller-supplied sink, the other reads a field by name whatever its access modifier.
 */
package com.ellelia.jtest.common.basic.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public class ReflectionUtil {

  private ReflectionUtil() {
  }

  public static <I> void dump(I object, Consumer<String> dumpMethod) {
    // Only members declared by the runtime class itself are listed, not inherited ones. A null
    // object throws NullPointerException.
    Field[] declaredFields = object.getClass().getDeclaredFields();
    Method[] declaredMethods = object.getClass().getDeclaredMethods();
    dumpMethod.accept("Field amount for " + object.getClass() + ": " + declaredFields.length);
    for (Field f : declaredFields) {
      dumpMethod.accept(f.toString());
    }
    dumpMethod.accept("Method amount for: " + declaredMethods.length);
    for (Method m : declaredMethods) {
      dumpMethod.accept(m.toString());
    }
  }

  public static final Consumer<String> DEFAULT_DUMPER = (message) -> {
    System.out.println(message);
  };

  @SuppressWarnings("unchecked")
  public static <R, I> R getValueOfField(I object, String sFieldName)
      throws NoSuchFieldException, IllegalAccessException {
    // getDeclaredField ignores superclasses, so a field inherited from a parent throws
    // NoSuchFieldException. The cast to R is unchecked, so a wrong type fails with
    // ClassCastException where the caller uses the result.
    Field declaredField = object.getClass().getDeclaredField(sFieldName);
    declaredField.setAccessible(true);
    return (R)declaredField.get(object);
  }
}
