/*
 * Immutable value object holding a resource URI, a long content hash and an optional location
 * reference, all read back through the IResourceData getters.
 */
package com.ellelia.xtest.testimpact.reports.resource;

import com.ellelia.xtest.testimpact.api.IResourceData;

public final class Resource implements IResourceData {
	private final String  _sUri;
	private final long _hash;
	private final String  _sLocRef;

	/**
	 * The int hash is widened to long and the location reference is left null.
	 */
	public Resource(String sUri, int iHash) {
		this(sUri, iHash, null);
	}

	public Resource(String sUri, long hash, String sLocRef) {
		_sUri = sUri;
		_hash = hash;
		_sLocRef = sLocRef;
	}

	@Override
	public String getUri() {
		return _sUri;
	}

	@Override
	public long getHash() {
		return _hash;
	}

	@Override
	public String getLocRef() {
		return _sLocRef;
	}

	@Override
	public String toString() {
		return "locRef=" + _sLocRef + ", uri=" + _sUri + ", hash=" + _hash;
	}

}
