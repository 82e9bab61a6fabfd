package com.ellelia.xtest.cpp.flowanalyzer.multiprocess;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a slave process of the flow analyzer is asked to do, as passed on its command line: build
 * the graphs of a source file, or analyze the graphs of source files (given on the command line or
 * one by one through a socket). The data of the session (settings, scope, prescan data) is in the
 * session directory.
 */
public class CppFlowAnalysisSlaveProcessCommand {

  public static final String MODE_GRAPHS = "graphs"; //$NON-NLS-1$
  public static final String MODE_ANALYSIS = "analysis"; //$NON-NLS-1$
  /**
   * The environment variable (not the command line, which other users can read) with the token a
   * slave sends first through the socket of the master.
   */
  public static final String ENV_TOKEN = "FLOW_ANALYSIS_SLAVE_TOKEN"; //$NON-NLS-1$

  private static final String _OPT_MODE = "-mode"; //$NON-NLS-1$
  private static final String _OPT_SESSION = "-session"; //$NON-NLS-1$
  private static final String _OPT_OUTPUT = "-output"; //$NON-NLS-1$
  private static final String _OPT_PORT = "-port"; //$NON-NLS-1$
  private static final String _OPT_SOURCE = "-source"; //$NON-NLS-1$
  private static final String _OPT_IL_DATA = "-ildata"; //$NON-NLS-1$
  private static final String _OPT_FILES = "-files"; //$NON-NLS-1$

  private final String _sMode;
  private final File _sessionDataDir;
  private final File _outputFile;
  private final int _port;
  private final File _sourceFile;
  private final File _ilDataFile;
  private final List<File> _files;

  private CppFlowAnalysisSlaveProcessCommand( String sMode, File sessionDataDir, File outputFile, int port, File sourceFile,
                                              File ilDataFile, List<File> files ) {
    _sMode = sMode;
    _sessionDataDir = sessionDataDir;
    _outputFile = outputFile;
    _port = port;
    _sourceFile = sourceFile;
    _ilDataFile = ilDataFile;
    _files = files;
  }

  /**
   * Analysis of the given source files; the results are written to the output file.
   */
  public static CppFlowAnalysisSlaveProcessCommand forAnalysis( File sessionDataDir, File outputFile, List<File> files ) {
    return new CppFlowAnalysisSlaveProcessCommand( MODE_ANALYSIS, sessionDataDir, outputFile, -1, null, null, files );
  }

  /**
   * Analysis of the source files the master sends through the socket of the port; the results go
   * back through the socket.
   */
  public static CppFlowAnalysisSlaveProcessCommand forSocketAnalysis( File sessionDataDir, int port ) {
    return new CppFlowAnalysisSlaveProcessCommand( MODE_ANALYSIS, sessionDataDir, null, port, null, null,
                                                   Collections.<File>emptyList() );
  }

  /**
   * Building the graphs of the source file from its IL data; the graphs are written to the output
   * file.
   */
  public static CppFlowAnalysisSlaveProcessCommand forGraphs( File sessionDataDir, File sourceFile, File ilDataFile,
                                                              File outputFile ) {
    return new CppFlowAnalysisSlaveProcessCommand( MODE_GRAPHS, sessionDataDir, outputFile, -1, sourceFile, ilDataFile,
                                                   Collections.<File>emptyList() );
  }

  /**
   * Reads the command from the arguments of the slave.
   *
   * @throws IllegalArgumentException for arguments of no command
   */
  public static CppFlowAnalysisSlaveProcessCommand parse( String[] args ) {
    String sMode = null;
    File session = null;
    File output = null;
    File source = null;
    File ilData = null;
    int port = -1;
    List<File> files = new ArrayList<File>();
    for( int i = 0; i < args.length; i++ ) {
      String sArg = args[i];
      if( _OPT_FILES.equals( sArg ) ) {
        for( i++; i < args.length; i++ ) {
          files.add( new File( args[i] ) );
        }
        break;
      }
      if( i + 1 >= args.length ) {
        throw new IllegalArgumentException( "Missing value of " + sArg ); //$NON-NLS-1$
      }
      String sValue = args[++i];
      if( _OPT_MODE.equals( sArg ) ) {
        sMode = sValue;
      } else if( _OPT_SESSION.equals( sArg ) ) {
        session = new File( sValue );
      } else if( _OPT_OUTPUT.equals( sArg ) ) {
        output = new File( sValue );
      } else if( _OPT_PORT.equals( sArg ) ) {
        port = Integer.parseInt( sValue );
      } else if( _OPT_SOURCE.equals( sArg ) ) {
        source = new File( sValue );
      } else if( _OPT_IL_DATA.equals( sArg ) ) {
        ilData = new File( sValue );
      } else {
        throw new IllegalArgumentException( "Unknown option: " + sArg ); //$NON-NLS-1$
      }
    }
    if( session == null || !( MODE_GRAPHS.equals( sMode ) || MODE_ANALYSIS.equals( sMode ) ) ) {
      throw new IllegalArgumentException( "A mode (" + MODE_GRAPHS + " or " + MODE_ANALYSIS //$NON-NLS-1$ //$NON-NLS-2$
                                          + ") and a session directory are required" ); //$NON-NLS-1$
    }
    if( MODE_GRAPHS.equals( sMode ) && ( source == null || ilData == null || output == null ) ) {
      throw new IllegalArgumentException( "Building graphs requires the source, IL data and output files" ); //$NON-NLS-1$
    }
    if( MODE_ANALYSIS.equals( sMode ) && port < 0 && output == null ) {
      throw new IllegalArgumentException( "Analysis requires an output file or a port" ); //$NON-NLS-1$
    }
    return new CppFlowAnalysisSlaveProcessCommand( sMode, session, output, port, source, ilData, files );
  }

  /**
   * Returns the arguments the slave is started with.
   */
  public List<String> getCommandLine() {
    List<String> result = new ArrayList<String>();
    add( result, _OPT_MODE, _sMode );
    add( result, _OPT_SESSION, _sessionDataDir.getAbsolutePath() );
    if( _outputFile != null ) {
      add( result, _OPT_OUTPUT, _outputFile.getAbsolutePath() );
    }
    if( _port >= 0 ) {
      add( result, _OPT_PORT, String.valueOf( _port ) );
    }
    if( _sourceFile != null ) {
      add( result, _OPT_SOURCE, _sourceFile.getAbsolutePath() );
    }
    if( _ilDataFile != null ) {
      add( result, _OPT_IL_DATA, _ilDataFile.getAbsolutePath() );
    }
    if( !_files.isEmpty() ) {
      result.add( _OPT_FILES );
      for( File file : _files ) {
        result.add( file.getAbsolutePath() );
      }
    }
    return result;
  }

  private static void add( List<String> result, String sOption, String sValue ) {
    result.add( sOption );
    result.add( sValue );
  }

  public String getMode() {
    return _sMode;
  }

  public File getSessionDataDir() {
    return _sessionDataDir;
  }

  public File getOutputFile() {
    return _outputFile;
  }

  public int getPort() {
    return _port;
  }

  public File getSourceFile() {
    return _sourceFile;
  }

  public File getIlDataFile() {
    return _ilDataFile;
  }

  public List<File> getFiles() {
    return _files;
  }
}
