/*
 * Lets a caller hold a cancel handle before a reader exists; a URL reader registers itself here
 * during connection setup.
 */
package com.ellelia.selenic.session.processor;

public class JsonReportReaderCanceler {

    private JsonReportReader _reader;

    public void setReader(JsonReportReader reader) {
        _reader = reader;
    }

    /**
     * Does nothing until a reader has registered, as with file sources and non-HTTP URLs.
     */
    public void cancel() {
        if (_reader != null) {
            _reader.cancel();
        }
    }

}
