package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.language.api.IModelMember;

/**
 * Matches a member by its name and by its declaring type.
 */
@SuppressWarnings( "rawtypes" )
public class ModelMemberMatcher implements IModelMemberMatcher {

  private final ISimpleMatcher _nameMatcher;
  private final ITypeMatcher _declaringTypeMatcher;

  public ModelMemberMatcher( ISimpleMatcher nameMatcher, ITypeMatcher declaringTypeMatcher ) {
    _nameMatcher = nameMatcher;
    _declaringTypeMatcher = declaringTypeMatcher;
  }

  @Override
  public boolean match( IModelMember member ) {
    // The name is checked first, so the declaring type is only asked for members with a matching
    // name; a null member throws.
    return _nameMatcher.matches( member.getName() ) && _declaringTypeMatcher.match( member.getDeclaringType() );
  }
}
