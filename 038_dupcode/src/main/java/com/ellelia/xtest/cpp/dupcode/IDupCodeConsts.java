package com.ellelia.xtest.cpp.dupcode;

public interface IDupCodeConsts {

  /**
   * Where the duplicates of a rule are looked for: within one file, within one project, or in the
   * whole test scope.
   */
  enum DupCodeScope {
    FILE,
    PROJECT,
    TEST_SCOPE;

    /**
     * The scope named by a rule parameter (case ignored); the whole test scope when the parameter
     * is not set or names no scope.
     */
    public static DupCodeScope getScope( String sName ) {
      // A null or unknown name matches nothing and falls through to TEST_SCOPE.
      for( DupCodeScope scope : values() ) {
        if( scope.name().equalsIgnoreCase( sName ) ) {
          return scope;
        }
      }
      return TEST_SCOPE;
    }
  }
}
