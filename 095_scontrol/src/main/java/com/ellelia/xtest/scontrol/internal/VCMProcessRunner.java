/*
 * Runs an external command line as a child process, collects its stdout and stderr into two
 * OutputBuffers, and returns the process exit code or EXIT_CODE_FAILED. run starts the process
 * and, when an IInteractionHandler is set, an InputSender that feeds stdin. It then starts one
 * OutputReceiver per output stream and a ProcessMonitor that blocks in Process.waitFor, all on a
 * shared daemon thread pool. The calling thread waits on the monitor with an inactivity timeout,
 * then on a latch that both receivers count down. Timeout and start-up failures stay in fields
 * that callers read after run returns.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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
 * Holds the state of a single run at a time, since each run clears and refills the same buffers
 * and flags.
 */
public class VCMProcessRunner implements IVCMProcessRunner
{
   private String[]                     _asCmdline                = null;
   private String                       _sRunDir                  = null;
   private String[]                     _asEnvironment            = null;
   /**
    * Inactivity limit in milliseconds; zero or negative means run waits with Long.MAX_VALUE, so it
    * never stops the process.
    */
   private long                         _timeout                  = 0;
   /**
    * Set by waitFor when no output arrived for a whole timeout period; reset only once a new
    * process has been started.
    */
   private boolean                      _bTimeoutDetected         = false;
   /**
    * Only set when starting the process throws an IOException whose message matches a known
    * pattern; run does not reset it.
    */
   private FailReason                   _failReason               = null;
   private final OutputBuffer           _stdOut;
   private final OutputBuffer           _stdErr;
   /**
    * Chooses between raw 1024-byte chunks and decoded lines in OutputReceiver.
    */
   final boolean                        _bUseByteReader;
   private IInteractionHandler          _interactionHandler       = null;
   /**
    * Passed to every outputReceived call; null when no handler is set, which is also when no
    * outputReceived calls happen.
    */
   private InputSender                  _processInputRunnable     = null;

   /**
    * Shared by all instances; each run submits up to four tasks here (sender, two receivers,
    * monitor). Daemon threads keep a hung child from holding the JVM open.
    */
   private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool( new ThreadFactory()
   {
      public Thread newThread( Runnable runnable )
      {
         Thread thread = Executors.defaultThreadFactory().newThread( runnable );
         thread.setDaemon( true );
         thread.setName( "VCMProcessRunner Thread" );
         return thread;
      }
   } );

   public VCMProcessRunner( String[] asCmdline, boolean bUseByteReader )
   {
      _asCmdline = asCmdline;
      _stdOut = new OutputBuffer();
      _stdErr = new OutputBuffer();
      _bUseByteReader = bUseByteReader;
   }

   public OutputBuffer getStdOut()
   {
      return _stdOut;
   }

   public OutputBuffer getStdErr()
   {
      return _stdErr;
   }

   public String getRunDir()
   {
      return _sRunDir;
   }

   public void setRunDir( String sRunDir )
   {
      _sRunDir = sRunDir;
   }

   public String[] getEnvironment()
   {
      return _asEnvironment;
   }

   public void setEnvironment( String[] asEnvironment )
   {
      _asEnvironment = asEnvironment;
   }

   public void setTimeout( long milis )
   {
      _timeout = milis;
   }

   public boolean wasTimeouted()
   {
      return _bTimeoutDetected;
   }

   public FailReason getFailReason()
   {
      return _failReason;
   }

   public void setInteractionHandler( IInteractionHandler interactionHandler )
   {
      _interactionHandler = interactionHandler;
   }

