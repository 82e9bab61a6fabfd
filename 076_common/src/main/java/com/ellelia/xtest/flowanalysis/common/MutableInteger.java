package com.ellelia.xtest.flowanalysis.common;

/**
 * <code>MutableInteger</code> class represents integer which value can be
 * changed. It has comparing and hashing functionality like <code>Integer</code>
 * class have.
 */
public class MutableInteger implements Comparable {
    /** Value of MutableInteger */
    private int _value;

    /**
     * Public constructor for MutableInteger class. Creates new <code>MutableInteger</code> instance with given
     * value.
     *
     * @param value
     */
    public MutableInteger(int value) {
        // No range checks; increment and decrement wrap silently on int overflow.
        _value = value;
    }

    /**
     * Returns value of this MutableInteger
     *
     * @return value of this MutableInteger
     */
    public int getValue() {
        return _value;
    }

    /**
     * Set value of this MutableInteger
     *
     * @param value
     */
    public void setValue(int value) {
        _value = value;
    }

    /**
     * Increment value of this MutableInteger
     */
    public void increment() {
        ++_value;
    }

    /**
     * Decrement value of this MutableInteger
     */
    public void decrement() {
        --_value;
    }

    @Override
    /**
     * Is value of comparing object has same value of this MutableInteger
     */
    public boolean equals(Object o) {
        // Equality follows the current value, so changing it after insertion into a hash set or
        // map loses the entry.
        return (o instanceof MutableInteger) && (((MutableInteger) o)._value == _value);
    }

    @Override
    public int hashCode() {
        return _value;
    }

    /**
     * Compare this MutableInteger with given MutableInteger.
     *
     * @param o Object to be compared
     */
    public int compareTo(Object o) {
        // Subtraction can overflow for operands far apart, e.g. Integer.MIN_VALUE against 1 gives
        // a positive result; the cast throws ClassCastException for other types.
        return _value - ((MutableInteger) o)._value;
    }

}
