package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.HashMap;

/**
 * This suppression only silences warnings about non-externalized string literals.
 */
@SuppressWarnings( "nls" )
/**
 * Annotations matcher for method.
 * This type of matchers will check if all method annotations from specific MethodDescriptorTemplate object
 * will appear in checking method.
 * 
 * @param <A> TrueAbstractSyntaxTreeNode class
 * 
 */
public class MethodLevelAnnotationsMatcher<A> extends AbstractAnnotationsMatcher<A> {
	
	public MethodLevelAnnotationsMatcher( String annotationName ){
		super( annotationName );
	}
	
	/**
	 * Same as the single-argument form, but also hands the allowed member values to the base
	 * matcher.
	 */
	public MethodLevelAnnotationsMatcher( String annotationName, HashMap< String, String[] > avalibleMemberValues ) {
		super( annotationName, avalibleMemberValues );
	}

	@Override
	protected IModelAnnotation[] getAnnotations( IModelMethod method ) {
		// Only the method's own annotations are checked, not those of its declaring type or
		// parameters.
		return method.getAnnotations();
	}
	
	
}
