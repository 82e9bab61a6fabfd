/*
 * Matches file paths against wildcard patterns after turning backslashes into forward slashes on
 * both sides, and on Windows lowering case as well so the comparison ignores case.
 */
package com.ellelia.xtest.flowanalysis.common.matcher;

import com.ellelia.xtest.common.USystem;

public class FileMatcher extends WildcardMatcher {

    public FileMatcher( String[] asValues )
    {
      super( asValues );
    }


    @Override
    protected String normalizeString( String sValue ) 
    {
      String sResult = sValue;

      if( USystem.isWindowsOS()){
        sResult = sResult.toLowerCase();
      }

      // convert all back slashes to forward slashes
      sResult = sResult.replace( '\\', '/' );

      return sResult;
    }
  
}
