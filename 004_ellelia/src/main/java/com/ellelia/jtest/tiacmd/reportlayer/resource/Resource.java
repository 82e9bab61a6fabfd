/*
 * Immutable value pairing a resource URI with an int hash and an optional location reference, and
 * rendering it as one stamp line through DTOStampPrinter. The two-argument constructor leaves the
 * location reference null.
 */
package com.ellelia.jtest.tiacmd.reportlayer.resource;

import com.ellelia.jtest.tiacmd.dto.IStamp;
import com.ellelia.jtest.tiacmd.utils.DTOStampPrinter;

public final class Resource implements IStamp {

    private static final String       RECORD_NAME      = "Resource";
    private static final String       ARGUMENT_URI     = "uri";
    private static final String       ARGUMENT_HASH    = "hash";
    private static final String       ARGUMENT_LOCREF  = "locRef";

    private static final String       STAMP_PATTERN = DTOStampPrinter.prepareRecordPattern(RECORD_NAME,
            ARGUMENT_URI, ARGUMENT_HASH, ARGUMENT_LOCREF);

    private final String             _sUri;
    private final int                  _iHash;
    private final String               _sLocRef;

    public Resource(String sUri, int iHash) {
        this(sUri, iHash, null);
    }

    public Resource(String sUri, int iHash, String sLocRef) {
        _sUri     = sUri;
        _iHash    = iHash;
        _sLocRef  = sLocRef;
    }

    public String getUri() {
        return _sUri;
    }

    public int getHash() {
        return _iHash;
    }

    public String getLocRef() {
        return _sLocRef;
    }

    @Override
    public String toString() {
        return "locRef=" + _sLocRef + ", uri=" + _sUri + ", hash=" + _iHash;
    }

    @Override
    public String getStamp() {
        // The pattern is built once with placeholders in the order uri, hash, locRef, so arguments
        // must follow that order; new Resource("a.xml", 5) gives Resource [ uri: "a.xml" hash: "5"
        // locRef: "null" ].
        return DTOStampPrinter.prepareRecord(STAMP_PATTERN, _sUri, Integer.toString(_iHash), _sLocRef);
    }

}
