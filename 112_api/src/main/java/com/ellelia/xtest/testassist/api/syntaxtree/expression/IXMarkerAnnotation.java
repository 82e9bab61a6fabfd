package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Interface IXMarkerAnnotation.
 * 
 * 
 */
public interface IXMarkerAnnotation
  extends IXAnnotation
{
}
