/*
 * Keeps two counters, one for registered OUT parameters and one for reads, so a caller can tell
 * when the reads have caught up with the registrations.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

public class CallableOutParameters {
	private int _outParameters = 0;
	private int _readParameters = 0;
	
	public int getOutParameters() {
		return _outParameters;
	}
	
	public void registerOutParameter() {
		_outParameters++;
	}
	
	public int getReadParameters() {
		return _readParameters;
	}
	
	public void registerReadParameters() {
		_readParameters++;
	}
	
	/**
	 * True only when the counts are equal, including zero and zero; reading past the registered
	 * count makes it false again.
	 */
	public boolean lastOutParameter() {
		if (_readParameters == _outParameters) {
			return true;
		}
		return false;
	}
}
