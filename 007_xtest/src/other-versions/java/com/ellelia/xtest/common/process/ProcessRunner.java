package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UIO;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Wrapper for {@code java.lang.Process} to make it easier to call command line tools,
 * capture their output, redirect their input etc. <br>
 * The command-line can be redirected to a temporary file if its length exceeds the maximum.
 */
public class ProcessRunner extends Thread {

  private String      _sJobId         = null;  // job's id
  private String      _sRunDir        = null;  // the working directory for the process.
  private String[]    _asEnvironment  = null;  // the process's environment
  private int         _exitCode       = 0;  // the exit code of the process.
  private String[]    _asCmdline      = null;  // the command line to execute in the form of an array of Strings, each representing an element when the process starts.
  private boolean     _bIsRunning     = false;
  private boolean     _bDoBreak       = false;

  private List<IProcessMonitor> _processMonitors = null;  // the process monitors.

  private IParasoftProcess          _adaptedProcess   = null;
  private Process                   _theProcess       = null;
  private ProcessStatusMonitor      _processStatusMonitor = null;  // the process status monitor.
  private ProcessRunnerStreamsProxy _streamsProxy     = null;  // the streams proxy.
  private final boolean              _passCommandArrayDirectly;
  private long                      _processStart     = 0;  // time of the process start
  private long                      _timeout          = 0;
  private boolean                   _timeouted        = false; // true if the process has timeouted

  private String                    _sProcessOutputEncoding   = null;

  private InputStream             _iStream = null;  // process input
  private File _responseFile = null; // file for transfering commands, which size exceeds the max line length
  private String                    _respFilePrefix = "@"; // char(s) used as a command prefix indicating that the second command is a path to response file. If no char(s) then second command is absolute path
  private boolean                   _useEolEnding = false; // if true then the system line separator will be used as command separatior in resp file
  private boolean                   _respFileOptionConcat = true; // if true then option char(s) and response file path should be concatenated without a space, optherwise there must be space between those arguments
  private boolean                   _bStreamCollecting = true; // if true then streams content will be collected, otherwise only processed by listeners       
  private boolean                   _logExceptionIfCannotStartProcess = true;

  private Function<String,String>   _cmdLineArgsMapper = null;
  
  /** Time period between 'safely kill' process state probes (in ms). */
  private static final int    SAFELY_KILL_PROBE_PERIOD      = 50;
  /** Timeout used when a process is safely killed (in ms). */
  private static final int    SAFELY_KILL_TIMEOUT           = 5000;
  /** Exit code used when a process fails to start. */
  private static final int    EXIT_CODE_FAILED              = -1;

  /** Maximum internal buffer size for output streams. */
  private static final int    MAX_ISTREAM_BUF               = 4096;

  /**
   * CTOR: ProcessRunner
   * @param sJobId - the id, used to identify the process.
   * @param asCmdline - the actual command line arguments to execute in the form of an array of String objects.
   */
  public ProcessRunner(String sJobId, String[] asCmdline){
    this(sJobId, asCmdline, false);
  }

  /**
   * Creates process runner.
   * @param sJobId
   * @param asCmdline
   * @param passCommandArrayDirectly if false then command args will be prepared by {@code CommandLineUtil.prepareCmdLine}
   */
  public ProcessRunner(String sJobId, String[] asCmdline, boolean passCommandArrayDirectly){
    this( sJobId, asCmdline, passCommandArrayDirectly, true );
  }

  public ProcessRunner(String sJobId, String[] asCmdline, boolean passCommandArrayDirectly, boolean bStreamCollecting){
    super("ProcessRunner - " + sJobId); // create a thread with specified name
    _passCommandArrayDirectly = passCommandArrayDirectly;
    // init the state variables:
    _asCmdline = asCmdline;
    _sJobId = sJobId;

    _processMonitors = new ArrayList<IProcessMonitor>();
    _streamsProxy = new ProcessRunnerStreamsProxy(bStreamCollecting);
    _bStreamCollecting = bStreamCollecting;
  }

  public String getJobId(){
    return _sJobId;
  }

  /**
   * Returns the actual command line arguments to execute.
   * @return the actual command line arguments to execute
   */
  public final String[] getCmdline(){
    return _asCmdline;
  }

