/*
 * Holds two values of possibly different types; both references are fixed at construction and
 * nulls are accepted.
 */
package com.ellelia.jtest.common;

public class Pair <T,S>{
	
	public Pair( T first, S second ) {
		this._first = first;
		this._second = second;
	}
	
	protected final T _first;
	protected final S _second;
	
	public T getFirst() {
		return _first;
	}
	
	public S getSecond() {
		return _second;
	}
	
}
