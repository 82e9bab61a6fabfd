package com.ellelia.xtest.common.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An error handler to use when handling SAX parse error events.
 */
public class StatusSaxErrorHandler implements ErrorHandler {
    /** Tracking whether or not errors were spotted in the code stream. */
    private boolean _bErrorSpotted = false;

    /**
     * Holds only the most recent event; earlier ones are overwritten.
     */
    private SAXParseException _exception = null;

    /**
     * Clear the errorSpotted flag.
     */
    public final void reset() {
        // Only the flag is cleared, so getLastParseException can still return an exception from a
        // previous parse.
        _bErrorSpotted = false;
    }

    /**
     * Get whether or not an error was identified during parsing.
     * 
     * @return True when an error was spotted during parsing.
     * False otherwise.
     */
    public final boolean wasErrorSpotted() {
        return _bErrorSpotted;
    }

    /**
     * Take action for error <code>exception</code>.
     * 
     * @param exception
     *        Selected exception occurring while SAX parsing.
     */
    @Override
    public void error(SAXParseException exception)
        throws SAXException {
        // Errors are recorded, not thrown, so parsing continues past them.
        _bErrorSpotted = true;
        _exception = exception;
    }

    /**
     * Take action for fatalError <code>exception</code>.
     * 
     * @param exception
     *        Selected exception occurring while SAX parsing.
     */
    @Override
    public void fatalError(SAXParseException exception)
        throws SAXException {
        _bErrorSpotted = true;
        _exception = exception;
    }

    /**
     * Take action for warning <code>exception</code>.
     * 
     * @param exception
     *        Selected exception occurring while SAX parsing.
     */
    @Override
    public void warning(SAXParseException exception)
        throws SAXException {
        // Warnings also count as spotted errors, so wasErrorSpotted is true after a mere warning.
        _bErrorSpotted = true;
        _exception = exception;
    }

    /**
     * Returns exception object which has been thrown during
     * the parsing. Returns <code>null</code> if no error
     * has occurred.
     */
    public SAXParseException getLastParseException() {
        return _exception;
    }
}
