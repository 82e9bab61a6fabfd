package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelType;

/**
 * Matches System.String.
 */
public final class DotnetStringMatcher implements ITypeMatcher<IModelType> {

  public static final DotnetStringMatcher INSTANCE = new DotnetStringMatcher();

  private DotnetStringMatcher() {
  }

  @Override
  public boolean match( IModelType type ) {
    // Exact, case sensitive compare; calling equals on the literal makes a null name a non match.
    return type != null && "System.String".equals( type.getFullyQualifiedName() ); //$NON-NLS-1$
  }

  @Override
  public IModelType getAssociatedObject( IModelType type ) {
    return match( type ) ? type : null;
  }
}