   /**
    * Returns 0 without starting anything, and without clearing the buffers, when the command or
    * its first element is null or empty.
    */
   public int run()
   {
      if( _asCmdline == null || _asCmdline.length <= 0 || _asCmdline[0] == null || _asCmdline[0].length() <= 0 )
      {
         return 0;
      }

      // clear buffers
      _stdOut.clear();
      _stdErr.clear();

      Process process = null;
      try
      {
         process = createProcess();

         // Counts down once per OutputReceiver, so it reaches zero only after both stdout and
         // stderr readers have ended.
         CountDownLatch latch = new CountDownLatch( 2 );
         // create sender for data sending to process stdin
         if( _interactionHandler != null )
         {
            // Created before the output readers start, so the handler can answer even the first
            // prompts; processStarted hands it this sender.
            _processInputRunnable = new InputSender( process.getOutputStream(), _interactionHandler );
            EXECUTOR.submit( _processInputRunnable );
         }
         else
         {
            _processInputRunnable = null;
            // nothing will be sent, so close stdin now and let a reading child see end-of-stream
            IOUtils.close( process.getOutputStream() );
         }

         // create receiver of stdout and stderr
         OutputReceiver errReceiver = new OutputReceiver( process.getErrorStream(), _stdErr, IInteractionHandler.ERR, latch );
         OutputReceiver outReceiver = new OutputReceiver( process.getInputStream(), _stdOut, IInteractionHandler.OUT, latch );
         EXECUTOR.submit( errReceiver );
         EXECUTOR.submit( outReceiver );

         // monitor process
         int exitCode = waitFor( process, outReceiver, errReceiver, latch );

         // obtain exceptions and/or return code :
         Throwable throwable = (outReceiver.getException() != null)
                                                                    ? outReceiver.getException()
                                                                    : errReceiver.getException();

         // inform the process input sender to finish
         if( _processInputRunnable != null )
         {
            // Ends the sender's loop; without this its thread would stay in wait() after the
            // process has gone.
            _processInputRunnable.notifyExit();
         }

         if( throwable != null )
         {
            // A reader failure overrides the real exit code even if the process ended normally.
            _stdErr.append( throwable.getLocalizedMessage() );
            return EXIT_CODE_FAILED;
         }
         else if( _bTimeoutDetected )
         {
            return EXIT_CODE_FAILED;
         }

         // The value stored by ProcessMonitor, which is -1 if waitFor never returned.
         return exitCode;
      }
      catch( IOException ioe )
      {
         final String sMessage = NLS.getFormatted( Messages.CANNOT_CREATE_PROCESS,
                                                   new Object[]{ _asCmdline[0], ioe.getLocalizedMessage() } );
         _stdErr.append( sMessage );
         // Fills getFailReason so callers can tell a missing or unexecutable program from other
         // start errors.
         checkForKnownFailReasons( ioe );
         return EXIT_CODE_FAILED;
      }
      finally
      {
         //make sure all streams will be closed
         if( process != null )
         {
            // Closes stdin on every exit path, even if the sender already closed it; the stdout
            // and stderr streams are closed by the receivers.
            IOUtils.close( process.getOutputStream() );
            process = null;
         }
      }
   }

   /**
    * Matches lower-cased substrings of the exception message in order and keeps the first hit; a
    * null message or no match leaves _failReason untouched.
    */
   private void checkForKnownFailReasons( IOException e )
   {
      if( e.getMessage() == null )
      {
         return;
      }
      final String sInfo = e.getMessage().toLowerCase();
      if( sInfo.contains( "no such file" ) )
      {
         _failReason = FailReason.FileNotFound;
      }
      else if( sInfo.contains( "permission denied" ) )
      {
         _failReason = FailReason.PermissionDenied;
      }
      else if( sInfo.contains( "createprocess error=2" ) ) // file not found on Windows
      {
         _failReason = FailReason.FileNotFound;
      }
      else if( sInfo.contains( "createprocess error=193" ) ) // file invalid on Windows
      {
         _failReason = FailReason.FileInvalid;
      }
      else if( sInfo.contains( "createprocess error=5" ) ) // access denied on Windows
      {
         _failReason = FailReason.PermissionDenied;
      }
   }

   /**
    * Process.exitValue throws IllegalThreadStateException while the process runs, so the exception
    * is turned into false.
    */
   public static boolean isProcessFinished( Process process )
   {
      try
      {
         process.exitValue();
         return true;
      }
      catch( IllegalThreadStateException itse )
      {
         return false;
      }
   }

   private Process createProcess() throws IOException
   {
      Runtime runtime = Runtime.getRuntime();
      Process theProcess = null;
      File runDir = null;
      String sRunDir = getRunDir();
      if( sRunDir != null )
      {
         runDir = new File( sRunDir );
      }
      // A null environment or directory makes the child inherit those of the current process.
      theProcess = runtime.exec( _asCmdline, getEnvironment(), runDir );
      // Cleared only after exec succeeds, so a start failure keeps the previous run's flag.
      _bTimeoutDetected = false;

      return theProcess;
   }

