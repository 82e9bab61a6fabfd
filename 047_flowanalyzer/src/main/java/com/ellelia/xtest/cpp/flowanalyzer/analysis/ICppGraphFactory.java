package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;

import java.io.File;

/**
 * Builds the control flow graphs of a source file from the IL dump the C/C++ parser wrote for it.
 */
public interface ICppGraphFactory {

  /**
   * @param sourceFile the source file
   * @param ilDataFile the IL dump of the source file
   * @param macrosDataFile the macro expansion data of the source file
   * @throws FatalGraphCreationException when no graph of the file can be built
   */
  IGraphCreationResult[] create( ISourceFileScope sourceFile, File ilDataFile, File macrosDataFile )
    throws FatalGraphCreationException;

  /**
   * Forgets what earlier builds cached; with a new session also the language elements created.
   */
  void clearCaches( boolean bNewSession );
}
