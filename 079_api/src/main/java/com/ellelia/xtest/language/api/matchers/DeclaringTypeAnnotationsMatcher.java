package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.HashMap;

/**
 * Annotations matcher for method.
 * This types of matchers will check if types where this method is declared contains annotations that fit
 * for specific MethodDescriptorTemplate object.
 * 
 * @param <A> TrueAbstractSyntaxTreeNode class
 */
public class DeclaringTypeAnnotationsMatcher<A> extends AbstractAnnotationsMatcher<A> {
	
	public DeclaringTypeAnnotationsMatcher( String annotationName ){
		super( annotationName );
	}
	
	/**
	 * The map of allowed member values is passed through unchanged; its use is left to the base
	 * matcher.
	 */
	public DeclaringTypeAnnotationsMatcher( String annotationName, HashMap< String, String[] > avalibleMemberValues ) {
		super( annotationName, avalibleMemberValues );
	}

	@Override
	protected IModelAnnotation[] getAnnotations( IModelMethod method ) {
		IModelType declaringType = method.getDeclaringType();
		// A method with no declaring type yields an empty array rather than null, so callers can
		// iterate without a check and such a method simply matches no annotation.
		return ( declaringType != null ) ? declaringType.getAnnotations() : new IModelAnnotation[] {};
	}
	
	
	
}
