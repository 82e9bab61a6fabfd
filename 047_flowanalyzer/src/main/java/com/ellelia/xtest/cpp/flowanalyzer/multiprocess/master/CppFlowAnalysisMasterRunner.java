package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.slave.CppFlowAnalysisSlave;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.results.api.IResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Runs the analysis of source files in a slave process and collects its results: the files are
 * given on the command line of the slave, or handed to it one by one through a socket.
 */
public class CppFlowAnalysisMasterRunner {

  private static final int _ACCEPT_TIMEOUT = 10 * 60 * 1000;

  private final CppFlowAnalysisMasterDataProvider _dataProvider;
  private final Map<File, IFileTestableInput> _inputsMap;
  private final Properties _preferences;
  private final String _sElementId;

  /**
   * @param sElementId the id of the data of the analyzed file, null for a slave analyzing several
   */
  public CppFlowAnalysisMasterRunner( CppFlowAnalysisMasterDataProvider dataProvider, Map<File, IFileTestableInput> inputsMap,
                                      Properties preferences, String sElementId ) {
    _dataProvider = dataProvider;
    _inputsMap = inputsMap;
    _preferences = preferences;
    _sElementId = sElementId;
  }

  /**
   * Analyzes the files in a slave; a slave that fails gives no results (it is logged).
   */
  public List<IResult> performAnalysis( Collection<ISourceFileScope> files ) {
    File output = new File( _dataProvider.getDirectory(), "results_" + ( _sElementId == null ? "all" : _sElementId ) + ".dat" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    output.delete();
    List<File> locations = new ArrayList<File>();
    for( ISourceFileScope file : files ) {
      locations.add( file.getFileLocation() );
    }
    CppFlowAnalysisSlaveProcessCommand command =
      CppFlowAnalysisSlaveProcessCommand.forAnalysis( _dataProvider.getSessionDataDir(), output, locations );
    try {
      Process process = startSlave( command, null );
      int exitCode = process.waitFor();
      if( exitCode != 0 || !output.exists() ) {
        Logger.getLogger().warn( "Flow analysis slave ended with " + exitCode + " for " + locations ); //$NON-NLS-1$ //$NON-NLS-2$
        return new ArrayList<IResult>();
      }
      try( InputStream stream = new BufferedInputStream( new FileInputStream( output ) ) ) {
        return readResults( stream );
      }
    } catch( IOException | ClassNotFoundException e ) {
      Logger.getLogger().error( e );
    } catch( InterruptedException e ) {
      Thread.currentThread().interrupt();
    }
    return new ArrayList<IResult>();
  }

  /**
   * Hands the files one by one to a slave through a socket until none is left; the slave sends
   * back the results of each file. Only a peer that first sends the token handed to the slave gets
   * files.
   */
  public List<IResult> performAnalysisSocket( FilesToTestProvider files, IConsole console ) {
    List<IResult> results = new ArrayList<IResult>();
    try( ServerSocket server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
      server.setSoTimeout( _ACCEPT_TIMEOUT );
      String sToken = UUID.randomUUID().toString();
      Process process = startSlave( CppFlowAnalysisSlaveProcessCommand.forSocketAnalysis( _dataProvider.getSessionDataDir(),
                                                                                         server.getLocalPort() ), sToken );
      try( Socket socket = server.accept() ) {
        if( !sToken.equals( new DataInputStream( socket.getInputStream() ).readUTF() ) ) {
          throw new IOException( "A peer other than the flow analysis slave connected" ); //$NON-NLS-1$
        }
        DataOutputStream out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
        ObjectInputStream in = null;
        for( ISourceFileScope file = files.next(); file != null; file = files.next() ) {
          if( console != null ) {
            console.writeln( "Checking: " + ScopeUtil.getSourceFileDisplayName( file ) ); //$NON-NLS-1$
          }
          out.writeUTF( file.getFileLocation().getAbsolutePath() );
          out.flush();
          if( in == null ) {
            in = new ObjectInputStream( new BufferedInputStream( socket.getInputStream() ) );
          }
          results.addAll( readResults( in ) );
        }
        out.writeUTF( "" ); //$NON-NLS-1$
        out.flush();
      }
      process.waitFor();
    } catch( IOException | ClassNotFoundException e ) {
      Logger.getLogger().error( e );
    } catch( InterruptedException e ) {
      Thread.currentThread().interrupt();
    }
    return results;
  }

  private Process startSlave( CppFlowAnalysisSlaveProcessCommand command, String sToken ) throws IOException {
    List<String> commandLine = new SlaveProcessCommandBuilder( _dataProvider.getSessionDataDir() )
      .buildSlaveProcessCommand( CppFlowAnalysisSlave.class.getName(), command );
    Logger.getLogger().debug( "Starting flow analysis slave: " + commandLine ); //$NON-NLS-1$
    ProcessBuilder builder = new ProcessBuilder( commandLine );
    if( sToken != null ) {
      builder.environment().put( CppFlowAnalysisSlaveProcessCommand.ENV_TOKEN, sToken );
    }
    builder.redirectErrorStream( true );
    builder.redirectOutput( ProcessBuilder.Redirect.appendTo( new File( _dataProvider.getDirectory(), "slaves.log" ) ) ); //$NON-NLS-1$
    return builder.start();
  }

  @SuppressWarnings( "unchecked" )
  private static List<IResult> readResults( InputStream stream ) throws IOException, ClassNotFoundException {
    ObjectInputStream input = stream instanceof ObjectInputStream ? (ObjectInputStream)stream : new ObjectInputStream( stream );
    return (List<IResult>)input.readObject();
  }

  public Map<File, IFileTestableInput> getInputsMap() {
    return _inputsMap;
  }

  public Properties getPreferences() {
    return _preferences;
  }
}
