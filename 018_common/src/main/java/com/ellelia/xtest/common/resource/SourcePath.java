/*
 * Adapts a java.nio Path to AbstractPath through its string form. newPath parses strings again, so
 * derived paths stay SourcePath.
 */
package com.ellelia.xtest.common.resource;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SourcePath extends AbstractPath<SourcePath> {

   public SourcePath( Path path ) {
      super( path.toString() );
   }

   @Override
   protected SourcePath newPath( String sPath ) {
      return new SourcePath( Paths.get( sPath ) );
   }
}
