/*
 * Adapts a caller-supplied progress runnable into a streamed AI chat result. setRunnable stores
 * the work, and execute binds the listener and then runs that work on the calling thread. The
 * notify methods forward chunks, completion or failure to the listener. Completion and failure
 * each report one chat telemetry event carrying the provider, the chat model, an error flag and
 * the number of chunk notifications seen.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.common.ai.ILlmPreferences;
import com.ellelia.xtest.common.ai.LlmPreferences;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.api.ai.IAIStreamResultListener;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.reflect.InvocationTargetException;

public class AIStreamResult implements IAIStreamResult {
  /**
   * Bound only inside execute, so notifications that arrive before that reach no listener but are
   * still counted and still report telemetry.
   */
  private IAIStreamResultListener _listener;
  private IRunnableWithProgress _runnable;
  /**
   * Counts calls to notifyChunksReceived, not individual chunks, and is never reset.
   */
  private int _chunkCount = 0;

  private final IParasoftServiceContext _context;
  private final IOpenAIClientConfiguration _config;

  public AIStreamResult(IParasoftServiceContext context, IOpenAIClientConfiguration config) {
    _context = context;
    _config = config;
  }

  @Override
  public void execute(IAIStreamResultListener listener, IProgressMonitor monitor)
      throws AIException {
    _listener = listener;
    // Without a runnable the listener is never notified, so no completion, failure or telemetry
    // follows.
    if (null == _runnable) {
      Logger.getLogger().warnTrace("AI streaming executor is not initialized.");
      return;
    }
    try {
      _runnable.run(monitor);
    } catch (InvocationTargetException e) {
      Logger.getLogger().debug(e);
    } catch (InterruptedException e) {
      Logger.getLogger().debug(e);
    } catch (Throwable thr) {
      throw AIUtil.createDetailedException(_config, thr);
    }
  }

  public void notifyChunksReceived(IAIChunk... chunks) {
    if (null != _listener) {
      _listener.chunksReceived(chunks);
    }
    // Example: a call with 3 chunks followed by a call with 1 chunk leaves the count at 2.
    _chunkCount++;
  }

  public void notifyCompleted() {
    if (null != _listener) {
      _listener.notifyCompleted();
    }
    reportChatCalledTelemetryEvent(false);
  }

  public void notifyFailed(AIException exception) {
    if (null != _listener) {
      _listener.notifyFailed(exception);
    }
    reportChatCalledTelemetryEvent(true);
  }

  public void setRunnable(IRunnableWithProgress callback) {
    _runnable = callback;
  }

  private void reportChatCalledTelemetryEvent(boolean errorOcurred) {
    ILlmPreferences prefs = LlmPreferences.get(_context);
    final TelemetryEvent event = new TelemetryEvent("xtest.llm.chat.data");
    String provider = prefs.getProvider();
    event.addProperty("xtest.llm.provider", provider);
    event.addProperty("xtest.llm.streaming", true);
    event.addProperty("xtest.llm.chat.model", AIUtil.getChatModel(prefs, provider));
    event.addMetric("xtest.llm.chat.error", errorOcurred ? 1 : 0);
    event.addMetric("xtest.llm.stream.chunks.count", _chunkCount);
    UTelemetry.reportEvent(event, _context);
  }
}