  /**
   * Sets the working directory for the process.
   * @param sRunDir - the working directory for the process.
   */
  public void setRunDir(final String sRunDir){
    _sRunDir = sRunDir;
  }

  /**
   * Returns the run directory.
   * @return the run directory
   */
  public String getRunDir(){
    return _sRunDir;
  }

  /**
   * Sets the process environment.
   * @param asEnvironment - the process environment.
   */
  public void setEnvironment(String[] asEnvironment){
    _asEnvironment = NativeEnvironment.filterOutEnvVarDuplicates( asEnvironment );
  }

  /**
   * Returns the environment settings of the process.
   * @return - the environment settings of the process.
   */
  public String[] getEnvironment(){
    return _asEnvironment;
  }

  /**
   * Returns the process's exit code after the process has completed its execution.
   * The exit code is only valid when the process is completed, i.e. {@code isRunning() == false}.
   * @return the process's exit code
   */
  public int getExitCode(){
    return _exitCode;
  }

  /**
   * Returns true if the external process is still running, false otherwise.
   * @return true if the external process is still running, false otherwise
   */
  public final boolean isRunning(){
    return _bIsRunning;
  }

  /**
   * Reutrns true if the process has timeouted
   * @return true if the process has timeouted, false otherwise
   */
  public boolean wasTimeouted(){
    return _timeouted;
  }


  /**
   * Sets the timeout of the process.
   * @param timeout
   */
  public final void setTimeout( long timeout ) {
    _timeout = timeout;
  }


  /**
   * Returns the process object.
   * @return the process object
   */
  public IParasoftProcess getProcess(){
    return _adaptedProcess;
  }

  /**
   * Returns the streams proxy object.
   * @return the streams proxy object
   */
  public final IParasoftStreamsProxy getStreamsProxy(){
    return _streamsProxy;
  }

  /**
   * Adds a process monitor to the process. The process notifies its
   * monitors once the process is created and when it exits.
   * @param monitor the monitor object.
   */
  public void addProcessMonitor(IProcessMonitor monitor) {
    // check if the monitor wasn't already added, then add it to the
    // monitor list if it hasn't been added already.
    if (_processMonitors.contains(monitor)) {
      Logger.getLogger().warn("Process monitor already registered.");
      return;
    }
    // add the monitor to the monitor list:
    _processMonitors.add(monitor);
  }

