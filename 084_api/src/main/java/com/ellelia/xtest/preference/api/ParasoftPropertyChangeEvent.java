package com.ellelia.xtest.preference.api;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.EventObject;

/**
 * An event object describing a change to a property of an <code>IParasoftPreferenceStore</code>.
 */
public class ParasoftPropertyChangeEvent extends EventObject {
    // Operations
    /** Passed to the constructor indicating that the value has been removed. */
    public static final int REMOVE = 0;
    /** Passed to the constructor indicating that the value has been changed. */
    public static final int CHANGE = 1;
    /** Passed to the constructor indicating that the value has been added. */
    public static final int ADD = 2;
    /** Passed to the constructor indicating that current valid state of store has been changed. */
    public static final int VALID_STATE_CHANGE = 3;

    /**
     * Indexed by the operation constants, so those constants must stay 0 to 3 and contiguous.
     */
    protected static final String[] OPS;
    static {
        OPS = new String[4];
        OPS[REMOVE] = "REMOVE";
        OPS[CHANGE] = "CHANGE";
        OPS[ADD] = "ADD";
        OPS[VALID_STATE_CHANGE] = "VALID_STATE_CHANGE";
    }

    /**
     * Field separator used by toString, e.g. "CHANGE:::name:::value".
     */
    protected static final String SEP = ":::";

    /**
     * Not validated: an operation outside 0 to 3 is stored, but toString then throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int _op;

    /** The (non-<code>null</code>) name of the property that changed. */
    private final String _sPropertyName;

    /** The old value of the property. */
    private final Object _oldValue;

    /** The new value of the property. */
    private final Object _newValue;

    /**
     * Declared although deserialization is blocked by readObject below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of property change event.
     * 
     * @param operation - the operation, one of REMOVE, CHANGE, ADD or VALID_STATE_CHANGE
     * @param source - the source of the event
     * @param sProperty - the name of the property that changed (must not be <code>null</code>); this name is
     *            <b>not</b> used for equality comparison
     * @param oldValue - the old value of the property (<code>null</code> indicates an unknown or multiple old
     *            values)
     * @param newValue - the new value of the property
     * @exception IllegalArgumentException if the property name is <code>null</code>
     */
    public ParasoftPropertyChangeEvent( int operation, Object source, String sProperty, Object oldValue, Object newValue ) {
        // EventObject rejects a null source, so that check comes before the name check.
        super( source );
        if( sProperty == null ) {
            throw new IllegalArgumentException();
        }
        _sPropertyName = sProperty;
        _oldValue = oldValue;
        _newValue = newValue;

        _op = operation;
    }

    /**
     * Returns the new value for the property, expressed as an object.
     * 
     * @return the new value, or <code>null</code> if not known or not relevant (e.g. the property has been
     *         removed)
     */
    public final Object getNewValue() {
        return _newValue;
    }

    /**
     * Returns the old value for the property, expressed as an object.
     * 
     * @return the old value, or <code>null</code> if not known or not relevant (e.g. the property was just
     *         added)
     */
    public final Object getOldValue() {
        return _oldValue;
    }

    /**
     * Returns the name of the property that changed.
     * 
     * @return the name of the property that changed; this value is never <code>null</code>
     */
    public final String getProperty() {
        return _sPropertyName;
    }

    /**
     * Returns the operation
     * 
     * @return - the operation
     */
    public final int getOp() {
        return _op;
    }

    @Override
    public String toString() {
        // Old value is left out; a null new value prints as "null", e.g. "REMOVE:::name:::null".
        return new StringBuilder( OPS[getOp()] ).append( SEP ).append( getProperty() ).append( SEP ). //
                append( getNewValue() ).toString();
    }

    /**
     * Exception if this instance were serialized.
     * 
     * @param in - the object stream passed to <code>readObject()</code>
     * @exception NotSerializableException always thrown
     * @exception IOException caused by <code>in</code>
     */
    private void readObject( ObjectInputStream in ) throws IOException {
        // Blocks deserialization because the old and new values may hold objects that are not
        // serializable.
        throw new NotSerializableException( getClass().getName() );
    }
}
