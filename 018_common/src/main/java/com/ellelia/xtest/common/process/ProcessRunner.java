package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.math.NumberUtil;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Convenience class for starting processes. The process is started in separated
 * thread, creates two threads: first for processing standard error, second for
 * processing standard out.
 */
public class ProcessRunner
   extends Thread 
{

  //------------------------------------------------------------------------------------
  // data members

  /** upper limit for the command length */
  private static final int _MAX_CMD_LENGTH = 
    UInteger.parseInt( 
      System.getProperty("com.ellelia.xtest.common.process.maxcmdlength"), 32000);
    
  /**
   * Serializes process creation across all runner instances, so only one createProcess call,
   * including any response file write, runs at a time in this JVM.
   */
  private static final Object _LOCK = new Object();

  /** Currently run process id */
  private String _sJobId = null;
  /** Eventual run dir */
  private String _sRunDir = null;
  /** Eventual environment */
  private String [] _asEnvironment = null;
  /** return value */
  private int  _exitCode = 0;
  /** Eventual exception thrown during starting of the process. */
  private IOException _exceptionThrown = null;
  /** the command line */
  private String [] _asCmdline = null;
  /** running status flag */
  private boolean _bIsRunning = false;
  /** flag used in the kill() method, ensuring the run() method breaks */
  private boolean _bDoBreak = false;
  /** process monitors */
  private List<IProcessMonitor> _processMonitors = null;
  /** adapted process */
  private IParasoftProcess _adaptedProcess = null;
  /** Process */
  protected Process _theProcess = null;
  /** Process execution status monitor. */
  private ProcessStatusMonitor _processStatusMonitor = null;
  /** Link to the streams proxy of the process. */
  private ProcessRunnerStreamsProxy _streamsProxy = null;
  /** Flag determinating weither commands will be interpreted or passed directly */
  private final boolean _passCommandArrayDirectly;
  /** Process run start. */
  private long _processStart = 0;
  /** Process timeout. */
  private long _timeout = 0;
  /** Flag determinating weither the process timeouted. */
  private boolean _timeouted = false;
  /** Encoding used by stdin/stdout streams. */
  private String _sProcessOutputEncoding = null;
  /** Input stream to be put to the process' std in. */
  private InputStream _iStream = null;
  /** Response file action */
  private File _responseFile = null;
  /**
   * Prepended to the response file path. With option concat off, it is passed as a separate
   * argument instead.
   */
  private String _respFilePrefix = "@";
  private boolean _useEolEnding = false;
  private boolean _respFileOptionConcat = true;
  /** Encoding of response file */
  private Charset _respFileEncoding = null;
  /** Flag saying if IOException should be logged with WARN level */
  private boolean _logExceptionIfCannotStartProcess = true;
  /**
   * When null, processForDisplay falls back to CommandLineUtil.anonymizeArrayArgs for the logged
   * command line. It is used only for logging; the real command line is never mapped.
   */
  private Function<String, String> _cmdLineArgsMapper = null;
  
  /**
   * Guards finalizeProcessOnce. Both run() and kill() reach finalization, but processDone and the
   * exit notification must happen only once.
   */
  private final AtomicBoolean _finalized = new AtomicBoolean(false);

  /** Polling period for <the>safely</the> kill, in milliseconds. */
  private static final int SAFELY_KILL_PROBE_PERIOD = 50;
  /** Timeout for <the>safely</the> kill, in milliseconds. */
  private static final int SAFELY_KILL_TIMEOUT = 5000;

  /** Exit code of the failed process */
  private static final int EXIT_CODE_FAILED = -1;

  /** Maximum number of bytes read from _iStream */
  private static final int MAX_ISTREAM_BUF = 4096;

  /**
   * Used as the argument separator inside the response file when useEolEnding() was called.
   */
  private static final String _LINE_SEPARATOR = System.getProperty("line.separator");
  
  //------------------------------------------------------------------------------------
  // initialization

  /**
   * Creates new demon, to run the specified command.
   *
   * @param sJobId
   *    Job identifier of the command started (for traces).
   * @param asCmdline
   *    The command line to execute as the command array containing program
   *    executable and command parameters.
   */
  public ProcessRunner( String sJobId, String [] asCmdline )
  {
    this( sJobId, asCmdline, false );
  }

  /**
   * Creates new demon, to run the specified command.
   *
   * @param sJobId
   *    Job identifier of the command started (for traces).
   * @param asCmdline
   *    The command line to execute as the command array containing program
   *    executable and command parameters.
   * @param passCommandArrayDirectly
   *    Flag if {@link CommandLineUtil} should not be used to parse the command array.
   *    In that case the command array items are used directly.
   */
  public ProcessRunner( String sJobId, String [] asCmdline, boolean passCommandArrayDirectly )
  {
    this( sJobId, asCmdline, passCommandArrayDirectly, true );
  }

  public ProcessRunner( String sJobId, String [] asCmdline, boolean passCommandArrayDirectly, boolean bStreamCollecting )
  {
    // Naming the thread after the job id lets log lines and the "already finalized" debug message
    // be traced to a job.
    super( new StringBuilder("ProcessRunner - ").append( sJobId ).toString() );

    _passCommandArrayDirectly = passCommandArrayDirectly;
    _asCmdline = asCmdline;
    _sJobId = sJobId;

    // init monitor framework
    _processMonitors = new ArrayList<IProcessMonitor>();
    // Created eagerly so that getStreamsProxy() and notifyMonitors work before the process starts,
    // and also when it fails to start.
    _streamsProxy = new ProcessRunnerStreamsProxy( bStreamCollecting );
  }


  //------------------------------------------------------------------------------------
  /**
   * Returns job identifier specified in the constructor.
   * @return Job identifier.
   * @see #ProcessRunner(String,String[])
   */
  public String getJobId()
  {
    return _sJobId;
  }

  /**
   * Returns the command line passed to the constructor.
   *
   * @return the command line.
   * @see #ProcessRunner(String,String[])
   */
  public final String [] getCmdline()
  {
    return _asCmdline;
  }

  /**
   * Sets the process run directory.
   *
   * @param sRunDir
   *    Run directory.
   */
  public void setRunDir( String sRunDir )
  {
    _sRunDir  = sRunDir;
  }

  /**
   * Gets the process run directory.
   *
   * @return Run directory.
   */
  public String getRunDir()
  {
    return _sRunDir;
  }

  /**
   * Sets the environment the process started in.
   * @param asEnvironment Environment to pass to the exec().
   */
  public void setEnvironment( String [] asEnvironment )
  {
    _asEnvironment = NativeEnvironment.filterOutEnvVarDuplicates( asEnvironment );
  }

  /**
   * Returns the environment the process was to be started in.
   *
   * @return Environment passed to the exec().
   */
  public String [] getEnvironment()
  {
    return _asEnvironment;
  }

  /**
   * Returns the new process exit value. This method assumes that the process
   * has exited.
   *
   * @return Exit code or -1 if exit code can not be set due to an exception thrown.
   * @see #getExceptionThrown
   */
  public int getExitCode()
  {
    return _exitCode;
  }

  /**
   * Returns eventual exception thrown during process starting.
   * @return Exception thrown or <code>null</code> if process was started
   * successfully.
   */
  public IOException getExceptionThrown()
  {
    return _exceptionThrown;
  }

  //------------------------------------------------------------------------------------
  /**
   * Returns information whether the thread is alive.
   * @return <code>true</code> if the thread is alive, <code>false</code> otherwise.
   */
  public final boolean isRunning()
  {
    return _bIsRunning;
  }

  /**
   * Returns {@code true} if process was timeouted.
   * 
   * @return <code>true</code> when process was interrupted after elapsin its time limit
   *    defined with the {@link #setTimeout(long)} method.
   */
  public boolean wasTimeouted() {
    return _timeouted;
  }

  /**
   * Registers timeout value for the process being runned.
   * @param timeout Timeout value to set [ms].
   */
  public final void setTimeout( long timeout ) {
    _timeout = timeout;
  }

  /**
   * Returns worker process the monitors can listen on.
   * @return Process being runned.
   */
  public IParasoftProcess getProcess()
  {
    return _adaptedProcess;
  }

  /**
   * Returns streams proxy of the process.
   * @return Streams proxy of the process.
   */
  public final IParasoftStreamsProxy getStreamsProxy()
  {
    return _streamsProxy;
  }

  /**
   * Adds a monitor to list of listeners.
   * @param monitor Monitor to register.
   */
  public void addProcessMonitor( IProcessMonitor monitor )
  {
    // Duplicates are rejected so a monitor is never notified twice for the same start or exit.
    if( _processMonitors.contains( monitor )) {
      Logger.getLogger().warn( "Process monitor already registered." );
      return;
    }
    _processMonitors.add( monitor );
  } // addProcessMonitor()

  /**
   * Removes a monitor from list of listeners.
   * @param monitor Monitor to unregister.
   */
  public void removeProcessMonitor( IProcessMonitor monitor )
  {
    if( _processMonitors.contains( monitor )) {
      _processMonitors.remove( monitor );
    } else {
      Logger.getLogger().warn( "Process monitor was not registered." );
    }
  } // removeProcessMonitor()


  //------------------------------------------------------------------------------------
  /**
   * Starts the command demon. It starts process, redirects stderr stream and
   * waits for process exit. After process exited:<br>
   * - sets the {@link #getExitCode() exit code},<br>
   * - sets {@link #isRunning() running status} to <code>false</code><br>
   * - notifies all monitors about
   * {@link com.ellelia.xtest.common.process.IProcessMonitor#processExited(String,int) process exit}.
   */
  @Override
  public void run()
  {
    try {
      run( _MAX_CMD_LENGTH );
    }
    catch( Throwable t ) {
      Logger.getLogger().error( t );
    }
  } // run()

  /**
   * A negative maxCmdLength disables the response file switch in createProcess. Any failure is
   * logged rather than thrown, and the finally block always finalizes and clears the running flag.
   */
  public void run( int maxCmdLength )
  {
    try {
      //set the running status at beginning of the run
      setRunning( true );

      // process is created
      boolean processCreated = false;
      
      // createProcess runs under the class-wide lock. Monitors are notified and supervision starts
      // only after the lock is released, so a long-running process does not block other runners.
      synchronized (_LOCK) {
        processCreated = createProcess( maxCmdLength );
      }
      if( processCreated ) {
        // signal process started if created succesfully
        notifyMonitorsProcessStart();
        
        // perform watchdog and exit value reading
        superviseExecution();
      }
    }
    catch( Throwable throwable ) {
      // Finalization runs even when creation failed. In that case monitors still get
      // processExited, with EXIT_CODE_FAILED when an IOException occurred, or with 0 when the
      // command line was empty.
      Logger.getLogger().error( throwable );
    }
    finally {
      // cleanup
      // process is finalized and exit value is set here if superviseExecution ends
      // due to InterruptedException
      finalizeProcessOnce();
      //set the running status at end of the run
      setRunning( false );
    }
  } // run()

  //------------------------------------------------------------------------------------
  /**
   * Kills the process. Process is terminated through the adapted process.
   * @param bSafelyKill if <code>true</code>, waits a while for the supervising loop to break
   */
  public void kill( boolean bSafelyKill )
  {
    // This does nothing before the process exists or after processDone has cleared the adapter.
    if( _adaptedProcess == null ) return;

    _adaptedProcess.terminate();
    // superviseExecution watches this flag, stops its loop, and resets the flag to false. The
    // safe-kill wait below relies on that reset as its acknowledgement.
    _bDoBreak = true;

    boolean bAcknowledged = false;
    // <the>safely</the> kill
    if( bSafelyKill ) {

      long lTime = System.currentTimeMillis();
      // This polls every 50 ms for up to 5000 ms, so it waits at most about 100 probes. An
      // interrupt is only logged and the wait continues.
      do {
        if( !_bDoBreak ) {
          bAcknowledged = true;
          break;
        }
        try {
          Thread.sleep( Long.valueOf( SAFELY_KILL_PROBE_PERIOD ));
        }
        catch( InterruptedException ie ) {
          Logger.getLogger().warn( ie );
        }
      } while( (System.currentTimeMillis() - lTime) < SAFELY_KILL_TIMEOUT );

    }

    // enforced process finalization, unless the runner thread finalizes after joining the readers
    if( !bAcknowledged && Thread.currentThread() != this ) {
      if( !processExited() ) {
        setExitCode( EXIT_CODE_FAILED );
      }
      finalizeProcessOnce();
    }

    notifyMonitors( Messages.MSG_PROCESS_KILLED, "RUNNER" );
  } // kill()


  /**
   * The check and the set happen together under the lock, so exactly one caller proceeds.
   * processDone and the exit notification run outside the lock.
   */
  private void finalizeProcessOnce() {
    synchronized (_finalized) {
      if (_finalized.get()) {
        Logger.getLogger().debug("Process " + this.getName() + " was already finalized");
        return;
      }
      _finalized.set(true);
    }
    
    processDone();
    // signal process done at the end
    notifyMonitorsProcessExit( getExitCode() );
  }

  public void setCmdArgumentsDisplayProcessor(Function<String, String> cmdArgsMapper) {
    this._cmdLineArgsMapper = cmdArgsMapper;
  }
  
  public void setProcessOutputEncoding(String sEncoding)
  {
    _sProcessOutputEncoding = sEncoding;
  }

  public String getProcessOutputEncoding()
  {
    return _sProcessOutputEncoding;
  }

  /**
   * Method converts given command line [program, parameter1, parameter2, ..] to correct
   * format on Windows systems. Linux/UNIX systems each parameter is separate string.
   *
   * @param asCommandLine
   *    Command to be run. It needn't be trimmed.
   * @return
   *    Converted command line to correct format for current operating system.
   * @see CommandLineUtil#patchString
   */
  public static String [] systemCmdLineConverter( String [] asCommandLine ) 
  {
    // On non-Windows systems the same array is returned unchanged. On Windows, a new array is
    // built with blank entries dropped and every element trimmed and patched.
    if( !SystemInfoUtil.isWindowsOS() ){
      return asCommandLine;
    }

    List<String> resultList = new ArrayList<String>();
    for( String element : asCommandLine ) {
      String sCommand = element.trim();
      
      if( !sCommand.isEmpty() ) {
        resultList.add( CommandLineUtil.patchString( sCommand, true ));
      }
    }
    String [] asRet = new String[resultList.size()];
    return resultList.toArray( asRet );
  }

  public void setLogExceptionIfCannotStartProcess( boolean bLogException ) {
    _logExceptionIfCannotStartProcess = bLogException;
  }

  //------------------------------------------------------------------------------------
  // protected methods

  /**
   * Sets process exit code.
   * @param exitCode Process exit code.
   */
  protected void setExitCode(int exitCode)
  {
    _exitCode = exitCode;
  }

  /**
   * Sets the exception thrown.
   * @param exceptionThrown Exception thrown during starting the process.
   */
  protected void setExceptionThrown(IOException exceptionThrown)
  {
    _exceptionThrown = exceptionThrown;
  }

  /**
   * Sets the running status.
   * @param bFlag Running status to set.
   */
  protected final void setRunning( boolean bFlag ) {
    _bIsRunning = bFlag;
  }


  /**
   * Notifies all monitors about process start.
   * @see com.ellelia.xtest.common.process.IProcessMonitor
   */
  protected void notifyMonitorsProcessStart()
  {
    int size = _processMonitors.size();
    if( size <= 0 ) return;

    IProcessMonitor monitor = null;
    for( int i = 0; i < size; i++ ) {
      monitor = _processMonitors.get( i );
      monitor.processStarted( getJobId() );
    }
  } // notifyMonitorsProcessStart()

  //------------------------------------------------------------------------------------
  /**
   * Notifies all monitors about process end.
   * @see com.ellelia.xtest.common.process.IProcessMonitor
   */
  protected void notifyMonitorsProcessExit( int exitCode )
  {
    int size = _processMonitors.size();
    if( size <= 0 ) return;

    IProcessMonitor monitor = null;
    for( int i = 0; i < size; i++ ) {
      monitor = _processMonitors.get( i );
      monitor.processExited( getJobId(), exitCode );
    }
  } // notifyMonitorsProcessExit

  /**
   * Pass the given stream to the process stdin. It is the caller's
   * responsibility to close the stream after the process finishes.
   * 
   * @param iStream Stream to pass to process.
   */
  public void setProcessInput( InputStream iStream ) {
    _iStream = iStream;
  } // setProcessInput()
  
  /**
   * Returns the stream passed to the process in the {@link #setProcessInput(InputStream)}
   * method.
   * 
   * @return Stream passed to the process stdin.
   */
  public InputStream getProcessInput() {
    return _iStream;
  }

  /**
   * Pass run parameters through the command line file when the command line exceeds
   * the maximum length. The executable stays the first parameter and the response
   * file (with its prefix) is passed after it.<br>Note that command
   * line containing new line characters should be properly handled by the receiving
   * process.
   * 
   * @param responseFile Command file to use.
   */
  public void useResponseFile(File responseFile)
  {
    _responseFile = responseFile;
  } // useResponseFile()

  public void setRespFilePrefix(String respFilePrefix)
  {
    _respFilePrefix = respFilePrefix;
  } // setRespFilePrefix()

  public void setRespFileOptionConcat(boolean respFileOptionConcat)
  {
    _respFileOptionConcat = respFileOptionConcat;
  } // setRespFileOptionConcat()

  public void setResponseFileEncoding(Charset encoding) {
    _respFileEncoding = encoding;
  }

  public void useEolEnding() {
    _useEolEnding = true;
  }

  /**
   * Returns the maximum length that command line should not exceed. If exceeds, 
   * response file is used instead.
   * 
   * @return Maximum length of the command line.
   */
  public static int getMaxCmdLength() {
    return _MAX_CMD_LENGTH;
  }

  protected String[] getExtraCmdLineOptions()
  {
    return null;
  } // getExtraCmdLineOptions();

  protected IReader getStdOutReader( String sEncoding )
  {
    // Subclasses may override the readers. Both are called only after _theProcess is set, and only
    // from superviseExecution.
    return new SimpleReader( _theProcess.getInputStream(), sEncoding );
  }

  protected IReader getStdErrReader( String sEncoding )
  {
    return new SimpleReader( _theProcess.getErrorStream(), sEncoding );
  }

  private void superviseExecution()
  {
    if( _theProcess == null ) {
      Logger.getLogger().warn( "Invalid state - process is null" );
      return;
    }

    String sEncoding = getProcessOutputEncoding();
    if( sEncoding == null ) {
      // When no encoding is set, both readers decode using the native platform encoding.
      sEncoding = EncodingUtil.getNativeEncoding().name();
    }
    Logger.getLogger().debug( "Default encoding for std processes is: " + sEncoding );
    
    IReader stdErrReader = getStdErrReader( sEncoding );
    IReader stdOutReader = getStdOutReader( sEncoding );
    ProcessOutputReceiver errorReceiver = new ProcessOutputReceiver(stdErrReader, "STDERR" );
    ProcessOutputReceiver outputReceiver = new ProcessOutputReceiver(stdOutReader, "STDOUT" );

    // The readers are started before stdin is handled so the child is drained early and cannot
    // block on a full output pipe.
    errorReceiver.start();
    outputReceiver.start();
    if( _iStream != null ) {
      StreamConnector conn = new StreamConnector( _iStream, _theProcess.getOutputStream() );
      conn.start();
    }
    else {
      // When there is no input, stdin is closed at once so a child reading stdin sees end-of-file
      // instead of waiting forever.
      UIO.close( _theProcess.getOutputStream() );
    }

    boolean bDone = false;
    do {
      try {
        // to avoid CPU trashing
        Thread.sleep( 1 );

        // The timeout is measured from the _processStart value recorded in createProcess. A
        // timeout of zero or less means no limit.
        if( _timeout > 0 && (System.currentTimeMillis()-_processStart) > _timeout ) {
          // process times out
          _timeouted = true;
          Logger.getLogger().debug( "Process timeouted ("+ _timeout +"ms)" );
          // kill(true) sets _bDoBreak. The finally block below then ends the loop and resets the
          // flag, and run() finalizes after the readers are joined.
          kill( true );
        }
      }
      catch( InterruptedException ie ) {
        // thread interrupted, do finish
        bDone = true;
      }
      finally {
        // This is checked in finally so an interrupt, a timeout and a normal exit all go through
        // the same exit test each millisecond.
        if( processExited() ) {
          // the process exited, do finish
          bDone = true;
        }
        if( _bDoBreak ) {
          if( !bDone ) {
            setExitCode( EXIT_CODE_FAILED );
          }
          bDone = true;
          _bDoBreak = false;
        }
      }
    } while( !bDone );

    Logger.getLogger().debug( "Waiting for stderr stream receiver..." );
    try {
      // Joining both readers makes sure all output reaches the stream monitors before run()
      // finalizes and reports the exit.
      errorReceiver.join();
    }
    catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
    }
    Logger.getLogger().debug( "Stderr stream receiver finished." );


    Logger.getLogger().debug( "Waiting for stdout stream receiver..." );
    try {
      outputReceiver.join();
    }
    catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
    }
    Logger.getLogger().debug( "Stdout stream receiver finished." );
  }
  
  protected boolean createProcess() {
    return createProcess( _MAX_CMD_LENGTH );
  }

  private void handleIOException( IOException exc ) {
    if( _logExceptionIfCannotStartProcess ) {
      Logger.getLogger().warn( exc );
    }
    else {
      Logger.getLogger().debug( exc.getMessage() );
    }
    String sMessage = NLS.getFormatted( Messages.MSG_COMMAND, StringUtil.convertStringArrayToString(_asCmdline) );
    notifyMonitors( sMessage, "RUNNER" );
    notifyMonitors( Messages.MSG_CANNOT_START, "STDERR" );
    setExitCode( EXIT_CODE_FAILED );
    // The exit code is set to -1 and the exception is stored. getExitCode and getExceptionThrown
    // then report the failed start to callers.
    setExceptionThrown( exc );
  }

  /**
   * Creates and starts the process.
   * @return <code>true</code> if process started successfully
   */
  protected boolean createProcess( int maxCmdLength ) {
    // create the process to run
    final Runtime runtime = Runtime.getRuntime();
    Process theProcess = null;

    // check empty command line
    if( _asCmdline != null && _asCmdline.length > 0 
        && _asCmdline[0] != null && _asCmdline[0].length() > 0 ) 
    {
      String sRunDir = getRunDir();
      File runDir = null;
      if( sRunDir != null ) {
        runDir = new File(sRunDir);
      }

      try {
        String [] extraCmdLine = getExtraCmdLineOptions();
        
        String[] cmdline = _passCommandArrayDirectly ? _asCmdline : CommandLineUtil.prepareCmdLine( _asCmdline );
        if( extraCmdLine != null && extraCmdLine.length > 0 ) {
          // Extra options go right after the executable and before the original arguments. For
          // example, with [exe, a], the extra option [x] gives [exe, x, a].
          String [] fullCmdline = new String[extraCmdLine.length + cmdline.length ];
          int pos = 0;
          fullCmdline[pos++] = cmdline[0];
          for( int i=0; i<extraCmdLine.length; i++ ) {
            fullCmdline[pos++] = extraCmdLine[i];
          }
          for( int i=1; i<cmdline.length; i++ ) {
            fullCmdline[pos++] = cmdline[i];
          }
          cmdline = fullCmdline;
        }
        
        // command line too long: pass run parameters in file
        if( _responseFile != null && maxCmdLength > -1 && maxCmdLength < CommandLineUtil.createCommandLineString(cmdline).length() ) {
          if (_respFileOptionConcat) {
            // The executable is taken from the raw _asCmdline[0], not from the prepared cmdline.
            cmdline = new String[] { _asCmdline[0], _respFilePrefix + _responseFile.getAbsolutePath() };
          } else {
            cmdline = new String[] { _asCmdline[0], _respFilePrefix, _responseFile.getAbsolutePath() };
          }
          cmdline = _passCommandArrayDirectly ? cmdline : CommandLineUtil.prepareCmdLine( cmdline );
          // Prepare each argument for writing into the response file
          String[] list = new String[_asCmdline.length - 1];
          for (int i = 1; i < _asCmdline.length; i++) {
              list[i - 1] = CommandLineUtil.prepareForResponseFile(_asCmdline[i]);
          }
          
          String sCmdLine = null;
          if (_useEolEnding) {
            sCmdLine = CommandLineUtil.createCommandLineString( list, false, _LINE_SEPARATOR );
          }
          else {
            sCmdLine = CommandLineUtil.createCommandLineString( list );
          }  
          // If no encoding is set, the response file is written in the native platform encoding.
          Charset encoding = (_respFileEncoding!=null) ? _respFileEncoding : EncodingUtil.getNativeEncoding();
          UIO.writeFile( _responseFile, UString.getBytes( sCmdLine, encoding ));
        }

        // The mapped or anonymized copy is used only for logging. The process still receives the
        // real cmdline.
        final String[] displayCmdline = processForDisplay(cmdline);
        Logger.getLogger().debug( ()-> {
          return "Command line: " + CommandLineUtil.createCommandLineString( displayCmdline );
        });

        String [] environmentVariables = getEnvironment();
        try {
          theProcess = runtime.exec( cmdline, environmentVariables, runDir );
        }
        catch (NullPointerException npe)
        // retry the start once more as a last resort
        {
          Logger.getLogger().warn("Unable to start the process: '" + CommandLineUtil.createCommandLineString( displayCmdline ) +
                  "' in the command line. Attepting to start the process in UI thread.");
          Logger.getLogger().warn( npe );
          if (runDir != null)
          {
            Logger.getLogger().debug( "Running dir:" + runDir.getPath());
          }
          if (environmentVariables != null)
          {
            Logger.getLogger().debug( "Environment variables:" );
            for (String environmentVariable : environmentVariables)
            {
              Logger.getLogger().debug( environmentVariable );
            }
          }

          RunProcessUIThreadInvoker invoker = new RunProcessUIThreadInvoker(cmdline, runDir);
          invoker.doInvoke();
          // If the retry also fails, handleIOException has already recorded it and theProcess
          // stays null. The code below then still wraps null and returns true.
          theProcess = invoker.getProcess();
        }

        // remember when process starts
        _processStart = System.currentTimeMillis();
        // This is reset for each start so that wasTimeouted reflects only the latest run.
        _timeouted = false;
        
        // process was started
        _adaptedProcess = new ProcessAdapter( theProcess, _sJobId, _streamsProxy );
        _theProcess = theProcess;
        // be notified when process exits
        _processStatusMonitor = new ProcessStatusMonitor( this );
        Thread thread = new Thread( _processStatusMonitor );
        thread.start();
        
        return true;
      }
      catch( IOException exc )
      {
        handleIOException( exc );
      }
    } // if
    else {
      // A null or empty command line, or a null or empty executable, only notifies the runner
      // monitor. The exit code is not changed.
      notifyMonitors( Messages.MSG_EMPTY_CMDLINE, "RUNNER" );
    }
    
    return false;
  } // createProcess()
  
  private String[] processForDisplay( String[] cmdline ) {
    if( _cmdLineArgsMapper == null ) {
      return CommandLineUtil.anonymizeArrayArgs( cmdline );
    }
    String[] result = new String[cmdline.length];
    for( int i = 0; i < cmdline.length; i++ ) {
      result[i] = _cmdLineArgsMapper.apply( cmdline[i] );
    }
    return result;
  }

  private class RunProcessUIThreadInvoker 
  {
    private final Runtime _runtime;
    private final String[] _cmdline;
    private final File _runDir;
    
    private Process _theProcess = null;
    
    public Process getProcess() {
      return _theProcess;
    } // getProcess()
    
    public RunProcessUIThreadInvoker(String[] cmdline, File runDir) {
      _cmdline = cmdline;
      _runDir = runDir;
      _runtime = Runtime.getRuntime();
    }
    
    public void doInvoke() {
      try {
        _theProcess = _runtime.exec( _cmdline, getEnvironment(), _runDir );
      }
      catch( IOException exc ) {
        handleIOException( exc );
      }
    } // doInvoke()
    
  } // RunProcessUIThreadInvoker

  /**
   * Checks whether the process exited and stores its exit value. This method gets
   * information trough the process execution status monitor. If process is not
   * finished, method returns <code>false</code>.
   *
   * @return <code>true</code> when the process exits
   */
  protected boolean processExited()
  {
    if( _processStatusMonitor == null ) return false;
    if( !_processStatusMonitor.isProcessExited() ) return false;
    // else process is not alive

    try
    {
      // The exit code is stored before true is returned, so finalization reports the real value.
      // If reading it throws, the loop retries on the next tick.
      setExitCode( _processStatusMonitor.getProcessExitValue() );
      return true;
    }
    catch( IllegalThreadStateException itse )
    {
      Logger.getLogger().warn( itse );
      return false;
    }
  } // processExited()


  //------------------------------------------------------------------------------------
  /**
   * Method invoked if the running process done. It notifies monitors and (above other)
   * closes the process <code>STDIN</code> stream.
   */
  protected void processDone()
  {
    String sMessage = NLS.getFormatted( Messages.MSG_PROCESS_EXITED, String.valueOf(getExitCode()) );
    notifyMonitors( sMessage, "RUNNER" );
    if( _theProcess != null ) {
      // Closing stdin here also covers a runner that was killed before the connector finished.
      IOUtils.close( _theProcess.getOutputStream() );
    }
    // Clearing these makes later kill() calls return at once and makes getProcess() return null.
    _adaptedProcess = null;
    _theProcess = null;
  } // processDone()

  //------------------------------------------------------------------------------------
  /**
   * Notifies all stream monitors.
   * @param sMessage Message to notify.
   * @param sMonitorId Identifier of the stream monitor to use.
   * @see com.ellelia.xtest.common.process.IParasoftStreamMonitor
   */
  protected synchronized void notifyMonitors(
    String sMessage,
    String sMonitorId )
  {
    ProcessStreamMonitor monitor = (ProcessStreamMonitor)
        _streamsProxy.getStreamMonitor( sMonitorId );
    if( monitor == null ) {
      Logger.getLogger().warn( "Illegal stream monitor identifier: " + sMonitorId );
      return;
    }

    monitor.notifyStreamListeners( sMessage );
  } // notifyMonitors

  //------------------------------------------------------------------------------------
  /**
   * Sets the command line to execute.
   * @param asCmdLine New command line.
   */
  protected void setCmdline( String [] asCmdLine )
  {
    _asCmdline = asCmdLine;
  }

  //------------------------------------------------------------------------------------
  // inner class

  /**
   * Stream connector - passes characters and lines from the input stream to the
   * output stream.
   */
  private static class StreamConnector extends Thread
  {
    private InputStream _iStream = null;
    private OutputStream _oStream = null;

    /**
     * Constructor.
     * @param iStream Input stream to read.
     * @param oStream Output stream to write.
     */
    StreamConnector(InputStream iStream, OutputStream oStream)
    {
      _iStream = iStream;
      _oStream = oStream;
    }

    /**
     * Main work method.
     */
    @Override
    public void run()
    {
      try {
        do {
          // read byte by byte and handle problems
          int iDataByte = _iStream.read();
          if( iDataByte < 0 ) break;
          _oStream.write( NumberUtil.truncToByte(iDataByte) );

          do {
            // check if we can fetch entire bulk of data available as result if byte
            // was read.
            int iAvail = _iStream.available();
            if( iAvail <= 0 ) break; // nothing available
            if( iAvail > MAX_ISTREAM_BUF ) {
              iAvail = MAX_ISTREAM_BUF;
            }

            // read the content
            byte [] abData = new byte[iAvail];
            int iRead = _iStream.read( abData );
            if( iRead < 0 ) break; // failed
            // else
            _oStream.write( abData, 0, iRead );
          } while( true );
        } while( true );
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn(thr);
      } finally {
        try {
          // Closing the process stdin once input reaches end-of-file lets the child see end of
          // input. The source stream is left for the caller to close.
          UIO.close( _oStream );
        }
        catch( Throwable thr ) {
          Logger.getLogger().warn(thr);
        }
      }
    } // run()
  }

  protected static interface IReader {
    String readLine() throws IOException;
    
    void close();
  }

  private static class SimpleReader implements IReader {
    
    private BufferedReader _reader;

    public SimpleReader( InputStream stream, String sEncoding ) {
      try
      {
        if( sEncoding == null ) {
          _reader = new BufferedReader( new InputStreamReader( stream, EncodingUtil.getNativeEncoding() ));
          
        } else {
          _reader = new BufferedReader( new InputStreamReader( stream, sEncoding ) );
        }
      }
      catch( UnsupportedEncodingException exc )
      {
        Logger.getLogger().error(exc);
        // An unknown encoding name falls back to the native encoding instead of failing the
        // reader.
        _reader = new BufferedReader( new InputStreamReader( stream, EncodingUtil.getNativeEncoding() ));
      }
    }
    
    @Override
    public String readLine() throws IOException {
      return _reader.readLine();
    }
    
    @Override
    public void close() {
      IOUtils.close( _reader );
    }
    
  }

  /**
   * This class reads input from the process std streams and puts it into the
   * {@link ProcessStreamMonitor} connected with the process.
   */
  private class ProcessOutputReceiver extends Thread {

    private final IReader _reader;
    private final ProcessStreamMonitor _monitor;

    //----------------------------------------------------------------------------------
    /**
     * Constructor.
     * @param reader Stream to handle.
     * @param sStreamMonitorId Identifier of the stream monitor to use.
     */
    ProcessOutputReceiver(IReader reader, String sStreamMonitorId) {
      _reader = reader;
      _monitor = (ProcessStreamMonitor)
      _streamsProxy.getStreamMonitor(sStreamMonitorId);
    }

    //----------------------------------------------------------------------------------
    /**
     * Main work routine.
     */
    @Override
    public void run()
    {
      try {
        String sLine = _reader.readLine();
        while (sLine != null) {
          _monitor.notifyStreamListeners(sLine);
          sLine = _reader.readLine();
        }
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
      } finally
      {
        if( _reader != null)
        {
          _reader.close();
        }
        // endOfStream is signalled even after a read error, so listeners always see the stream
        // finish.
        _monitor.endOfStream();
      }
    }
  }

}