   /**
    * Returns the monitor's exit code; after a timeout this is usually -1, and run returns
    * EXIT_CODE_FAILED anyway.
    */
   private int waitFor( Process process, OutputReceiver out, OutputReceiver err, CountDownLatch latch )
   {
      // create and run monitor to detect if process is not active until timeout period elapse :
      ProcessMonitor monitor = new ProcessMonitor( process );
      Future<?> monitorFuture = EXECUTOR.submit( monitor );
      long timeout = (_timeout > 0)
                                    ? _timeout
                                    : Long.MAX_VALUE;
      while( true )
      {
         try
         {
            // Each wait lasts a full timeout period; with no timeout Long.MAX_VALUE makes this
            // block until the process ends.
            monitorFuture.get( timeout, TimeUnit.MILLISECONDS );
         }
         catch( InterruptedException e )
         {
            Logger.getLogger().warn( e );
         }
         catch( ExecutionException e )
         {
            Logger.getLogger().warn( e );
         }
         catch( TimeoutException te )
         {
            // check if timeout elapsed since last output
            long idleTime = System.currentTimeMillis() - Math.max( out.getLastReceivingTime(),
                                                                   err.getLastReceivingTime() );
            // Output still counts as activity: with timeout 5000 and last output 2000 ms ago,
            // idleTime is 2000, so the loop waits another 5000 ms instead of killing the process.
            if( idleTime < timeout )
            {
               continue;
            }
            _bTimeoutDetected = true;
         }

         // process finished or timeout occurs then break
         if( monitorFuture.isDone() )
         {
            // process finished; now wait for threads which read from streams :
            awaitSafe( out, err, latch );
         }
         else
         {
            // timeout elapsed; try to stop the process now
            process.destroy();
            // interrupt threads which read from streams
            out.setInterrupted();
            err.setInterrupted();
         }
         break;
      }

      // Reads the code set by the monitor thread after waitFor returned.
      return monitor.exitValue();
   }

   /**
    * Waits for the threads which read stdout and stderr, but gives up once no output
    * has been received for the timeout period, so that reader threads which cannot
    * finish their jobs do not block the caller forever.
    */
   private void awaitSafe( OutputReceiver out, OutputReceiver err, CountDownLatch latch )
   {
      long timeout = (_timeout > 0)
                                    ? _timeout
                                    : Long.MAX_VALUE;
      try
      {
         boolean bDone = false;
         while( !bDone )
         {
            // Returns true as soon as both readers have counted down; with no timeout it waits
            // until then.
            bDone = latch.await( timeout, TimeUnit.MILLISECONDS );
            long idleTime = System.currentTimeMillis() - Math.max( out.getLastReceivingTime(),
                                                                   err.getLastReceivingTime() );
            // Checked even when the latch is done, so only recent output keeps the wait going; a
            // reader still blocked after a full idle period is left behind.
            if( idleTime >= timeout )
            {
               Logger.getLogger().warn( "Timeout while reading process output after process finished." );
               bDone = true;
            }
         }
      }
      catch( InterruptedException e )
      {
         Logger.getLogger().warn( e );
      }
   }

   /**
    * Drains one process stream into an OutputBuffer on its own thread, because an unread stdout or
    * stderr pipe can fill and stall the child.
    */
   private final class OutputReceiver implements Runnable
   {
      private InputStream _input = null;
      private OutputBuffer _output = null;
      private Throwable _thr = null;
      /**
       * Set from the waiting thread to stop the read loop after a timeout.
       */
      private boolean _bInterrupted = false;
      private int _streamId = 0;
      private final CountDownLatch _latch;

      private OutputReceiver( InputStream input,
                              OutputBuffer output,
                              int streamId,
                              CountDownLatch latch )
      {
         _input = input;
         _output = output;
         _streamId = streamId;
         _latch = latch;
      }

      public void run()
      {
         if( _bUseByteReader )
         {
            runByteReader();
         }
         else
         {
            runBufferedReader();
         }
      }

      /**
       * Keeps the exact bytes in the buffer; the handler gets each chunk decoded, and a chunk
       * boundary can fall inside a line or a multi-byte character.
       */
      public void runByteReader()
      {
         BufferedInputStream bis = null;
         try
         {
            bis = new BufferedInputStream( _input );
            byte[] aTmpBuffer = new byte[1024];
            int count = 0;
            do
            {
               // read from stream and forward to handler
               count = bis.read( aTmpBuffer, 0, aTmpBuffer.length );
               if( count > 0 )
               {
                  if( _interactionHandler != null )
                  {
                     final String sLine = new String( aTmpBuffer, 0, count, EncodingUtil.getNativeEncoding() );
                     _interactionHandler.outputReceived( _streamId, sLine, _processInputRunnable );
                  }
                  _output.append( aTmpBuffer, count );
               }
            } while( count != -1 && !_bInterrupted );
         }
         catch( Throwable thr )
         {
            // Any failure, including errors thrown by the handler, is kept for run to report
            // instead of being lost on the pool thread.
            _thr = thr;
         }
         finally
         {
            IOUtils.close( bis );
            // In finally so the latch always reaches zero even when reading fails.
            _latch.countDown();
         }
      }

      /**
       * readLine strips the line terminator, so the buffer gets each line followed by a single
       * '\n' whatever the child wrote.
       */
      public void runBufferedReader()
      {
         try
         {
            BufferedReader reader = new BufferedReader( new InputStreamReader(
                                                                               _input,
                                                                               EncodingUtil.getNativeEncoding() ) );
            String sLine = null;
            do
            {
               // read from stream and forward to handler
               sLine = reader.readLine();
               if( sLine != null )
               {
                  if( _interactionHandler != null )
                  {
                     _interactionHandler.outputReceived( _streamId, sLine, _processInputRunnable );
                  }
                  _output.append( sLine );
                  _output.append( LINEBREAK, LINEBREAK.length );
               }
            } while( sLine != null && !_bInterrupted );
         }
         catch( Throwable thr )
         {
            _thr = thr;
         }
         finally
         {
            IOUtils.close( _input );
            _latch.countDown();
         }
      }