  /**
   * Removes a process monitor from the process.
   * @param monitor the monitor object.
   */
  public void removeProcessMonitor(IProcessMonitor monitor) {
    if (_processMonitors.contains(monitor)) {
      _processMonitors.remove(monitor);
    } else {
      Logger.getLogger().warn("Process monitor was not registered.");
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Runs the thread. Creates and starts the process in the thread context.
   */
  @Override
  public void run() {
    try{
      // Uses the maximum length from the system property, or 32000 when the property is absent or
      // unparsable.
      run(_MAX_CMD_LENGTH);
    }catch( Throwable t ){
      Logger.getLogger().error( t );
    }
  }
  
  public void run( final int maxCmdLength ) {
    try{
      setRunning(true);
      boolean processCreated = false;
      // Process creation is serialized across all runners through one static lock, so only one
      // runner at a time builds its command line, writes its response file and calls exec.
      synchronized( _LOCK ){
        processCreated = createProcess(maxCmdLength);
      }
      if (processCreated){
        notifyMonitorsProcessStart();
        superviseExecution();
      }
    }catch( Throwable throwable){
        Logger.getLogger().error(throwable);
    }finally{
      //make sure that the process is "done" (the found markers are output etc.):
      processDone();
      notifyMonitorsProcessExit(getExitCode());
      setRunning(false);
    }
  }

  /**
   * Terminates the process.
   * @param bSafelyKill - if true then the process is safely killed, i.e.
   * kill blocks until the process is killed or the timeout expires.
   */
  public void kill(boolean bSafelyKill) {
    if (_adaptedProcess == null) {
      return;   // if the state is invalid, return
    }

    _adaptedProcess.terminate(); // kill the process
    // The supervise loop reads this flag, stops, and resets it to false; a safe kill polls until
    // that reset happens or 5000 ms have passed, probing every 50 ms.
    _bDoBreak = true;

    if (bSafelyKill) { // safely kill the process
      final long lTime = System.currentTimeMillis();
      // loop until the process has been killed or until the timeout expires:
      do{
        if (!_bDoBreak) {
          break;
        }
        try {
          sleep(SAFELY_KILL_PROBE_PERIOD);
        } catch (InterruptedException ie) {
          Logger.getLogger().warn(ie);
        }
      }while ((System.currentTimeMillis() - lTime) < SAFELY_KILL_TIMEOUT);
    }
    // perform all the cleanup, unless the running thread performs it on exit:
    if (!isRunning()) {
      processDone();
      notifyMonitorsProcessExit(getExitCode());
    }
    // create the pseudo-stream message
    notifyMonitors(Messages.MSG_PROCESS_KILLED, "RUNNER");
  }

  public void setCmdArgumentsDisplayProcessor(Function<String,String> cmdArgsMapper){
    _cmdLineArgsMapper = cmdArgsMapper;
  }

  public void setProcessOutputEncoding( String sEncoding ){
    _sProcessOutputEncoding = sEncoding;
  }

  public String getProcessOutputEncoding(){
    return _sProcessOutputEncoding;
  }
    
  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  public static String[] systemCmdLineConverter(String[] asCommandLine) {
    if (!SystemInfoUtil.isWindowsOS()) return asCommandLine;
    //commands
    List<String> resultList = new ArrayList<String>();
    String asCommandElements[] = asCommandLine;
    for (String element : asCommandElements) {
      String sCommand = element.trim();
      if (sCommand.length() == 0) continue;
      resultList.add(CommandLineUtil.patchString(sCommand, true));
    }
    String[] asRet = new String[resultList.size()];
    return resultList.toArray(asRet);
  }

  /**
   * For internal use only
   * @param bLogException
   */
  public void setLogExceptionIfCannotStartProcess( final boolean bLogException ) {
    _logExceptionIfCannotStartProcess = bLogException;
  }

  /**
   * Sets the process exit code.
   * @param exitCode - the process exit code.
   */
  protected void setExitCode(int exitCode) {
    _exitCode = exitCode;
  }

  /**
   * Sets the "running" flag.
   * @param bFlag - if true then the process is running, false otherwise.
   */
  protected final void setRunning(final boolean bFlag) {
    _bIsRunning = bFlag;
  }


  /**
   * Used to notify the list of registered process monitor about the process
   * start.<br>
   * Iterates over the monitor-list and invokes monitor's
   * {@code processStarted(getJobId())} method.
   */
  protected void notifyMonitorsProcessStart(){
    // get the number of monitors:
    final int size = _processMonitors.size();
    if ( size <= 0 ) {
      return;     // no process monitors
    }

    IProcessMonitor monitor = null;
    // iterate the monitor list and invoke monitor.processStarted(getJobId()):
    for (int i = 0; i < size; i++) {
      monitor = _processMonitors.get(i);
      monitor.processStarted(getJobId());
    }
  }

  /**
   * Used to notify the list of registered process monitor about the process exit.<br>
   * Iterates over the monitor-list and invokes monitor's processExited(getJobId(), exitCode)
   * method.
   * @param exitCode - the exit code.
   */
  protected void notifyMonitorsProcessExit( final int exitCode ){
    // get the number of monitors:
    final int size = _processMonitors.size();
    if (size <= 0) return; // no process monitors
    IProcessMonitor monitor = null;
    // iterate the monitor list and invoke monitor.processExited(getJobId(), exitCode):
    for (int i = 0; i < size; i++) {
      monitor = _processMonitors.get( i );
      monitor.processExited( getJobId(), exitCode );
    }
  }

  /**
   * For internal use only
   * @param iStream
   */
  public void setProcessInput( InputStream iStream ){
    _iStream = iStream;
  }

  public InputStream getProcessInput(){
    return _iStream;
  }

  /**
   * if specifed and the command line exceeds the maximum length then responseFile
   * will receive the command line arguments before the process is executed
   */
  public void useResponseFile( File responseFile ){
    _responseFile = responseFile;
  }

  /**
   * Used only if response file is set. Sets the char(s) that precede the response file path.
   * @param respFilePrefix
   */
  public void setRespFilePrefix( String respFilePrefix ){
    _respFilePrefix = respFilePrefix;
  }

  public void setRespFileOptionConcat( boolean respFileOptionConcat ){
    _respFileOptionConcat = respFileOptionConcat;
  }


  /**
   * If response file is used it will store a sequence of commands concatenated
   * with default line terminator
   */
  public void useEolEnding(){
    _useEolEnding = true;
  }


  //////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Called after the process has properly started.
   * Once the process is created and started it is "monitored" by the current
   * thread, which "remains" in the {@code while} loop until the process exits,
   * is killed or the timeout given with {@code setTimeout} is over.<br>
   * This is a bit tricky since the thread does not really do anything (it's
   * just waiting) hoping for an interrupt by the status monitor. I know,
   * it's not very clean, but it works (so far).
   */
  private void superviseExecution(){

    // if the process is invalid (i.e. a null reference), return
    if (_theProcess == null) {
      Logger.getLogger().warn("Invalid state - process is null");
      return;
    }

    // create and start the stream receivers for standard and error output:
    final ProcessOutputReceiver errorReceiver = new ProcessOutputReceiver(_theProcess.getErrorStream(), "STDERR");
    errorReceiver.start(); // start the stream receiver
    final ProcessOutputReceiver outputReceiver = new ProcessOutputReceiver(_theProcess.getInputStream(), "STDOUT");
    outputReceiver.start(); // start the stream receiver

    // Without a given input, stdin is closed at once so a child that reads input sees end of
    // stream instead of blocking forever.
    if( _iStream == null ) { // close out process input:
      UIO.close(_theProcess.getOutputStream());
    } else { // connect process input to given input stream:
      StreamConnector connector = new StreamConnector(_iStream, _theProcess.getOutputStream());
      connector.start();
    }

    // enter the while loop:
    boolean bDone = false;
    do {
      try {
        sleep(1); // wait 1ms before checking again
        // The timeout is in milliseconds and is measured from the moment exec returned; zero or a
        // negative value disables it.
        if ((_timeout > 0) && (System.currentTimeMillis() - _processStart > _timeout)){
          _timeouted = true;
          Logger.getLogger().debug("Process timeouted (" + _timeout + "ms)");
          // The safe kill is called from the supervising thread itself, so its wait for _bDoBreak
          // to reset cannot end early and always lasts the full 5000 ms.
          kill(true);
        }
      } catch (InterruptedException ie) {
        // somebody has interrupted the thread,
        // maybe the external process has been terminated.
        // quit the while loop:
        bDone = true;
      }finally{
        // The checks run in finally so they still happen when the sleep was interrupted.
        if (processExited()){
            bDone = true;
        }

        // no timeout, so check particular conditions
        if (_bDoBreak){
            bDone = true;
            _bDoBreak = false;
        }
      }
    } while (!bDone);

    // join at this point:
    Logger.getLogger().debug("Waiting for stderr stream receiver...");
    // Both receivers are joined so all stdout and stderr lines have reached the monitors before
    // the exit is reported.
    try{
      errorReceiver.join();
    }catch( InterruptedException ie ){
      Logger.getLogger().warn( ie );
    }
    Logger.getLogger().debug("Stderr stream receiver finished.");

    // join at this point:
    Logger.getLogger().debug("Waiting for stdout stream receiver...");
    try{
      outputReceiver.join();
    }catch( InterruptedException ie ){
      Logger.getLogger().warn( ie );
    }
    Logger.getLogger().debug("Stdout stream receiver finished.");
  }


  

  //////////////////////////////////////////////////////////////////////////////



  /**
   * Creates and starts the process.
   * @return - true if the process has been created and started successfully.
   */
  protected boolean createProcess() { return createProcess(_MAX_CMD_LENGTH); }

  /**
   * Handle when a process cannot be started.
   */
  private void handleIOException(IOException exc){
    if( _logExceptionIfCannotStartProcess ){
      Logger.getLogger().warn( exc );
    }
    else{
      Logger.getLogger().debug( exc.getMessage() );
    }
    final String sCmdLine = StringUtil.convertStringArrayToString(_asCmdline);
    final String sMessage = NLS.getFormatted(Messages.MSG_COMMAND, sCmdLine);
    // send a message to the CLI stream handler
    notifyMonitors(sMessage, "RUNNER");
    String sErrMsg = Messages.MSG_CANNOT_START;
    // send a message to the CLI stream handler
    notifyMonitors(sErrMsg, "STDERR");
    setExitCode(EXIT_CODE_FAILED);
  }
  
  /**
   * Creates and starts the process.
   * @param maxCmdLength maximum length of command line
   * @return - true if the process has been created and started successfully.
   */
  protected boolean createProcess(final int maxCmdLength) {
    Runtime runtime = Runtime.getRuntime();
    Process  theProcess = null;

    // is the given command line valid?
    if ((_asCmdline == null) || (_asCmdline.length <= 0) ||
        (_asCmdline[0] == null) || (_asCmdline[0].length() <= 0)) {
      notifyMonitors(Messages.MSG_EMPTY_CMDLINE, "RUNNER");
      return false; // maybe it's the command line - no way to tell.
    }

    final String sRunDir = getRunDir();
    File runDir = null;
    if( sRunDir != null ){
      runDir = new File(sRunDir);
    }

    try {
      // The length limit is checked against the prepared command line, but the response file gets
      // the raw arguments from index 1 onward; index 0, the executable, always stays on the real
      // command line.
      String[] cmdline = _passCommandArrayDirectly ? _asCmdline : CommandLineUtil.prepareCmdLine( _asCmdline );
      // A negative maximum length disables the response file entirely, and so does a null response
      // file.
      if( _responseFile != null && maxCmdLength > -1
              && maxCmdLength < CommandLineUtil.createCommandLineString( cmdline ).length() ){
        // With the default "@" prefix this gives e.g. {tool, "@/tmp/args.rsp"}; without
        // concatenation it gives {tool, "@", "/tmp/args.rsp"}.
        if( _respFileOptionConcat ) {
          cmdline = new String[]{ _asCmdline[0], _respFilePrefix + _responseFile.getAbsolutePath() };
        } else {
          cmdline = new String[]{ _asCmdline[0], _respFilePrefix, _responseFile.getAbsolutePath() };
        }
        
        cmdline = _passCommandArrayDirectly ? cmdline : CommandLineUtil.prepareCmdLine( cmdline );
        String[] list = new String[_asCmdline.length - 1];
        for( int i = 1; i < _asCmdline.length; i++ ){
          list[i - 1] = CommandLineUtil.prepareForResponseFile( _asCmdline[i] );
        }

        final String sCmdLine;
        if( _useEolEnding ) {
          sCmdLine = CommandLineUtil.createCommandLineString( list, false, _LINE_SEPARATOR );
        } else {
          sCmdLine = CommandLineUtil.createCommandLineString( list );
        }
        // The file is written before exec, so the child finds it complete at start.
        UIO.writeFile( _responseFile, UString.getBytes( sCmdLine, null ) );
      }
      
      // The mapper only changes what is logged; the real cmdline passed to exec is left untouched.
      final String displayCmdline[] = processForDisplay(cmdline);
      Logger.getLogger().debug(() -> "Command line:" + CommandLineUtil.createCommandLineString(displayCmdline));
      final String[]          environmentVariables = getEnvironment();

      try{
        theProcess = runtime.exec( cmdline, environmentVariables, runDir );
      }catch( NullPointerException npe ){
        Logger.getLogger().warn( "Unable to start the process: '" + CommandLineUtil.createCommandLineString( cmdline ) 
            + "' in the command line." +
            " Attepting to start the process in UI thread." );
        Logger.getLogger().warn( npe );
        
        if( runDir != null ) {
          Logger.getLogger().debug( "Running dir:" + runDir.getPath() );
        }
        
        if( environmentVariables != null ) {
          Logger.getLogger().debug( "Environment variables:" );
          for(String environmentVariable : environmentVariables) {
            Logger.getLogger().debug(environmentVariable);
          }
        }
      
        RunProcessUIThreadInvoker invoker = new RunProcessUIThreadInvoker( cmdline, runDir );
        invoker.doInvoke();
        theProcess = invoker.getProcess();
      }
      
      
      // set process start:
      _processStart = System.currentTimeMillis();
      // The flag is reset so a runner that is started again does not keep reporting an earlier
      // timeout.
      _timeouted = false;
      // assign the process-instance - it's ready to go:
      _adaptedProcess = new ProcessAdapter( theProcess, _sJobId, _bStreamCollecting );
      // set the process object:
      _theProcess = theProcess;
      // init the status monitor...
      _processStatusMonitor = new ProcessStatusMonitor( this );
      // ...and start it:
      Thread thrMonitor = new Thread(_processStatusMonitor);
      thrMonitor.start();
    } catch (IOException exc) {
      // A failed start is reported to the RUNNER and STDERR streams and leaves the exit code at
      // -1.
      handleIOException( exc );
      return false;
    }

    return true; // process created and started successfully
  }

  private String[] processForDisplay(String[] cmdline)
  {
    String[] result = new String[cmdline.length];
    for(int i=0; i< cmdline.length; i++)
    {
      result[i] = _cmdLineArgsMapper != null ? _cmdLineArgsMapper.apply(cmdline[i]) : cmdline[i];
    }
    
    return result;
  }

  private class RunProcessUIThreadInvoker{
    
    private final Runtime     _runtime;
    private final String      _cmdline[];
    private final File        _runDir;
    private Process _theProcess = null;
    
    
    public Process getProcess(){
      return _theProcess;
    }
    
    public RunProcessUIThreadInvoker(final String[] cmdline, final File runDir ){
      _cmdline = cmdline;
      _runDir = runDir;
      _runtime = Runtime.getRuntime();
    }

    /**
     * Despite the name, exec is simply repeated on the calling thread, with the environment read
     * again from the runner.
     */
    public void doInvoke(){
      try{
        _theProcess = _runtime.exec( _cmdline, getEnvironment(), _runDir );
      }catch( IOException exc ){
        handleIOException( exc );
      }
    }

  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Used to check if the process has exited.
   * @return - true if the process has exited, false otherwise.
   */
  protected boolean processExited() {
    // check if the status monitor is defined:
    if (_processStatusMonitor == null) {
      return false;
    }
    // check if the process has been exited:
    if (!_processStatusMonitor.isProcessExited()) {
      return false;
    }
    // the process has exited, fetch its exit code:
    try {
      // The exit code is read only after the monitor's waitFor has returned, so the process has
      // already finished.
      setExitCode(_processStatusMonitor.getProcessExitValue());
      return true;
    } catch (IllegalThreadStateException itse) {
      // Ouch, so the process hasn't exited yet.
      Logger.getLogger().warn(itse);
      return false;

    }
  }

  /**
   * Performs cleanup operations when the process terminates. This can also be invoked
   * in other situations, e.g. if the kill() method is invoked.
   */
  protected void processDone() {
    // determine output (to the runner stream):
    String sMessage = NLS.getFormatted(Messages.MSG_PROCESS_EXITED, String.valueOf(getExitCode()));
    notifyMonitors(sMessage, "RUNNER");
    if(_theProcess != null){
    	//close output stream in order to avoid SIGPIPE in native process
    	IOUtils.close( _theProcess.getOutputStream() );
    }

    // reset the objects:
    _adaptedProcess = null;
    // Clearing these makes a later kill() return at once and stops messages from being delegated
    // to the process.
    _theProcess = null;
  }

  /**
   * Notifies the stream monitor with the given id, and for non-runner streams
   * also the process's stream monitor, about the given message.
   * @param sMessage - the message to append.
   * @param sMonitorId - the stream monitor id to append to ("STDOUT", "STDERR" or "RUNNER").
   */
  protected synchronized void notifyMonitors( final String sMessage, final String sMonitorId){
    // first of all, notify the process's stream-monitors:
    ProcessStreamMonitor monitor = (ProcessStreamMonitor)_streamsProxy.getStreamMonitor(sMonitorId);
    if (monitor == null) {
      Logger.getLogger().warn( "Illegal stream monitor identifier: " + sMonitorId );
      return;
    }
    monitor.notifyStreamListeners(sMessage);

    // pseudo-stream messages are not forwarded to the process object:
    if("RUNNER".equals( sMonitorId )){
      return; // no delegation
    }
    // check if we have a process (object), if not return:
    IParasoftProcess process = getProcess();
    if( process == null ){
      return;
    }
    // delegate the message to the process object's listeners:
    IParasoftStreamsProxy processStreamsProxy = process.getStreamsProxy();
    monitor = (ProcessStreamMonitor)processStreamsProxy.getStreamMonitor(sMonitorId);
    if (monitor == null){
      Logger.getLogger().warn( "Illegal stream monitor identifier: " + sMonitorId );
      return;
    }
    // notify the stream listeners. now!
    monitor.notifyStreamListeners(sMessage);
  }

  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  /**
   * Set the command line arguments of the process
   * @param asCmdLine - the command line arguments
   */
  protected void setCmdline(String[] asCmdLine){
    _asCmdline = asCmdLine;
  }

  ///////////////////////////////////////////////////////////////////////

  /**
   * Internal class that is used to forward standard input.
   */
  private static class StreamConnector extends Thread {

    private InputStream _iStream = null;  // input stream
    private OutputStream _oStream = null;  // output stream

    /**
     * Constructor.
     * @param iStream - the input stream.
     * @param oStream - the output stream.
     */
    StreamConnector( InputStream iStream, OutputStream oStream){
      _iStream = iStream;
      _oStream = oStream;
    }

    /**
     * Called on thread-start.
     * The {@code InputStream.read()} method will always block
     * until some data can be read. To avoid getting into
     * will-never-happen situations we may check if some data is
     * available first and if it's really read and aquired.
     */
    @Override
    public void run(){
      try {
        // Every byte is copied until the source reaches end of stream; the process stdin is then
        // closed in finally, so the child sees end of input.
        int iDataByte = _iStream.read();
        while (iDataByte >= 0) {
          _oStream.write(NumberUtil.truncToByte(iDataByte));
          int iAvail = _iStream.available();
          while (iAvail > 0) {
            // there is still some data available to be read:
            if (iAvail > MAX_ISTREAM_BUF) {
              // don't use too much memory...
              iAvail = MAX_ISTREAM_BUF;
            }
            // get the buffer...
            byte[] abData = new byte[iAvail];

            // read the data:
            int iRead = _iStream.read(abData);
            if (iRead < 0) {
              // don't really think this will happen if we call
              // available() first ...for sure though ... not 100%.
              break;
            }
            // write all we've actually read:
            _oStream.write(abData, 0, iRead);
            // check if we can leave the loop, i.e. there's no
            // more data available:
            iAvail = _iStream.available();
          }
          iDataByte = _iStream.read();
        }
      } catch (Throwable thr) {
        Logger.getLogger().warn( thr );
      }finally{
        try{
          UIO.close(_oStream);
        } catch (Throwable thr) {
          Logger.getLogger().warn( thr );
        }
       }
     }
   }

  ///////////////////////////////////////////////////////////////////////

  /**
   * Internal class that is used to forward process output and error streams.
   */
  private class ProcessOutputReceiver extends Thread {

    private final InputStream _input;
    private final String _sMonitorId;

    ProcessOutputReceiver( InputStream input, String sMonitorId ){
      super( "ProcessOutputReceiver " + sMonitorId + " [" + Thread.currentThread().getName() + ']' );
      _input = input;
      _sMonitorId = sMonitorId;
    }

    @Override
    public void run(){
      // Each line from the process is forwarded to the monitors without its line terminator.
      BufferedReader reader = null;
      try{
        final String sEncoding = getProcessOutputEncoding();
        if( sEncoding != null ){
          // Without an explicit encoding the platform default charset decodes the output.
          reader = new BufferedReader(new InputStreamReader(_input, sEncoding));
        }else{
          reader = new BufferedReader(new InputStreamReader(_input));
        }
        String sLine = reader.readLine();
        while( sLine != null ){
          // notify our process's stream monitors:
          notifyMonitors(sLine, _sMonitorId);
         sLine = reader.readLine();
        }
      }catch( Throwable thr ){
          Logger.getLogger().error( thr );
      }finally{
        if( reader != null ){
          IOUtils.close( reader );
        }
      }
    }
  }

  //////////////////////////////////////////////////////////////////////

  private static final int _MAX_CMD_LENGTH = UInteger.parseInt(System.getProperty("com.ellelia.xtest.common.process.maxcmdlength"), 32000);//default maximum command-line length: 32000
  
  private static final Object _LOCK = new Object();
  
  private static final String _LINE_SEPARATOR = System.getProperty("line.separator");

}
