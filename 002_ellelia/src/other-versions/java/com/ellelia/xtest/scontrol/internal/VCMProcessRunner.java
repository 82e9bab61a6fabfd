package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Generic external process running mechanism.<BR/>
 * Ready use.<BR/>
 */
public class VCMProcessRunner implements IVCMProcessRunner {
    private String[] _asCmdline = null;
    private String _sRunDir = null;
    private String[] _asEnvironment = null;
    private long _timeout = 0;
    private boolean _bTimeoutDetected = false;
    private FailReason _failReason = null;

	private final OutputBuffer _stdOut;
    private final OutputBuffer _stdErr;

    final boolean _bUseByteReader;
    private IInteractionHandler _interactionHandler = null;

	/** If optional interaction with the process is used a {@link InputSender} is created. */
    private InputSender _processInputRunnable = null;

    
    /**
     * Daemon threads keep pending readers or the input sender from stopping JVM shutdown. The
     * cached pool is shared by all instances and reuses idle threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool( new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread	thread	= Executors.defaultThreadFactory().newThread( r );
			thread.setDaemon( true );
			thread.setName( "VCMProcessRunner Thread" );  //NON-NLS-1$
			return thread;
		}
	} );

    /**
     * Creates instance of command line runner.<BR/>
     * @param asCmdline command line to execute
     * @param bUseByteReader Set <code>true</code> to buffer process output
     * using {@link BufferedInputStream} rather then {@link BufferedReader}.
     * The latter might break long lines or lines with non-printable characters.
     */
    public VCMProcessRunner(String[] asCmdline, boolean bUseByteReader) {
        _asCmdline = asCmdline;
        _stdOut = new OutputBuffer();
        _stdErr = new OutputBuffer();
        _bUseByteReader = bUseByteReader;
    }

    /** @see IVCMProcessRunner#getStdOut() */
    public OutputBuffer getStdOut() {
        return _stdOut;
    }

    /** @see IVCMProcessRunner#getStdErr() */
    public OutputBuffer getStdErr() {
        return _stdErr;
    }

    /** @see IVCMProcessRunner#getRunDir() */
    public String getRunDir(){ return _sRunDir; }

    /** @see IVCMProcessRunner#setRunDir(String) */
    public void setRunDir(String sRunDir){ _sRunDir = sRunDir; }

    /** @see IVCMProcessRunner#getEnvironment() */
    public String[] getEnvironment(){ return _asEnvironment; }

    /** @see IVCMProcessRunner#setEnvironment(String[]) */
    public void setEnvironment(String[] asEnvironment){ _asEnvironment = asEnvironment; }

    /** @see IVCMProcessRunner#setTimeout(long) */
    public void setTimeout(long milis){ _timeout = milis; }

    /** @see IVCMProcessRunner#wasTimeouted() */
    public boolean wasTimeouted() { return _bTimeoutDetected; }

    /**
     * Gets information about failing reason as it is recognized by the {@link VCMProcessRunner}.
     * It checks process creating error message.
     * @return reason of fail, 'null' passed otherwise
     */
    public FailReason getFailReason() { return _failReason; }

	public void setInteractionHandler(IInteractionHandler interactionHandler){
    	_interactionHandler = interactionHandler;
    }
    
