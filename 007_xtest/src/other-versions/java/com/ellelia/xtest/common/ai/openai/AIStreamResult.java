/*
 * Runs a streaming chat call and forwards its chunks and outcome to a listener. setRunnable must
 * be called before execute, which stores the listener and then runs that work under the given
 * progress monitor. The public notify methods pass chunks and the final outcome to the stored
 * listener. Both end notifications report a telemetry event that carries the chunk count and an
 * error flag.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.api.ai.IAIStreamResultListener;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.preferences.OpenAIPreferences;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.reflect.InvocationTargetException;

/**
 * Allows to receive {@link IAIChunk AI chunks} streaming continuously from the server
 * and adds progress reporting capabilities.
 */
public class AIStreamResult implements IAIStreamResult {

  private IAIStreamResultListener _listener;
  private IRunnableWithProgress _runnable;
  /**
   * Counts calls to notifyChunksReceived rather than chunks: one call with three chunks adds 1. It
   * is not reset, so a second execute on the same object keeps adding.
   */
  private int _chunkCount = 0;

  private final IParasoftServiceContext _context;

  public AIStreamResult( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public void execute( IAIStreamResultListener listener, IProgressMonitor monitor ) throws AIException {
    _listener = listener;
    // Without setRunnable there is nothing to run, so execute logs a warning and returns normally,
    // and the listener hears neither completion nor failure.
    if( _runnable == null ) {
      Logger.getLogger().warnTrace( "AI streaming executor is not initialized." );
      return;
    }

    // Invocation and interruption failures are logged at debug level, reported to the listener and
    // thrown to the caller. Any other throwable becomes an AIException whose details depend on whether
    // Azure is configured.
    try {
      _runnable.run( monitor );
    } catch( InvocationTargetException e ) {
      Logger.getLogger().debug(e);
      // The cause is unwrapped when present, so the detailed exception describes the underlying
      // failure rather than the wrapper; the Azure setting is read from fresh preferences each
      // time.
      AIException exception = OpenAIUtil.createDetailedException( OpenAIChatClientFactory.isAzure( new OpenAIPreferences( _context ) ),
                                                                  e.getCause() != null ? e.getCause() : e );
      notifyFailed( exception );
      throw exception;
    } catch( InterruptedException e ) {
      Logger.getLogger().debug(e);
      // Catching InterruptedException clears the thread's interrupt flag; setting it again lets
      // code further up the stack see the interruption.
      Thread.currentThread().interrupt();
      AIException exception = OpenAIUtil.createDetailedException( OpenAIChatClientFactory.isAzure( new OpenAIPreferences( _context ) ),
                                                                  e );
      notifyFailed( exception );
      throw exception;
    } catch( Throwable thr ) {
      // Any other throwable, including runtime exceptions, is turned into an AIException for the
      // caller.
      throw OpenAIUtil.createDetailedException( OpenAIChatClientFactory.isAzure( new OpenAIPreferences( _context ) ),
                                                thr );
    }
  }

  /**
   * Before execute the listener is null, so chunks are dropped but still counted.
   */
  public void notifyChunksReceived( IAIChunk... chunks ) {
    if( _listener != null ) {
      _listener.chunksReceived( chunks );
    }
    _chunkCount++;
  }

  public void notifyCompleted() {
    if( _listener != null ) {
      _listener.notifyCompleted();
    }
    // Telemetry is reported even when there is no listener; false marks a successful stream.
    reportChatCalledTelemetryEvent( false );
  }

  public void notifyFailed( AIException exception ) {
    if( _listener != null ) {
      _listener.notifyFailed( exception );
    }
    // The error flag becomes metric value 1 in the event.
    reportChatCalledTelemetryEvent( true );
  }

  public void setRunnable( IRunnableWithProgress callback ) {
    _runnable = callback;
  }

  private void reportChatCalledTelemetryEvent( boolean errorOcurred ) {
    // The provider is read through OpenAIPreferences.get, and the streaming property is fixed to
    // true for every event from this class.
    TelemetryEvent event = new TelemetryEvent( "xtest.openai.chat.data" );
    event.addProperty( "xtest.openai.provider", OpenAIPreferences.get( _context ).getProvider() );
    event.addProperty( "xtest.openai.streaming", true );
    event.addMetric( "xtest.openai.chat.error", errorOcurred ? 1 : 0 );
    event.addMetric( "xtest.openai.stream.chunks.count", _chunkCount );
    UTelemetry.reportEvent( event, _context );
  }
}
