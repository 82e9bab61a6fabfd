/*
 * At construction, builds a set of scope paths that exist, each made absolute and normalized.
 * Candidates are then tested by set membership after the same conversion. Paths that do not exist
 * when the filter is built are logged and left out, so they never match later even if they are
 * created.
 */
package com.ellelia.xtest.testimpact.api;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Accepts only paths that exactly equal one of the listed artifacts after making absolute and
 * normalizing; no directory prefix match.
 */
public class DirectSourcesScopeFilter implements Predicate<Path> {

   private final Set<Path> _includedArtifacts = new HashSet<>();
   
   
   public DirectSourcesScopeFilter( List<String> scopeArtifacts ) {
      // An empty list is accepted and gives a filter that matches nothing.
      if( scopeArtifacts == null ) {
         String sMsg = "Scope artifacts are a null collection.";
         _LOGGER.error( "TIA-CORE: " + sMsg );  
         throw new IllegalArgumentException( sMsg );
      }
      
      for ( String scopeArtifact : scopeArtifacts ) {
         // Relative entries resolve against the process working directory.
         Path scopeArtifactPath  = Paths.get( scopeArtifact ).toAbsolutePath().normalize();
         if( Files.notExists( scopeArtifactPath ) ) {
            String sMsg = "Scope artifact path does not exist: " + scopeArtifactPath.toString();
            _LOGGER.error( "TIA-CORE: " + sMsg );
         }
         else {
            _includedArtifacts.add( scopeArtifactPath );
         }
      }
   }
   
   
   @Override
   public boolean test( Path tested ) {
      // Normalizing does not resolve symbolic links, so a linked path matches only in the listed
      // form.
      Path                 testedArtifactPath = tested.toAbsolutePath().normalize();
      
      return _includedArtifacts.contains( testedArtifactPath );
   }

   private static ParasoftLogger _LOGGER = ParasoftLogger.getLogger( DirectSourcesScopeFilter.class );
}
