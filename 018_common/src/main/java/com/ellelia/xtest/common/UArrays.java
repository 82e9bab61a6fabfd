package com.ellelia.xtest.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Array helpers.
 */
public final class UArrays {

  private UArrays() {
    // static helpers only
  }

  /** @return whether the array is <code>null</code> or has no element */
  public static boolean isEmpty(Object[] array) {
    return (array == null) || (array.length == 0);
  }

  /** @return whether the array is <code>null</code> or has no element */
  public static boolean isEmpty(int[] array) {
    return (array == null) || (array.length == 0);
  }

  /** @return whether the array is <code>null</code> or has no element */
  public static boolean isEmpty(long[] array) {
    return (array == null) || (array.length == 0);
  }

  /** @return whether the array is <code>null</code> or has no element */
  public static boolean isEmpty(byte[] array) {
    return (array == null) || (array.length == 0);
  }

  /** @return whether the array is <code>null</code> or has no element */
  public static boolean isEmpty(char[] array) {
    return (array == null) || (array.length == 0);
  }

  /** @return whether the (possibly <code>null</code>) array holds an element equal to the value */
  public static boolean contains(Object[] array, Object value) {
    return indexOf(array, value) != -1;
  }

  /** @return whether the (possibly <code>null</code>) array holds the value */
  public static boolean contains(int[] array, int value) {
    if (array != null) {
      for (int element : array) {
        if (element == value) {
          return true;
        }
      }
    }
    return false;
  }

  /** @return whether the array holds an element equal to any of the values */
  public static boolean containsAny(Object[] array, Object... values) {
    if (values != null) {
      for (Object value : values) {
        if (contains(array, value)) {
          return true;
        }
      }
    }
    return false;
  }

  /** @return whether the (possibly <code>null</code>) array holds the very same object */
  public static boolean identityContains(Object[] array, Object value) {
    return identityIndexOf(array, value) != -1;
  }

  /** @return the index of the first element equal to the value, or -1 */
  public static int indexOf(Object[] array, Object value) {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        // The value's equals is used, so a null value matches only null elements.
        if ((value == null) ? (array[i] == null) : value.equals(array[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  /** @return the index of the very same object, or -1 */
  public static int identityIndexOf(Object[] array, Object value) {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        // References are compared, so an equal but distinct object is not found.
        if (array[i] == value) {
          return i;
        }
      }
    }
    return -1;
  }

  /** @return the string form of the array elements, "null" for a <code>null</code> array */
  public static String toString(Object[] array) {
    return Arrays.toString(array);
  }

  /** @return the string form of the array elements, "null" for a <code>null</code> array */
  public static String toString(int[] array) {
    return Arrays.toString(array);
  }

  /** @return the elements with their indices, e.g. <code>[0:5, 1:7]</code> */
  public static String toStringWithIndices(int[] array) {
    if (array == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(i).append(':').append(array[i]);
    }
    return sb.append(']').toString();
  }

  /** @return the hash code based on the elements (0 for <code>null</code>) */
  public static int hashCode(Object[] array) {
    return Arrays.hashCode(array);
  }

  /**
   * @return whether both arrays hold the same elements, in any order, as told by the comparator
   */
  public static <T> boolean equalContents(T[] array1, T[] array2, Comparator<? super T> comparator) {
    if (array1 == array2) {
      return true;
    }
    // Arrays of different length are unequal even if the comparator treats some elements as equal.
    if ((array1 == null) || (array2 == null) || (array1.length != array2.length)) {
      return false;
    }
    // Clones are sorted, so the caller's arrays keep their order; ["b", "a"] and ["a", "b"] count
    // as equal.
    T[] sorted1 = array1.clone();
    T[] sorted2 = array2.clone();
    Arrays.sort(sorted1, comparator);
    Arrays.sort(sorted2, comparator);
    for (int i = 0; i < sorted1.length; i++) {
      if (comparator.compare(sorted1[i], sorted2[i]) != 0) {
        return false;
      }
    }
    return true;
  }

  /** @return whether no two elements of the array are equal */
  public static boolean isUnique(Object[] array) {
    if (array == null) {
      return true;
    }
    // add returns false for a repeated element; two nulls also count as a repeat.
    Set<Object> seen = new HashSet<Object>(array.length * 2);
    for (Object element : array) {
      if (!seen.add(element)) {
        return false;
      }
    }
    return true;
  }

  /** @return a modifiable list of the elements (empty for <code>null</code>) */
  public static <T> ArrayList<T> toArrayList(T[] array) {
    if (array == null) {
      return new ArrayList<T>();
    }
    // Copied into a new list, so it can grow and changes do not reach the array.
    return new ArrayList<T>(Arrays.asList(array));
  }

  /**
   * @return a new array of the same component type with the value appended
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] add(T[] array, T value) {
    // The runtime component type is kept, so adding to a String[] gives a String[]; the array must
    // not be null and the value must fit that type.
    T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    System.arraycopy(array, 0, result, 0, array.length);
    result[array.length] = value;
    return result;
  }

  /**
   * @return a new array of the given component type with the value appended; the array may be
   * <code>null</code>
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] add(T[] array, T value, Class<?> componentType) {
    int length = (array == null) ? 0 : array.length;
    // The component type is passed in, as a null array has none; add(null, "x", String.class)
    // gives ["x"].
    T[] result = (T[])Array.newInstance(componentType, length + 1);
    if (array != null) {
      System.arraycopy(array, 0, result, 0, length);
    }
    result[length] = value;
    return result;
  }

  /**
   * @return a new array of the same component type without the element at the index
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] remove(T[] array, int index) {
    // The index must lie in 0..length-1; removing index 1 from [a, b, c] gives [a, c].
    T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);
    System.arraycopy(array, 0, result, 0, index);
    // Shifts the elements after the index one place to the left.
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }
}
