package com.ellelia.xtest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProcessQueueTest {

  /** Events are dispatched in the order posted, and a failing event does not stop the later ones. */
  @Test
  public void dispatchesInOrderAndGoesOnAfterException() throws Exception {
    final List<Object> dispatched = Collections.synchronizedList( new ArrayList<Object>() );
    final List<Throwable> failures = Collections.synchronizedList( new ArrayList<Throwable>() );
    // The latch waits for four dispatches, the failing one included, so the test can end without
    // sleeping.
    final CountDownLatch done = new CountDownLatch( 4 );
    ProcessQueue queue = new ProcessQueue( "test queue" ) {
      @Override
      public void dispatch( Object event ) throws Exception {
        dispatched.add( event );
        // The count drops before the throw, so "bad" is counted even though its dispatch fails.
        done.countDown();
        if( "bad".equals( event ) ) {
          throw new IllegalStateException( "bad event" );
        }
      }

      @Override
      public void handleException( Throwable th ) {
        failures.add( th );
      }
    };
    queue.post( "first" );
    queue.post( "bad" );
    queue.post( "third" );
    queue.post( "fourth" );
    assertTrue( done.await( 10, TimeUnit.SECONDS ) );
    assertEquals( Arrays.asList( "first", "bad", "third", "fourth" ), dispatched );
    // Only "bad" throws, so exactly one exception reaches handleException.
    assertEquals( 1, failures.size() );
  }
}
