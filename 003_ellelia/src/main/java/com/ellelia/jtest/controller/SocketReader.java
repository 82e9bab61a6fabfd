/*
 * Exchanges commands with a host process over a local TCP socket, and each message is written and
 * read as one UTF string via DataOutput.writeUTF and DataInput.readUTF. createLocalSocketReader
 * connects to the port named by the jtest.ide.local.port system property, trying the local host
 * addresses in turn. waitForReleaseSignal announces CONTROLLER_READY, then collects APPLY_PROPERTY
 * key=value pairs until START_ANALYSIS (followed by a run id) or SHUTDOWN, and returns a RunDesc.
 * jobDone reports a finished run back to the host. The socket's read timeout is set to five
 * seconds.
 */
package com.ellelia.jtest.controller;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Low level class for reading from host socket and sending to host socket.
 */
public class SocketReader {

	/**
	 * Applied as the socket timeout in the constructor: a blocking read on the socket that gets no
	 * data for 5 s (5000 ms) throws SocketTimeoutException, which is an IOException.
	 */
	public static final int _DEFAULT_SO_TIMEOUT_IN_SECONDS = 5;

	public static final String LOCALHOST_NAME = "localhost";

	private final Socket _socket;
	private final DataInput _input;
	private final DataOutput _output;

	public SocketReader( Socket socket ) throws IOException {
		this( socket, new DataInputStream( socket.getInputStream() ), new DataOutputStream( socket.getOutputStream() ) );
	}

	public SocketReader( Socket socket, DataInput input, DataOutput output ) throws SocketException {
    _socket = socket;
	  _socket.setSoTimeout( _DEFAULT_SO_TIMEOUT_IN_SECONDS * 1000 );
		_input = input;
		_output = output;
  }

	public static SocketReader createLocalSocketReader() throws IOException {
		return createLocalSocketReader( getLocalHostAddresses(), getPortNumber() );
	}

	/**
	 * Tries the addresses in list order and returns a reader for the first one that connects. Each
	 * failure closes any socket already opened and is logged, and if every address fails the last
	 * exception is rethrown. A null or empty list is rejected with IllegalArgumentException before
	 * any attempt.
	 */
	protected static SocketReader createLocalSocketReader( List<InetAddress> cLocalHost, int iPortNumber ) throws IOException {
		Socket socket = null;
		if( cLocalHost == null || cLocalHost.isEmpty() ) {
			throw new IllegalArgumentException( "No local host address was found!" );
		}
		IOException lastException = null;
		for( InetAddress localHost : cLocalHost ) {
			Logger.getLogger().info(
					"Creating socket and connecting to localhost:" + localHost + " using port:" + iPortNumber );
			try {
				socket = new Socket( localHost, iPortNumber );
				return new SocketReader( socket, new DataInputStream( socket.getInputStream() ), new DataOutputStream( socket.getOutputStream() ) );
			}
			catch( SocketException e ) {
			  closeSocket( socket );
				Logger.getLogger().warn( "Cannot open socket for " + localHost + " Error:" + e.getMessage() );
				lastException = e;
			}
			catch( IOException e ) {
			  closeSocket( socket );
				Logger.getLogger().warn( "Cannot open socket for " + localHost + " Error:" + e.getMessage() );
				lastException = e;
			}
		}
		throw lastException;
	}

	/**
	 * The machine's own host address comes first, then every address bound to the name localhost.
	 * Nothing removes duplicates, so one address can appear, and be tried, twice.
	 */
	protected static List<InetAddress> getLocalHostAddresses() throws UnknownHostException {
		ArrayList<InetAddress> cAddress = new ArrayList<InetAddress>();
		cAddress.add( InetAddress.getLocalHost() );
		cAddress.addAll( Arrays.asList( InetAddress.getAllByName( "localhost" ) ) );
		return cAddress;
	}


	private static int getWaitingEngineTimeoutLog() {
		int waitingEngineTimeout = getWaitingEngineTimeout();
		Logger.getLogger().debug( "Waiting engine timeout is set to:" + waitingEngineTimeout + "[ms]" );
		return waitingEngineTimeout;
	}

	/**
	 * The value is read as seconds, the unit waitForReleaseSignal compares it with; a missing,
	 * blank or non-numeric value gives the 3600 default. Example: "120" ends the wait at the first
	 * KEEP_ALIVE that arrives 121 s or more after waiting began, because elapsed time is truncated
	 * to whole seconds.
	 */
	protected static int getWaitingEngineTimeout() {
		String sWaitingEngineTimeout = System.getProperty( "jtest.waiting.engine.timeout" );
		if( sWaitingEngineTimeout != null && sWaitingEngineTimeout.trim().length() > 0 ) {
			try {
				return Integer.parseInt( sWaitingEngineTimeout );
			}
			catch( NumberFormatException nfe ) {
				Logger.getLogger().warn( nfe );
			}
		}
		// default value 1 hour
		return 60 * 60;
	}

	/**
	 * Sends three UTF strings in order: JOB_DONE, the run id, and the exit code as decimal text,
	 * e.g. "0".
	 */
	public void jobDone( String sRunId, int exitCode ) throws IOException {
		Logger.getLogger().debug( MessageFormat.format( "Sending command: {0}", "JOB_DONE" ) );
		_output.writeUTF( "JOB_DONE" );
		_output.writeUTF( sRunId );
		_output.writeUTF( String.valueOf( exitCode ) );
	}

