package com.ellelia.xtest.preference.api;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;

/**
 * A general exception caused by an operation performed on a preference store through one of its API methods.
 */
public class PreferenceException extends Exception {
    /** The exception that caused this exception, or {@code null}. */
    private final Throwable _cause;

    /**
     * Declared although deserialization is blocked by readObject below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of exception.
     * 
     * @param sMessage - the message
     */
    public PreferenceException( String sMessage ) {
        super( sMessage );
        _cause = null;
    }

    /**
     * Creates a new instance of exception.
     * 
     * @param throwable - the exception that caused this exception
     */
    public PreferenceException( Throwable throwable ) {
        // Uses the cause's message as this message, so a null throwable throws
        // NullPointerException here.
        super( throwable.getMessage() );
        _cause = throwable;
    }

    /**
     * Returns the exception that caused this exception.
     * 
     * @return the cause exception, or {@code null} if there is none
     */
    @Override
    public Throwable getCause() {
        // Returns the stored field rather than Throwable's own cause, which is never set by these
        // constructors.
        return _cause;
    }

    /**
     * Exception if this instance were serialized.
     * 
     * @param in - the object stream passed to {@code readObject()}
     * @exception NotSerializableException always thrown
     * @exception IOException caused by {@code in}
     */
    private void readObject( ObjectInputStream in ) throws IOException {
        throw new NotSerializableException( getClass().getName() );
    }
}
