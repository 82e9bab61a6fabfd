package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.graphbuilder;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.ICppGraphFactory;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental.CppLanguagePersistentCache;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master.SlaveProcessCommandBuilder;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.slave.CppFlowAnalysisSlave;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.incremental.CompactClassSerializationPolicy;
import com.ellelia.xtest.flowanalysis.repository.CfgSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Builds the graphs of each source file in a slave process. The slave writes the graphs to a file
 * and their language elements to a cache of the file; the master reads both back.
 */
public class MultiprocessCppGraphFactory implements ICppGraphFactory {

  private final File _sessionDataDir;
  private final Collection<IFileTestableInput> _inputs;
  private final Properties _preferences;

  public MultiprocessCppGraphFactory( File sessionDataDir, Collection<IFileTestableInput> inputs, Properties preferences ) {
    _sessionDataDir = sessionDataDir;
    _inputs = inputs;
    _preferences = preferences;
  }

  /**
   * Returns the directory of the graphs of the source file written by its slave.
   */
  public static File getGraphsDirectory( File sessionDataDir, File sourceFile ) {
    // The hash of the absolute path keeps same-named files of different folders apart. A negative
    // hash prints in two's complement, e.g. a hash of -1 gives "a.cpp_ffffffff".
    String sName = sourceFile.getName() + '_' + Integer.toHexString( sourceFile.getAbsolutePath().hashCode() );
    return new File( new File( sessionDataDir, "multiprocess_graphs" ), sName ); //$NON-NLS-1$
  }

  /**
   * Returns the serializer of the graphs of a slave: language elements go to the cache of the
   * directory.
   */
  public static ElementSerializer createSerializer( CppLanguagePersistentCache languageCache ) {
    // The slave writes with this serializer and the master reads with it, so both sides must build
    // it here for deserialize to accept what serialize wrote.
    return new ElementSerializer( new CfgSerializationPolicy( languageCache.getSerializationPolicy() ),
                                  new CompactClassSerializationPolicy( MultiprocessCppGraphFactory.class.getClassLoader() ) );
  }

  /**
   * Opens the language cache of a graphs directory.
   */
  public static CppLanguagePersistentCache openLanguageCache( File graphsDirectory ) throws IOException {
    // Opened by both the slave and the master on the same directory, so language elements the
    // slave stored are found when the graphs are read back.
    JcsRepositoryGroup group = new JcsRepositoryGroup( "c++test", ICppTestToolConstants.CPPTEST_TOOL_VERSION, graphsDirectory ); //$NON-NLS-1$
    return new CppLanguagePersistentCache( group, new CompactClassSerializationPolicy( MultiprocessCppGraphFactory.class.getClassLoader() ) );
  }

  @Override
  public IGraphCreationResult[] create( ISourceFileScope sourceFile, File ilDataFile, File macrosDataFile )
    throws FatalGraphCreationException
  {
    File directory = getGraphsDirectory( _sessionDataDir, sourceFile.getFileLocation() );
    File output = new File( directory, "graphs.dat" ); //$NON-NLS-1$
    // The directory must exist before the log is appended to it and the slave writes there. The
    // old output is deleted so the exists check below sees only this run.
    directory.mkdirs();
    output.delete();
    CppFlowAnalysisSlaveProcessCommand command =
      CppFlowAnalysisSlaveProcessCommand.forGraphs( _sessionDataDir, sourceFile.getFileLocation(), ilDataFile, output );
    try {
      List<String> commandLine = new SlaveProcessCommandBuilder( _sessionDataDir )
        .buildSlaveProcessCommand( CppFlowAnalysisSlave.class.getName(), command );
      ProcessBuilder builder = new ProcessBuilder( commandLine );
      builder.redirectErrorStream( true );
      // The log is appended, so it keeps the output of earlier slaves of the same file.
      builder.redirectOutput( ProcessBuilder.Redirect.appendTo( new File( directory, "slave.log" ) ) ); //$NON-NLS-1$
      // Waits with no time limit.
      int exitCode = builder.start().waitFor();
      if( exitCode != 0 || !output.exists() ) {
        throw new FatalGraphCreationException( "Graph building slave ended with " + exitCode + ": " + sourceFile.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      CppLanguagePersistentCache languageCache = openLanguageCache( directory );
      try {
        return (IGraphCreationResult[])createSerializer( languageCache ).deserialize( Files.readAllBytes( output.toPath() ) );
      } finally {
        languageCache.close();
      }
    } catch( IOException | ClassNotFoundException e ) {
      throw new FatalGraphCreationException( e );
    } catch( InterruptedException e ) {
      // Restores the interrupt flag that InterruptedException cleared, then fails.
      Thread.currentThread().interrupt();
      throw new FatalGraphCreationException( e );
    }
  }

  /**
   * Writes the graphs a slave built.
   */
  public static void writeResults( IGraphCreationResult[] results, File output, CppLanguagePersistentCache languageCache )
    throws IOException
  {
    // An array is always Serializable, so the cast cannot fail; the master reads this file with
    // deserialize in create.
    Files.write( output.toPath(), createSerializer( languageCache ).serialize( (Serializable)results ) );
  }

  @Override
  public void clearCaches( boolean bNewSession ) {
    // Type caches are kept between calls of one session and are cleared only when a new session
    // starts.
    if( bNewSession ) {
      CppGeneralTypeFactory.clearCaches();
    }
  }

  public Collection<IFileTestableInput> getInputs() {
    return _inputs;
  }

  public Properties getPreferences() {
    return _preferences;
  }
}