	public RunDesc waitForReleaseSignal() throws IOException {
		Logger.getLogger().debug( MessageFormat.format( "Sending command: {0}", "CONTROLLER_READY" ) );
		_output.writeUTF( "CONTROLLER_READY" );
		Logger.getLogger().debug(
				MessageFormat.format( "{0} command sent, now we are waiting for {1} command", "CONTROLLER_READY", "START_ANALYSIS" ) );

		String sCommand = null;
		long timeout = getWaitingEngineTimeoutLog();
		long waitingTime = 0l;
		final long startTime = System.currentTimeMillis();
		Map<String, String> settingsMap = new HashMap<String, String>();
		while( true ) {
			// The limit is checked only at the top of the loop, and waitingTime advances only on
			// KEEP_ALIVE. With a silent host, readUTF throws on the socket timeout before this
			// check can fire.
			if( waitingTime > timeout ) {
				Logger.getLogger().debug( "Waiting time exceeded, exiting from application " );
				return RunDesc.shutdownCommand();
			}
			sCommand = _input.readUTF();
			if( "KEEP_ALIVE".equals( sCommand ) ) {
				// keep connection alive.
				waitingTime = ( System.currentTimeMillis() - startTime ) / 1000;
				continue;
			}
			if( "SHUTDOWN".equals( sCommand ) ) {
				Logger.getLogger().debug(
						MessageFormat.format( "Got {0} command, exiting...", sCommand ) );
				return RunDesc.shutdownCommand();
			}
			if( !"APPLY_PROPERTY".equals( sCommand ) ) {
				// START_ANALYSIS or an unknown command ends the waiting
				break;
			}
			// APPLY_PROPERTY is followed by one more string holding key=value. A repeated key
			// keeps its last value.
			String sKeyValue = _input.readUTF();
			Logger.getLogger().debug( MessageFormat.format( "Got {0} command, property to apply: {1}", "APPLY_PROPERTY", sKeyValue ) );
			readProperty( sKeyValue, settingsMap );
		}
		// An unknown command leaves sRunId null and is answered as a shutdown, so only
		// START_ANALYSIS starts a run, together with the settings gathered before it.
		String sRunId = null;
		if( "START_ANALYSIS".equals( sCommand ) ) {
			sRunId = _input.readUTF();
			Logger.getLogger().debug( MessageFormat.format( "Got {0} command for runId={1} and following settings {2}", "START_ANALYSIS", sRunId, settingsMap ) );
		}


		return sRunId != null
				? RunDesc.startAnalysisCommand( sRunId, settingsMap )
				: RunDesc.shutdownCommand();
	}

	/**
	 * Splits at the first '=', so the value may itself contain '='. Example: "a=b=c" stores key
	 * "a" with value "b=c", and "a=" stores an empty value. Text without '=' is logged and
	 * dropped.
	 */
	private static void readProperty( String sCommand, final Map<String, String> settings ) {
		int equalIndex = sCommand.indexOf( "=" );
		if( equalIndex < 0 || equalIndex == sCommand.length() ) {
			Logger.getLogger().warnTrace( MessageFormat.format( "Got unknown command: >{0}<", sCommand ) );
			return;
		}

		String sKey = sCommand.substring( 0, equalIndex );
		String sValue = sCommand.substring( equalIndex + 1 );
		settings.put( sKey, sValue );
	}

	/**
	 * Returns -1 when the property is unset or blank. A set value must be an integer from 1024 to
	 * 65535, otherwise IllegalArgumentException is thrown, e.g. for "80" or "abc".
	 */
	private static int getPortNumber() {
		int portNr = -1;
		String property = System.getProperty( "jtest.ide.local.port" );
		if( property != null && property.trim().length() > 0 ) {
			try {
				portNr = Integer.parseInt( property );
				if( portNr < 1024 || portNr > 65535 ) {
					throw new IllegalArgumentException( MessageFormat.format( "Got invalid port number {0} in property:{1}", property, "jtest.ide.local.port" ) );
				}
			}
			catch( NumberFormatException nfe ) {
				Logger.getLogger().warn( nfe );
				throw new IllegalArgumentException( MessageFormat.format( "Got invalid port number {0} in property:{1}", property, "jtest.ide.local.port" ) );
			}
		}
		return portNr;
	}

	/**
	 * True only when a valid port is configured. An invalid value propagates the
	 * IllegalArgumentException from getPortNumber instead of returning false.
	 */
	public static boolean isWaitingModeOn() {
		return getPortNumber() > 0;
	}

	/**
	 * Closes the output, then the input, then the socket, swallowing each IOException so later
	 * steps still run. Synchronized so that concurrent calls do not interleave.
	 */
	public synchronized void closeConnection() {
		if( _input != null && _output != null ) {
			try {
				( (DataOutputStream)_output ).close();
			}
			catch( IOException e ) {
			}
			try {
				( (DataInputStream)_input ).close();
			}
			catch( IOException e ) {
			}
		}
		closeSocket( _socket );
	}

  private static void closeSocket( Socket socket ) {
    try {
      if( socket != null && !socket.isClosed()) socket.close();
    }
    catch( IOException e ) {
    }
  }

	/**
	 * Result of waitForReleaseSignal. command is either SHUTDOWN, with a null runId and an empty
	 * immutable settings map, or START_ANALYSIS, with the host's run id and the collected
	 * settings. For a started run the map is the same HashMap the reader filled, not a copy.
	 */
	public static final class RunDesc {

		public final String runId;
		public final Map<String, String> settings;
		public final String command;

		private RunDesc( String runId, Map<String, String> settings, String command ) {
			this.runId = runId;
			this.settings = settings;
			this.command = command;
		}

		public boolean isShutdown() {
			return "SHUTDOWN".equals( command );
		}

		public static RunDesc shutdownCommand() {
			return new RunDesc( null, Collections.<String, String> emptyMap(), "SHUTDOWN" );
		}

		public static RunDesc startAnalysisCommand( String sRunId, Map<String, String> settingsMap ) {
			return new RunDesc( sRunId, settingsMap, "START_ANALYSIS" );
		}
	}

}
