/*
 * Runs a Callable on a one-thread scheduler and retries it when it fails with
 * AIRateLimitException, waiting until the reset time read from the rate-limit response headers.
 * execute schedules each attempt after the delay left in resetTime, which
 * handleAIRateLimitException sets from getReset. Any other AIException is rethrown, and other
 * failures are wrapped. Retrying stops when the monitor is canceled, when the failure has no
 * response content, or when the wait would exceed MAX_WAIT_TIME seconds. close shuts down the
 * scheduler thread.
 */
package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.AIRateLimitException;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class OpenAIAutoRetry implements AutoCloseable {

  /**
   * The delay in seconds that would cancel the request.
   */
  private static final int MAX_WAIT_TIME = 15;

  /**
   * Absolute time in epoch milliseconds before which no attempt starts; 0 means no wait. One value
   * serves every execute call on this instance, so a rate limit hit by one call also delays later
   * ones.
   */
  private final AtomicLong resetTime = new AtomicLong(0);
  private final ScheduledExecutorService executor;
  private static int maxNumberOfRetries;

  private static final int DEFAULT_RETRY_NUMBER = 5;
  private static final int DEFAULT_DELAY = 5;

  public OpenAIAutoRetry() {
    this(DEFAULT_RETRY_NUMBER);
  }

  public OpenAIAutoRetry(int retriesNumber) {
    executor = Executors.newScheduledThreadPool(1);
    maxNumberOfRetries = retriesNumber;
  }

  /**
   * Blocks the calling thread until an attempt returns or throws. It returns null when the retry
   * count is zero or less, or when every attempt ended in a rate limit.
   */
  public <T> T execute(Callable<T> call, ICancelable monitor) throws AIException, InterruptedException {
    for(int i=0; i < maxNumberOfRetries; i++){

      // For example, with resetTime three seconds ahead the call is scheduled in 3000 ms; once
      // that time has passed, the negative difference is clamped to 0.
      long delay = resetTime.get() - System.currentTimeMillis();
      if (delay < 0) {
        delay = 0;
      }

      Logger.getLogger().debug("Scheduling a call with a delay: " + delay);
      ScheduledFuture<T> task = executor.schedule(call, delay, TimeUnit.MILLISECONDS);

      try {
        return task.get();
      } catch (ExecutionException e) {
        Throwable causeException = e.getCause();

        if(causeException instanceof AIRateLimitException){
          // Returns normally only after resetTime has been moved forward, so the loop goes on to a
          // delayed next attempt.
          handleAIRateLimitException(monitor, (AIRateLimitException) causeException);
        } else if (causeException instanceof AIException){
          throw (AIException)causeException;
        } else {
          // Encapsulate unexpected exceptions thrown inside the Callable
          // as checked AIException one
          throw new AIException(Messages.UNABLE_TO_CONNECT, causeException);
        }
      }
    }
    return null;
  }

  private void handleAIRateLimitException(ICancelable monitor, AIRateLimitException rateLimitException) throws AIRateLimitException {
    if (monitor.isCanceled()){
      throw rateLimitException;
    }

    Throwable cause = rateLimitException.getCause();
    if(!(cause instanceof ResponseWithContentException)){
      throw rateLimitException;
    }

    ResponseWithContentException responseWithContent = (ResponseWithContentException)cause;
    ResponseContent response = responseWithContent.getResponseContent();
    int resetDelay = getReset(response);
    // For example, a header of "20s" gives 20 > 15, so the exception is rethrown; "2.3s" rounds up
    // to 3, so the next attempt waits 3000 ms.
    if (resetDelay > MAX_WAIT_TIME){
      throw rateLimitException;
    } else {
      resetTime.set(System.currentTimeMillis() + 1000*resetDelay);
    }
  }

  /**
   * The requests header is used before the tokens header. A value such as "500ms" ends with "s"
   * but leaves "500m", which fails to parse and gives 1. A value without a trailing "s" also gives
   * 1.
   */
  static int getReset(ResponseContent content){
    // Returns the delay in seconds taken from the rate limit reset headers,
    // or the default delay if there is no response or the headers are missing.
    if(content == null){
      return DEFAULT_DELAY;
    }

    String reset = content.getHeaderString("x-ratelimit-reset-requests");
    if (reset == null || reset.trim().isEmpty()) {
      reset = content.getHeaderString("x-ratelimit-reset-tokens");
    }

    if (reset == null || reset.trim().isEmpty()) {
      Logger.getLogger().debug("Reset headers are missing. Suspending the operation. It will be retried after a short delay.");
      return DEFAULT_DELAY;
    } else {
      if (reset.endsWith("s")) {
        try {
          double number = Double.parseDouble(reset.substring(0, reset.length()-1));
          Logger.getLogger().debug("Reset time as double: " + number);
          return (int) Math.ceil(number);
        } catch (NumberFormatException e) {
          Logger.getLogger().debug("The ratelimit header contains a time value in a different format.", e);
          return 1;
        }
      } else {
        return 1;
      }
    }
  }

  @Override
  public void close() throws Exception {
    executor.shutdown();
  }

  /**
   * Checked only after a rate-limit failure, so canceling does not stop an attempt that is
   * running.
   */
  public interface ICancelable {

    boolean isCanceled();

  }

}
