package com.ellelia.jtest.parser.api.java.binding;

/**
 * A resolved annotation.
 */
public interface IXAnnotationBinding extends IXBinding {

  IXTypeBinding getAnnotationType();
}
