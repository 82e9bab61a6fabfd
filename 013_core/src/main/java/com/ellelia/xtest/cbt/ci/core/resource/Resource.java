/*
 * Immutable value holding a file's URI, its content hash as recorded in the coverage or test file,
 * and a locRef identifier; the two-argument constructor leaves locRef null.
 */
package com.ellelia.xtest.cbt.ci.core.resource;

public final class Resource {
    private final String _uri;
    private final int _hash;
    private final String _locRef;

    public Resource(String uri, int hash) {
        this(uri, hash, null);
    }
    
    public Resource(String uri, int hash, String locRef) {
        _uri = uri;
        _hash = hash;
        _locRef = locRef;
    }
    
    public String getUri() { return _uri; }
    
    public int getHash() { return _hash; }
    
    public String getLocRef() { return _locRef; }
    
    @Override
    public String toString() {
    	return  "locRef=" + _locRef +
				", uri=" + _uri +
    			", hash=" + _hash;
    }
}
