package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;

import java.io.File;
import java.util.Map;

/**
 * Builds the graphs of the source files in this process.
 */
public class LocalCppGraphFactory implements ICppGraphFactory {

  private final Map<File, IFileTestableInput> _inputsMap;

  public LocalCppGraphFactory( Map<File, IFileTestableInput> inputsMap ) {
    _inputsMap = inputsMap;
  }

  @Override
  public IGraphCreationResult[] create( ISourceFileScope sourceFile, File ilDataFile, File macrosDataFile )
    throws FatalGraphCreationException
  {
    File location = sourceFile.getFileLocation();
    if( location == null ) {
      throw new FatalGraphCreationException( "Source file without location: " + sourceFile.getName() ); //$NON-NLS-1$
    }
    // Inputs may be keyed by the file as given or by its absolute form, so both are tried. A miss
    // is only logged and the graphs are still built. A null map skips the check.
    if( _inputsMap != null && !_inputsMap.containsKey( location ) && !_inputsMap.containsKey( location.getAbsoluteFile() ) ) {
      Logger.INSTANCE.debug( "Building graphs of a file outside the analyzed inputs: " + location ); //$NON-NLS-1$
    }
    return new GraphProducer( ilDataFile, location ).produce();
  }

  @Override
  public void clearCaches( boolean bNewSession ) {
    // Cached types are dropped only for a new session; otherwise this method clears nothing.
    if( bNewSession ) {
      CppGeneralTypeFactory.clearCaches();
    }
  }
}
