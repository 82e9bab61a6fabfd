/*
 * Adjusts acceptance attributes of C/C++ source and header files in a test scope, as set by
 * preference flags read from the results context. adjustScope checks its arguments and a master
 * flag, then runs a source-file pass and a header-file pass in that order, each gated by its own
 * flag. Both passes act only on source-file entries and inspect each source's header files through
 * ScopeAttributes.
 */
package com.ellelia.xtest.cpp.scope.adjuster.cu;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeAdjuster;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.util.Collection;

public class ScopeAdjusterCU implements IScopeAdjuster
{
  /**
   * A key is on only when its property is "true" in any letter case; a missing property or other
   * text counts as off.
   */
  public static final String ENABLED_KEY = "cpptest.scope.adjuster.cu.enabled"; //$NON-NLS-1$
  public static final String ADD_SOURCE_FILE_KEY = "cpptest.scope.adjuster.cu.add.source"; //$NON-NLS-1$
  public static final String ADD_HEADER_FILE_KEY = "cpptest.scope.adjuster.cu.add.header"; //$NON-NLS-1$

  public void adjustScope( Collection<ITestableInput> scope, IResultsServiceContext context )
  {
    // Null arguments end the call with a warning and leave the scope unchanged.
    if( scope == null || context == null ) {
      Logger.getLogger().warn( "CompilationUnitAdjuster disabled - invalid arguments." ); //$NON-NLS-1$
      return;
    }

    if( !"true".equalsIgnoreCase( context.getPreferences().getProperty( ENABLED_KEY ) ) ) { //$NON-NLS-1$
      Logger.getLogger().info( "CompilationUnitAdjuster disabled in localsettings (" + ENABLED_KEY + "=true to enable)" ); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      if( "true".equalsIgnoreCase( context.getPreferences().getProperty( ADD_SOURCE_FILE_KEY ) ) ) { //$NON-NLS-1$
        includeSourceFiles( scope );
      }

      if( "true".equalsIgnoreCase( context.getPreferences().getProperty( ADD_HEADER_FILE_KEY ) ) ) { //$NON-NLS-1$
        includeHeaderFiles( scope );
      }
    }
  }

  private static void includeSourceFiles( Collection<ITestableInput> scope )
  {
    // Acts on source entries that are not accepted and have at least one accepted header. For
    // example, a rejected source with an accepted header gets setRejected called once, and then
    // its header loop stops.
    for( ITestableInput input : scope ) {
      if( !(input instanceof ISourceFileScope) ) {
        continue;
      }
      if( ScopeAttributes.isAccepted( input ) ) {
        continue;
      }

      ISourceFileScope source = (ISourceFileScope)input;

      for( IHeaderFileScope header : source.getHeaderFiles() ) {
        if( ScopeAttributes.isAccepted( header ) ) {
          // If the source is not an IAttributedTestableInput, nothing changes and the loop checks
          // the remaining headers to no effect.
          if( input instanceof IAttributedTestableInput ) {
            ScopeAttributes.setRejected( (IAttributedTestableInput)input, null );
            Logger.getLogger().debug( "Adjusted scope filter for: " + source.getFileLocation() ); //$NON-NLS-1$
            break;
          }
        }
      }
    }
  }

  private static void includeHeaderFiles( Collection<ITestableInput> scope )
  {
    // Acts only on accepted sources, calling setRejected on each of their headers that is not
    // accepted.
    for( ITestableInput input : scope ) {
      if( !(input instanceof ISourceFileScope) ) {
        continue;
      }
      if( !ScopeAttributes.isAccepted( input ) ) {
        continue;
      }

      ISourceFileScope source = (ISourceFileScope)input;

      for( IHeaderFileScope header : source.getHeaderFiles() ) {
        if( ScopeAttributes.isAccepted( header ) ) {
          continue;
        }
        ScopeAttributes.setRejected( header, null );
        Logger.getLogger().debug( "Adjusted scope filter for: " + header.getFileLocation() ); //$NON-NLS-1$
      }
    }
  }
}
