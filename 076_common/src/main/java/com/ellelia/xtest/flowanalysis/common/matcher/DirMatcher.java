/*
 * Turns each directory into a wildcard pattern covering every path beneath it, then leaves
 * normalizing and matching to FileMatcher.
 */
package com.ellelia.xtest.flowanalysis.common.matcher;

import com.ellelia.xtest.flowanalysis.common.IOUtil;

import java.io.File;

public class DirMatcher extends FileMatcher{

    public DirMatcher(String[] asDirs )
    {
      super( preparePatterns( asDirs ));
    }

    private static String[] preparePatterns( String[] asDirs )
    {
      String[] asResult = new String[ asDirs.length ];

      for( int i = 0; i < asDirs.length; ++i ) {
        asResult[i] = IOUtil.getCanonicalPath(new File( asDirs[i] )) + "/*";
      }
      return asResult;
    }
}