      private long getLastReceivingTime()
      {
         return _output.getLastReceivingTime();
      }

      private Throwable getException()
      {
         return _thr;
      }

      private void setInterrupted()
      {
         _bInterrupted = true;
      }
   }

   /**
    * Blocks a pool thread in Process.waitFor so the caller can wait on a Future with a timeout.
    */
   private static final class ProcessMonitor implements Runnable
   {
      private final Process _process;
      /**
       * Stays -1 until waitFor returns, which equals EXIT_CODE_FAILED.
       */
      private int _exitCode = -1;

      private ProcessMonitor( Process process )
      {
         _process = process;
      }

      @Override
      public void run()
      {
         // Retries after an interrupt, so the task ends only when the process has exited.
         while( true )
         {
            try
            {
               _exitCode = _process.waitFor();
               break;
            }
            catch( InterruptedException e )
            {
               Logger.getLogger().warn( e );
            }
         }
      }

      private int exitValue()
      {
         return _exitCode;
      }
   }

   /**
    * Queues lines from the handler and writes them to the child's stdin on a pool thread, so
    * handler callbacks never block on the pipe.
    */
   public static final class InputSender implements Runnable
   {
      private final BufferedWriter _writer;
      private boolean _bExitRequiest = false;
      private boolean _bCloseRequired = false;
      /**
       * Guarded by this object's monitor in every method here, which also serves wait and notify.
       */
      private final List<String> _input = Collections.synchronizedList( new ArrayList<String>() );
      private final IInteractionHandler _handler;

      public InputSender( OutputStream ostream, IInteractionHandler handler )
      {
         final OutputStreamWriter osw = new OutputStreamWriter( ostream, EncodingUtil.getNativeEncoding() );
         _writer = new BufferedWriter( osw );
         _handler = handler;
      }

      public synchronized void notifyExit()
      {
         _bExitRequiest = true;
         notify();
      }

      /**
       * Flushes and closes stdin after writing anything still queued, so the child sees end of
       * input; notifyExit only stops the loop.
       */
      public synchronized void close()
      {
         _bCloseRequired = true;
         notifyExit();
      }

      public synchronized void sendInput( String sLine )
      {
         if( sLine != null )
         {
            _input.add( sLine );
            notify();
         }
      }

      /**
       * Queues an empty string, which writes just a line separator.
       */
      public synchronized void sendInput()
      {
         _input.add( "" );
         notify();
      }

      private synchronized boolean isExitRequested()
      {
         return _bExitRequiest;
      }

      public void run()
      {
         try
         {
            // signal client once that process input is free to be used :
            if( _handler != null )
            {
               // Called once on this thread, possibly while the receivers are already calling
               // outputReceived.
               _handler.processStarted( this );
            }
            // send input while exit of this process is not requested :
            while( !isExitRequested() )
            {
               // now wait when there is data to send
               synchronized( this )
               {
                  // wait for data to input
                  if( _input.isEmpty() && !_bExitRequiest )
                  {
                     // A single wait; the outer loop re-tests the exit flag after any wakeup,
                     // spurious ones included.
                     wait();
                  }

                  // write data to process input stream
                  while( !_input.isEmpty() )
                  {
                     String sLine = _input.remove( 0 );
                     if( sLine != null )
                     {
                        _writer.write( sLine );
                        // Uses the platform line separator, not LINEBREAK.
                        _writer.newLine();
                        _writer.flush();
                     }
                  }

                  if( _bCloseRequired )
                  {
                     _writer.flush();
                     _writer.close();
                     break;
                  }
                  else if( _bExitRequiest )
                  {
                     break;
                  }
               }
            }
         }
         catch( Throwable thr )
         {
            // Only the message is logged, so a write failure after the child exits ends the sender
            // quietly.
            Logger.getLogger().warn( thr.getMessage() );
         }
      }
   }
   /**
    * Appended after each line in line mode in place of the terminator that readLine stripped.
    */
   private static final byte[] LINEBREAK = new byte[]{ '\n' };
   static final int EXIT_CODE_FAILED = -1;

   /**
    * Called from the receiver threads, with stream ids OUT and ERR telling stdout from stderr.
    */
   public interface IInteractionHandler
   {
      int OUT = 1;
      int ERR = 2;

      void outputReceived( int streamId, String sOutput, InputSender inputSender );

      void processStarted( InputSender inputSender );
   }
}
