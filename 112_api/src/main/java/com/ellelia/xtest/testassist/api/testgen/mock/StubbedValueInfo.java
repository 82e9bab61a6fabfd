package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXCastExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;

/**
 * External application of framework often requires for manual casting 
 * when the backed stubbing is performed on the object and does not 
 * know the signature of the method. Since alwasy automatic evaluation 
 * may lead to wrong casting (e.g. if the stubbing function assumed to 
 * return the abstract type and the abstract type was inherited directly 
 * from object) the information that information must be packed 
 * in the returned value.
 */
public class StubbedValueInfo {
	/**
	 * cast may be null when the stubbed value needs no explicit cast.
	 */
	public StubbedValueInfo( final IXExpression value, final IXCastExpression cast ) {
		this.stubbedValue = value;
		this.casting = cast;
	}
	
	// expression that represents the stubbed value
	public final IXExpression stubbedValue;
	// optional cast expression needed to force the compiler to cast the
	// returned value (mainly caused by stubbing function that uses generics)
	public final IXCastExpression casting; 
}