    /**
     * Runs the executable
     * @return process return code, -1 if some communication problem
     */
    public int run(){
        // An empty or missing command runs nothing and reports success (0), not EXIT_CODE_FAILED.
        if ( _asCmdline == null || _asCmdline.length == 0 || _asCmdline[0] == null || _asCmdline[0].length() == 0 ){
            return 0;
        }

        // Buffers are cleared on each run, so output from an earlier run of the same instance is
        // lost.
        _stdOut.clear();
        _stdErr.clear();

        Process process	= null;
        try{
            process = createProcess();

			// The count is 2, one per output stream. Each OutputReceiver counts down in its
			// finally block, so the latch reaches zero even if a reader throws.
			CountDownLatch	latch	= new CountDownLatch( 2 );

            //Set the runnable for the optional interaction handling with the process input.
            if ( _interactionHandler != null ){
            	_processInputRunnable = new InputSender( process.getOutputStream(), _interactionHandler );
            	EXECUTOR.submit( _processInputRunnable );
            }else{
            	_processInputRunnable = null;
            	// nothing will be sent, so close stdin now and let a reading child see end-of-stream
            	IOUtils.close( process.getOutputStream() );
            }

            OutputReceiver stdErr = new OutputReceiver( process.getErrorStream(), _stdErr, IInteractionHandler.ERR, latch );
            OutputReceiver stdOut = new OutputReceiver( process.getInputStream(), _stdOut, IInteractionHandler.OUT, latch );
            // Both streams must be drained concurrently. If one pipe is left unread and fills up,
            // the child process blocks on write and never exits.
            EXECUTOR.submit( stdErr );
            EXECUTOR.submit( stdOut );

            int exitCode = waitFor( process, stdOut, stdErr, latch );

            // A read failure on stdout takes precedence over one on stderr; only one message is
            // appended.
            Throwable thr = (stdOut.getException() != null) ? stdOut.getException() : stdErr.getException();

            //Notify the input sender that the process has terminated.
            if ( _processInputRunnable != null ){
            	// The input sender must be woken after the process ends, otherwise its run loop
            	// stays blocked in wait() and holds a pool thread.
            	_processInputRunnable.notifyExit();
            }

            if( thr != null ){
                _stdErr.append( thr.getLocalizedMessage() );
                return EXIT_CODE_FAILED;
            }

            // A timeout yields EXIT_CODE_FAILED even though the process exit code may have been
            // obtained.
            if( _bTimeoutDetected ){
                return EXIT_CODE_FAILED;
            }
            return exitCode;
        }catch( IOException e ){
            String sMessage = NLS.getFormatted( Messages.CANNOT_CREATE_PROCESS, _asCmdline[0], e.getLocalizedMessage() );
            _stdErr.append( sMessage );
            checkForKnownFailReasons( e );
        }finally{
        	// Only the process input stream is closed here. The output streams are closed by their
        	// receivers.
        	if ( process != null ){
        		IOUtils.close( process.getOutputStream() );
        		process = null;
        	}
        }

        return EXIT_CODE_FAILED;
    }

    /**
     *Check for possible reasons for not running the process and set _failReason.
     * @param e
     */
    private void checkForKnownFailReasons(IOException e) {
        // Without a message no reason can be recognised, and _failReason keeps its previous value.
        if(null == e.getMessage()){
            return;
        }

        // The matches use lower-cased text from the IOException message. The "createprocess
        // error=N" forms carry a numeric code in the message; the other forms are plain text.
        String sInfo = e.getMessage().toLowerCase();

        if(sInfo.contains("no such file")){              //NON-NLS-1$
            _failReason = FailReason.FileNotFound;
        }else if(sInfo.contains("permission denied")){   //NON-NLS-1$
            _failReason = FailReason.PermissionDenied;
        }else if(sInfo.contains("createprocess error=2")){   //NON-NLS-1$
            _failReason = FailReason.FileNotFound;
        }else if(sInfo.contains("createprocess error=193")){   //NON-NLS-1$
            _failReason = FailReason.FileInvalid;
        }else if(sInfo.contains("createprocess error=5")){   //NON-NLS-1$
            _failReason = FailReason.PermissionDenied;
        }
    }

    /**
     * Checks if process is finished, tries to get it's exit value.
     * @return <code>true</code> if the exit value is available (the process has terminated),
     * <code>false</code> if the process is still running.
     */
    public static boolean isProcessFinished( Process process ){
        boolean bFinished = false;
        try {
           // exitValue throws IllegalThreadStateException while the process is still running,
           // which is used here as a non-blocking probe.
           process.exitValue();
           bFinished = true;
        }catch( IllegalThreadStateException e ){
            // check on process after return code is not ready yet, process still running.
        	bFinished = false;
        }
        return bFinished;
    }

    private Process createProcess() throws IOException {
        Runtime runtime = Runtime.getRuntime();
        Process theProcess = null;

        String sRunDir = getRunDir();
        File runDir = null;
        if(null != sRunDir){
            runDir = new File(sRunDir);
        }
        theProcess = runtime.exec(_asCmdline, getEnvironment(), runDir);

        // The flag is reset only once a process has actually been created.
        _bTimeoutDetected = false;

        return theProcess;
    }

