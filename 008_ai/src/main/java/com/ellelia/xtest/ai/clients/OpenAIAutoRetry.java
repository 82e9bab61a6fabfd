/*
 * Runs a Callable on a one-thread scheduler and tries it again after rate-limit failures, delaying
 * each attempt until a stored reset time. When a call fails with AIRateLimitException, execute
 * hands it to handleAIRateLimitException, which reads the wait from the response headers through
 * getReset and moves resetTime forward. Because resetTime belongs to the instance, one caller's
 * rate limit also delays other callers using the same instance.
 */
package com.ellelia.xtest.ai.clients;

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
  private final ScheduledExecutorService executor;
  /**
   * Epoch milliseconds before which no call is scheduled; 0 means no wait. It is shared by every
   * execute call on this instance.
   */
  private final AtomicLong resetTime = new AtomicLong(0);
  /**
   * Counts total attempts, not extra ones: 1 tries once, and 0 or less never runs the call, so
   * execute returns null.
   */
  private final int maxNumberOfRetries;
  private static final int DEFAULT_RETRY_NUMBER = 5;
  private static final int DEFAULT_DELAY = 5;
  /**
   * Longest reset wait, in seconds, that is waited out; a longer wait rethrows the rate-limit
   * exception.
   */
  private static final int MAX_WAIT_TIME = 15;

  public OpenAIAutoRetry() {
    this(DEFAULT_RETRY_NUMBER);
  }

  public OpenAIAutoRetry(int retriesNumber) {
    executor = Executors.newScheduledThreadPool(1);
    maxNumberOfRetries = retriesNumber;
  }

  public <T> T execute(Callable<T> call, ICancelable monitor)
      throws AIException, InterruptedException {

    for (int retryCount = 0; retryCount < maxNumberOfRetries; retryCount++) {
      // Remaining wait before the next attempt, clamped to 0 once resetTime has passed; a
      // resetTime 3000 ms ahead gives about 3000.
      long delay = resetTime.get() - System.currentTimeMillis();
      if (delay < 0) {
        delay = 0;
      }
      Logger.getLogger().debug("Scheduling a call with a delay: " + delay); //$NON-NLS-1$
      ScheduledFuture<T> task = executor.schedule(call, delay, TimeUnit.MILLISECONDS);
      try {
        return task.get();
      } catch (final ExecutionException e) {
        final Throwable causeException = e.getCause();
        if (causeException instanceof AIRateLimitException rateLimitException) {
          // Returns normally only after recording the wait, so the loop schedules another attempt.
          handleAIRateLimitException(monitor, rateLimitException);
        } else if (causeException instanceof AIException exception) {
          throw exception;
        } else {
          throw new AIException(Messages.UNABLE_TO_CONNECT, causeException);
        }
      }
    }
    // Reached only when every attempt hit a rate limit that was waited out.
    return null;
  }

  /**
   * Rethrows the original exception if the monitor is canceled, no HTTP response content is
   * attached, or the wait exceeds MAX_WAIT_TIME.
   */
  private void handleAIRateLimitException(ICancelable monitor,
      AIRateLimitException rateLimitException) throws AIRateLimitException {
    if (monitor.isCanceled()) {
      throw rateLimitException;
    }
    final Throwable cause = rateLimitException.getCause();
    if (!(cause instanceof ResponseWithContentException responseWithContent)) {
      throw rateLimitException;
    }
    final ResponseContent response = responseWithContent.getResponseContent();
    final int resetDelay = getReset(response);
    if (resetDelay > MAX_WAIT_TIME) {
      throw rateLimitException;
    }
    // Seconds become milliseconds: a 3-second reset sets resetTime to now plus 3000.
    resetTime.set(System.currentTimeMillis() + 1000 * resetDelay);
  }


  /**
   * Computes the delay before the next request from the rate limit reset headers (in seconds,
   * rounded up to int).
   *
   * @param content response content from OpenAI
   * @return the number of seconds to wait before sending the subsequent request
   */
  static int getReset(final ResponseContent content) {
    if (content == null) {
      return DEFAULT_DELAY;
    }

    // The request reset header wins; the token reset header is read only when that one is missing
    // or blank.
    String reset = content.getHeaderString("x-ratelimit-reset-requests"); //$NON-NLS-1$
    if (reset == null || reset.trim().isEmpty()) {
      reset = content.getHeaderString("x-ratelimit-reset-tokens"); //$NON-NLS-1$
    }
    if (reset == null || reset.trim().isEmpty()) {
      Logger.getLogger()
          .debug("Reset headers are missing. " + "Suspending the operation. " //$NON-NLS-1$ //$NON-NLS-2$
              + "It will be retried after a short delay.");//$NON-NLS-1$
      return DEFAULT_DELAY;
    }
    // Only values ending in s are parsed: "2.3s" gives ceil(2.3) = 3, while "500ms" fails to parse
    // and falls through.
    if (reset.endsWith("s")) { //$NON-NLS-1$
      try {
        final double number = Double
            .parseDouble(reset.substring(0, reset.length() - 1));
        Logger.getLogger().debug("Reset time as double: " + number); //$NON-NLS-1$
        return (int) Math.ceil(number);
      } catch (final NumberFormatException e) {
        Logger.getLogger()
            .debug("The ratelimit header contains a time value in a different format.", e); //$NON-NLS-1$
      }
    }
    // Values that do not end in s or do not parse wait 1 second.
    return 1;
  }

  @Override
  public void close() throws Exception {
    executor.shutdown();
  }

  public interface ICancelable {
    /**
     * Checks if the operation has been cancelled
     *
     * @return true if the operation should be aborted
     */
    boolean isCanceled();
  }
}
