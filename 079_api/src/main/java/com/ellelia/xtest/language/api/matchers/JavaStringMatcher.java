package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelType;

/**
 * Matches java.lang.String.
 */
public final class JavaStringMatcher implements ITypeMatcher<IModelType> {

  public static final JavaStringMatcher INSTANCE = new JavaStringMatcher();

  private JavaStringMatcher() {
  }

  @Override
  public boolean match( IModelType type ) {
    // Exact, case sensitive compare; a null type or null name never matches.
    return type != null && "java.lang.String".equals( type.getFullyQualifiedName() ); //$NON-NLS-1$
  }

  @Override
  public IModelType getAssociatedObject( IModelType type ) {
    return match( type ) ? type : null;
  }
}