    private int waitFor( final Process process, final OutputReceiver stdOut, final OutputReceiver stdErr,
			CountDownLatch latch ) {
		ProcessMonitor monitor = new ProcessMonitor( process );
		Future<?> monitorFuture = EXECUTOR.submit( monitor );

		// A non-positive timeout means wait without limit; Long.MAX_VALUE stands in so the same
		// get/await calls serve both cases.
		long timeout = _timeout > 0 ? _timeout : Long.MAX_VALUE;
		while( true ) {
			try {
				monitorFuture.get( timeout, TimeUnit.MILLISECONDS );
			} catch( InterruptedException e ) {
				Logger.getLogger().warn( e );
			} catch( ExecutionException e ) {
				Logger.getLogger().warn( e );
			} catch( TimeoutException e ) {
				// The timeout is measured from the last output on either stream, not from process
				// start. A process that keeps writing is never judged hung; with a 5000 ms timeout
				// and output every 3000 ms, this branch loops forever.
				long idleTime = System.currentTimeMillis()
					- Math.max( stdOut.getLastReceivingTime(), stdErr.getLastReceivingTime() );
				// if stdOut or stdErr still writes
				if( idleTime < timeout ) {
					continue;
				}
				_bTimeoutDetected = true;
			}
			// If the monitor finished (exit code known), the readers are given time to drain the
			// remaining pipe contents. Otherwise the process is killed and the readers are told to
			// stop after their current read.
			if( monitorFuture.isDone() ) {
				awaitSafe( stdOut, stdErr, latch );
			} else {
				process.destroy();
				stdOut.setInterrupted();
				stdErr.setInterrupted();
			}
			// If the process was destroyed, the monitor may not have stored an exit code yet, so
			// this can still be EXIT_CODE_FAILED.
			return monitor.exitValue();
		}
	}

    private void awaitSafe( final OutputReceiver stdOut, final OutputReceiver stdErr, CountDownLatch latch ) {
		// The same output-idle rule as in waitFor applies: draining ends when both readers count
		// down, or when neither stream has delivered anything for a whole timeout.
		long timeout = _timeout > 0 ? _timeout : Long.MAX_VALUE;
		try {
			boolean bDone = false;
			while( !bDone ) {
				bDone = latch.await( timeout, TimeUnit.MILLISECONDS );
				long currentTime = System.currentTimeMillis();
				long idleTime = currentTime - Math.max( stdOut.getLastReceivingTime(), stdErr.getLastReceivingTime() );
				// if stdOut or stdErr still writes
				if( idleTime < timeout ) {
					continue;
				} else {
					Logger.getLogger().warn(
							"Timeout while reading process output after process finished." );//$NON-NLS-1$
					bDone = true;
				}
			}
		} catch( InterruptedException e ) {
			Logger.getLogger().warn( e );
		}
	}

	private final class OutputReceiver implements Runnable {
        private InputStream _input = null;
        private OutputBuffer _output = null;
        private Throwable _thr = null;
        private boolean _bInterrupted = false;
        private int _streamId = 0;
		private final CountDownLatch _latch;

        private OutputReceiver(
            InputStream input,
            OutputBuffer output,
            int streamId,
			CountDownLatch latch
        ){
            _input = input;
            _output = output;
            _streamId = streamId;
            _latch = latch;
        }

        public void run(){
            if ( _bUseByteReader ){
                runByteReader();
            }else{
                runBufferedReader();
            }
        }

        public void runByteReader(){
            BufferedInputStream bis = null;
            try{
                bis = new BufferedInputStream( _input );
                // Each read delivers up to 1024 bytes with no regard to line ends, so the handler
                // may get partial lines. Bytes are decoded with the platform charset, which can
                // split multibyte characters across chunks.
                byte[] aTmpBuffer = new byte[1024];
                int count = 0;

                while( count != -1 ){
                    count = bis.read(aTmpBuffer, 0, aTmpBuffer.length);
                    if( count > 0 ){
                    	if ( _interactionHandler != null ){
                            //Let the interaction handler process the output buffer.
                            String sLine = new String(aTmpBuffer, 0, count );
							_interactionHandler.outputReceived( _streamId, sLine, _processInputRunnable );
                    	}

                        _output.append( aTmpBuffer, count );
                    }
                    // The interrupt flag is checked only after a read returns, so a reader blocked
                    // on a silent stream stays blocked until the stream closes.
                    if( _bInterrupted ){
                        break;
                    }
                }
            }catch( Throwable thr ){
                _thr = thr;
            }finally{
                IOUtils.close( bis );
                _latch.countDown();
            }
        }

        public void runBufferedReader(){
            try{
                BufferedReader reader = new BufferedReader(new InputStreamReader( _input ));
                String sLine = null;
                while( (sLine = reader.readLine()) != null ){
                    if ( _interactionHandler != null ){
                    	_interactionHandler.outputReceived( _streamId, sLine, _processInputRunnable );
                    }
                    _output.append( sLine );
                    // readLine strips line terminators; a single '\n' is restored, so "\r\n"
                    // output is stored as "\n".
                    _output.append( LINEBREAK, 1 );
                    if( _bInterrupted ){
                        break;
                    }
                }
            }catch( Throwable thr ){
                _thr = thr;
            }finally{
            	IOUtils.close( _input );
				_latch.countDown();
            }
        }

