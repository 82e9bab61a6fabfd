package com.ellelia.xtest.common.containers;

/**
 * Immutable pair of values; either may be <code>null</code>. Pairs with equal values are equal, so
 * a pair can be used as a map key.
 */
public class Pair<T, S> {

  private final T _first;
  private final S _second;

  public Pair(T first, S second) {
    _first = first;
    _second = second;
  }

  public T getFirst() {
    return _first;
  }

  public S getSecond() {
    return _second;
  }

  @Override
  public int hashCode() {
    // 31 * hash(first) + hash(second): the order matters, so (a, b) and (b, a) usually hash
    // differently.
    return 31 * ((_first == null) ? 0 : _first.hashCode()) + ((_second == null) ? 0 : _second.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // getClass and not instanceof, so a pair equals only a pair of its own class and equals stays
    // symmetric across subclasses.
    if ((obj == null) || (obj.getClass() != getClass())) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>)obj;
    return equal(_first, other._first) && equal(_second, other._second);
  }

  @Override
  public String toString() {
    return "(" + _first + ", " + _second + ")";
  }

  private static boolean equal(Object o1, Object o2) {
    // Two nulls count as equal.
    return (o1 == null) ? (o2 == null) : o1.equals(o2);
  }
}
