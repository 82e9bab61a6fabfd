/*
 * Collects the testables of setup results whose severity is 2 while a report runs. When the report
 * closes, it writes their project paths, one per line, to a file named by a preference. The
 * factory builds one reporter per service context, and the constructor reads the path once; a null
 * path turns reportResult and closeReport into no-ops. Testables are gathered in a HashSet, so one
 * equal to an earlier one is written once, and lines come out in no fixed order.
 */
package com.ellelia.xtest.cpp.integration.desktop;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.results.ICppSetupResult;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores failed setup results in a txt file
 */
public class SetupResultTextReporter implements IResultReporterService {

  public static class ReporterFactory implements Factory {

    @Override
    public IResultReporterService getService( IParasoftServiceContext context ) {
      return new SetupResultTextReporter( context );
    }
  }

  public SetupResultTextReporter( IParasoftServiceContext context ) {
    // Read once here: only a null property disables the reporter for its whole life, while an
    // empty string still counts as enabled.
    _sFileLocation = context.getPreferences().getProperty( _SETUP_RESULTS_LOCATIONS_FILE_KEY );
  }


  @Override
  public String getId() {
    return getClass().getName();
  }


  @Override
  public void openReport( IControllerInfo controller ) {
    // nothing to do
  }


  /**
   * Stores given result if it is setup result and is failed.
   */
  @Override
  public void reportResult( IResult result, IProgressMonitor monitor ) {
    if( !isEnabled() ) {
      return;
    }

    if( !(result instanceof ICppSetupResult) ) {
      return;
    }

    // The result is cast to SetupResult through Object to reach getSeverity, and only severity 2
    // passes on.
    if( ((SetupResult)(Object)result).getSeverity() != 2 ) {
      return;
    }

    final ITestableInput inputEntity = ((ICppSetupResult)result).getTestable();
    // Only project-file testables are stored; setup results on any other input are dropped without
    // notice.
    if( inputEntity instanceof IProjectFileTestableInput ) {
      _testables.add( (IProjectFileTestableInput)inputEntity );
    }
  }


  @Override
  public void closeReport( IProgressMonitor monitor ) {

    if( !isEnabled() ) {
      return;
    }

    BufferedWriter writer = null;
    try {

      // The file is created or truncated at close time, so an empty set still leaves an empty
      // file; text is written in the native encoding.
      writer = new BufferedWriter( new OutputStreamWriter( Files.newOutputStream( new File( _sFileLocation ).toPath() ),
                                                           EncodingUtil.getNativeEncoding() ) );

      // dump stored paths
      for( IFileTestableInput testable : _testables ) {
        // Each line is the project path, a '/', then the project-relative path, as built by
        // DesktopUtil.
        if( testable instanceof IProjectFileTestableInput ) {
          writer.write( DesktopUtil.getStringRepresentation( (IProjectFileTestableInput)testable ) );
          writer.newLine();
        }
      }
    }
    catch( IOException e ) {
      // A failure to open or write is logged, and the paths not yet written are lost.
      Logger.getLogger().error( e );
    }
    finally {
      if( writer != null ) {
        IOUtil.close( writer );
      }
    }
  }

  //
  // PRIVATE
  //

  private Set<IProjectFileTestableInput> _testables = new HashSet<IProjectFileTestableInput>();
  private final String _sFileLocation;

  private static final String _SETUP_RESULTS_LOCATIONS_FILE_KEY = "cpptest.report.desktop.setup.results.file";

  private boolean isEnabled() {
    return _sFileLocation != null;
  }
}