        private long getLastReceivingTime(){
            return _output.getLastReceivingTime();
        }

        private Throwable getException(){
            return _thr;
        }

        private void setInterrupted(){
            _bInterrupted = true;
        }
    }

	private static final class ProcessMonitor implements Runnable {
		private final Process _process;
		/**
		 * EXIT_CODE_FAILED remains if the process never finished waiting.
		 */
		private int _exitCode = EXIT_CODE_FAILED;

		private ProcessMonitor( Process process ) {
			_process = process;
		}

		public void run() {
			while( true ) {
				try {
					// The wait is retried on interruption so that _exitCode is set only from a
					// real exit.
					_exitCode = _process.waitFor();
					break;
				} catch( InterruptedException e ) {
					Logger.getLogger().warn( e );
				}
			}
		}

		private int exitValue() {
			return _exitCode;
		}
	}
    
    
    private static final byte[] LINEBREAK = new byte[]{'\n'};

    static final int EXIT_CODE_FAILED = -1;

    /**
     * Connects to the stdout if that process interaction is needed.
     */
	public interface IInteractionHandler {
		static final int OUT = 1;
		static final int ERR = 2;
		
		/**
		 * Called when a process output is received.
		 * @param streamID stdout or stderr id number.
		 * @param line one line of output from process.
		 * @param inputSender you may use this handler to send input
		 * to the process.
		 */
		public void outputReceived( int streamID, String line, InputSender inputSender );
		
		/** 
		 * Called to notify that the process has started.
		 * @param inputRunnable you may use this handler to send input 
		 * when the process has started.
		 */
		public void processStarted( InputSender inputRunnable );
	}


	/**
	 * Implements a {@link Runnable} for process input.
	 */
	public static final class InputSender implements Runnable {
		private final BufferedWriter _writer;
		private boolean _bExitRequiest = false;
		private boolean _bCloseRequired = false;
		/**
		 * Callers add lines from other threads; every access in run happens while holding this
		 * object's lock, which sendInput also takes.
		 */
		private final List<String> _input = Collections.synchronizedList( new ArrayList<String>() );
		private final IInteractionHandler _handler;

		public InputSender( OutputStream ostream, IInteractionHandler handler ) {
			OutputStreamWriter osw = new OutputStreamWriter( ostream );
			_writer = new BufferedWriter( osw );
			_handler = handler;
		}

		/**
		 * Notify the runnable that the process has finished.
		 */
		public synchronized void notifyExit() {
			_bExitRequiest = true;
			notify();
		}

		/**
		 * Requests the runnable to close the process input and finish.
		 */
		public synchronized void close() {
			_bCloseRequired = true;
			notifyExit();
		}

		/**
		 * Sends input to the process.
		 * @param sLine string entered by the user.
		 */
		public synchronized void sendInput( String sLine ) {
			if( sLine != null ) {
				_input.add( sLine );
				notify();
			}
		}

		/**
		 * Sends input <code>"\n"</code> to the process.
		 */
		public synchronized void sendInput() {
			_input.add( "" );  //NON-NLS-1$
			notify();
		}

		private synchronized boolean isExitRequested() {
			return _bExitRequiest;
		}

		@Override
		public void run() {
			try {
				// processStarted is called once, before the first input is written.
				if( _handler != null ) {
					_handler.processStarted( this );
				}
				while( !isExitRequested() ) {
					synchronized( this ) {
						// The wait happens only when there is nothing to write and no exit
						// request. notifyExit and sendInput both call notify under the same lock,
						// so no wakeup is missed between the check and the wait.
						if( _input.isEmpty() && !_bExitRequiest ) {
							wait();
						}
						while( !_input.isEmpty() ) {
							String sLine = _input.remove( 0 );

							// An empty string still writes a line separator, which is how
							// sendInput() sends "\n".
							if( sLine != null ) {
								_writer.write( sLine );
								_writer.newLine();
								_writer.flush();
							}
						}
						// Pending input is flushed before closing; close ends the process's stdin
						// so it sees end of file.
						if( _bCloseRequired ) {
							_writer.flush();
							_writer.close();
							break;
						}
						if( _bExitRequiest ) {
							break;
						}
					}
				}

			} catch( Throwable e ) {
				// Write errors, for example to a process that has already exited, end the sender
				// and are only logged.
				Logger.getLogger().warn( e.getMessage() );
			}
		}
	}
}
