package com.ellelia.xtest.cpp.integration.unittesting.scope;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.integration.unittesting.IUnitTestingConstants;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the unit testing scope from -input arguments ending in ".utlog"; each must name an
 * existing file.
 */
public class UtlogFileReader implements IScopeComputer {

  @Override
  public Iterable<ITestableInput> computeScope( ICommandLineData commandLineData, IResultsServiceContext context )
    throws ScopeComputationException
  {
    Collection<ITestableInput> scope = new ArrayList<ITestableInput>();
    // null means no -input option was given, which yields an empty scope.
    List<String[]> arguments = commandLineData.getOptionArguments( "-input", InputOptionCommandLineContributor.ID ); //$NON-NLS-1$
    if( arguments == null ) {
      return scope;
    }
    for( String[] asInputArguments : arguments ) {
      // An -input with no argument is ignored.
      if( asInputArguments.length < 1 ) {
        continue;
      }
      // Only the first argument counts, and the suffix test is case-sensitive, so a ".UTLOG" file
      // is not taken.
      String sInputFile = asInputArguments[0];
      // Other -input files are left to the other scope computers.
      if( sInputFile != null && sInputFile.endsWith( IUnitTestingConstants.LOG_FILE_EXTENSION ) ) {
        // Marked handled before the existence check, so a missing log still counts as claimed when
        // the exception is thrown.
        commandLineData.addHandledInputArgument( sInputFile );
        File utlogFile = new File( sInputFile );
        // A missing path or a folder aborts the whole scope computation, not only this entry.
        if( !utlogFile.isFile() ) {
          throw new ScopeComputationException( Messages.getFormatted( Messages.UtlogFileReader_NON_EXISTING_UTLOG_FILE,
            new Object[] { utlogFile.getAbsolutePath() } ) );
        }
        Logger.getLogger().debug( "Unit testing log in scope: " + utlogFile ); //$NON-NLS-1$
        scope.add( new UnitTestingScopeElement( utlogFile ) );
      }
    }
    return scope;
  }
}
