package com.ellelia.xtest.coverage.internal.calculators;

import com.ellelia.xtest.coverage.api.results.ICoverableElement;

/**
 * Holds a coverage element that is considered as covered.
 * A single product corresponds to a single coverage element that is
 * computed to being covered, and some other values describing
 * among other things how much it is actually covered.
 */

public class ElementCoverageProduct {
	
	private ICoverableElement _element = null;
	private int _degree = 0;
	
	/**
	 * The degree stays 0 unless the two-argument constructor is used.
	 */
	public ElementCoverageProduct(ICoverableElement element) {
		_element = element;
	}
	
	/**
	 * The degree describes how much the element is covered, and nothing here limits its range.
	 */
	public ElementCoverageProduct(ICoverableElement element, int degree) {
		this(element);
		_degree = degree;
	}
	
	public ICoverableElement getElement() {
		return _element;
	}

	public int getDegree() {
		return _degree;
	}
}
