package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelMember;

/**
 * Matches members (fields, methods) of types.
 */
public interface IModelMemberMatcher {

  /**
   * Matches no member.
   */
  IModelMemberMatcher FALSE_MATCHER = new IModelMemberMatcher() {
    // Ignores the member, so a null member gives false as well.
    @Override
    public boolean match( IModelMember member ) {
      return false;
    }
  };

  boolean match( IModelMember member );
}
