package com.ellelia.xtest.cpp.scope.adjuster.uh;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeAdjuster;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/*
 * Rejects accepted header files that no accepted source file includes.
 */
public class ScopeAdjusterUH implements IScopeAdjuster {

  public static final String ENABLED_KEY = "cpptest.scope.adjuster.uh.enabled";

  @Override
  public void adjustScope( Collection<ITestableInput> tinputColl, IResultsServiceContext context ) {
    // Null arguments only log a warning; the scope is left unchanged.
    if( tinputColl == null || context == null ) {
      Logger.getLogger().warn( "UnusedHeaderAdjuster disabled - invalid arguments." );
    }
    else if( "true".equalsIgnoreCase( context.getPreferences().getProperty( ENABLED_KEY ) ) ) {
      excludeUnusedHeaders( tinputColl );
    }
    else {
      Logger.getLogger().info( "UnusedHeaderAdjuster disabled in localsettings (" + ENABLED_KEY + "=true to enable)" );
    }
  }

  private static void excludeUnusedHeaders( Collection<ITestableInput> tinputColl ) {
    // Header set filled from accepted sources; membership relies on equals and hashCode of the
    // header objects, so a distinct but equal instance still counts as included.
    Set<IHeaderFileScope> headers = new HashSet<IHeaderFileScope>();
    for( ITestableInput tinput : tinputColl ) {
      if( tinput instanceof ISourceFileScope ) {
        if( ScopeAttributes.isAccepted( tinput ) ) {
          ISourceFileScope source = (ISourceFileScope)tinput;
          Collection<IHeaderFileScope> headerFiles = source.getHeaderFiles();
          for( IHeaderFileScope header : headerFiles ) {
            if( ScopeAttributes.isAccepted( header ) ) {
              headers.add( header );
            }
          }
        }
      }
    }
    // Runs only after the first loop has finished, so the set already holds every header reached
    // from any accepted source before any header is rejected.
    for( ITestableInput tinput : tinputColl ) {
      if( tinput instanceof IHeaderFileScope ) {
        if( ScopeAttributes.isAccepted( tinput ) ) {
          if( !headers.contains( tinput ) ) {
            // Accepted headers that are not attributed inputs are left accepted, since the
            // rejection mark can only be set on that type.
            if( tinput instanceof IAttributedTestableInput ) {
              ScopeAttributes.setRejected( (IAttributedTestableInput)tinput, "UnusedHeaderAdjuster" );
              Logger.getLogger().debug( "Adjusted scope filter for: " + ((IHeaderFileScope)tinput).getFileLocation() );
            }
          }
        }
      }
    }
  }
}
