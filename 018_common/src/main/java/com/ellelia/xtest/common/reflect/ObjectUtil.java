package com.ellelia.xtest.common.reflect;

import com.ellelia.xtest.common.IConstants;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Utilities related to arrays and general Java objects.
 */
public final class ObjectUtil {

  // Disallow instantiation:
  private ObjectUtil() {
  }

  /**
   * A standard <code>Object</code> object, useful for indicating that a Map does
   * not contain a value, or that a value is not relevant.
   */
  public final static Object NULL = new Object();

  /**
   * Compares two object references, allowing one or both to be
   * <code>null</code>.
   *
   * @deprecated Use {@link com.ellelia.xtest.common.UObject#equals(Object, Object)}
   */
  @Deprecated
  public static boolean equals(Object obj1, Object obj2) {
    return UObject.equals(obj1, obj2);
  }

  /**
   * This object's identity hashcode, which will always be unique.
   */
  public static int hashCode(Object object) {
    return System.identityHashCode(object);
  }

  // Lists the class name and each declared field, indented by two spaces
  public static String showsObject(Object object) {
    // Only fields declared on the object's own class are listed; inherited fields are left out,
    // and a null object throws NullPointerException.
    Class cl = object.getClass();
    StringBuilder sb = new StringBuilder(cl.getName());
    sb.append('\n');
    for (Field field : cl.getDeclaredFields()) {
      String name = field.getName();
      if (ClassUtil.SERIAL_VERSION_UID.equals(name)) {
        continue;
      }
      Object value = null;
      // Makes private fields readable before the get below; an exception here is not caught.
      field.setAccessible(true);
      try {
        value = field.get(object);
      }
      catch (Exception e) {
        // The text has no closing bracket, so the printed value reads like "<error java.lang.…".
        value = "<error " + e;
      }

      sb.append("  ");
      sb.append(name);
      sb.append(": ");
      sb.append(String.valueOf(value));
      sb.append('\n');
    }

    return sb.toString();
  }

  /**
   * Returns a simple 'shows' string of an object array, with all of the elements
   * represented in curly braces, and each element separated by a space.
   */
  public static String showsArray(Object[] array) {
    if (array == null) {
      return "null";
    }

    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }

      Object elem = array[i];
      sb.append(elem != null ? elem.toString() : "null");
    }
    sb.append('}');
    return sb.toString();
  }

  public static void showArray(Object[] array) {
    if (array == null) {
      System.out.println("null array object");
      return;
    }
    for (Object element : array) {
      System.out.println(element);

    }
  }

  /**
   * Prints the whole list once through toString(), then each element on its own line, and closes
   * with a brace.
   */
  public static void show(List list) {
    if (list == null) {
      System.out.println("List = null");
      return;
    }

    // Implicitly calls the list's toString() method:
    int size = list.size();
    System.out.println(list + " [" + size + "] = {");

    for (int i = 0; i < size; i++) {
      System.out.println(list.get(i));
    }

    System.out.println('}');
  }

  public static void showStringArray(Object[] array) {
    if (array == null) {
      System.out.println("null array");
      return;
    }
    for (Object element : array) {
      // Every element is followed by a space and no newline is printed at the end.
      System.out.print(String.valueOf(element) + ' ');
    }
  }

  /**
   * Calls every public no-argument, non-void method, including inherited ones such as hashCode and
   * getClass, so each call can have side effects on the object.
   */
  public static void dumpMethodResults(StringBuffer result, Object object) {
    Class<?> cl = object.getClass();
    for (Method m : cl.getMethods()) {
      m.setAccessible(true);

      // Don't invoke any methods with parameters:
      if (m.getParameterTypes().length != 0) {
        continue;
      }

      // Don't invoke any void methods:
      if (m.getReturnType().equals(Void.TYPE)) {
        continue;
      }

      result.append(m.getName()).append(": ");

      try {
        // Any failure, including an exception thrown from the method itself, is caught below and
        // written as the exception class name.
        Object m_result = m.invoke(object, IConstants.EMPTY_ARRAY);

        if (m_result == null) {
          m_result = "null";
        }
        else if (m_result.getClass().isArray()) {
          // Only reference arrays can be cast here; a primitive array such as int[] throws
          // ClassCastException, which the catch below turns into its class name.
          m_result = Arrays.asList((Object[]) m_result);
        }

        result.append(m_result);
      }
      catch (Throwable e) {
        // Couldn't invoke the method:
        result.append(e.getClass().getName());
      }

      result.append(IStringConstants.LINE_SEPARATOR);
    }
  }
}
