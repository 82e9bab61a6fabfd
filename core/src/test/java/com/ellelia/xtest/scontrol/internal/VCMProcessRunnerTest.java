package com.ellelia.xtest.scontrol.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * External commands are run and their output collected.
 */
public class VCMProcessRunnerTest {

  @Test(timeout = 10000)
  public void commandReadingItsInputEndsWithoutInteraction() {
    VCMProcessRunner runner = new VCMProcessRunner( new String[]{ "cat" }, false );
    assertEquals( 0, runner.run() );
  }

  @Test(timeout = 10000)
  public void inputSentWhenTheProcessStartsIsWrittenOnce() {
    final AtomicInteger starts = new AtomicInteger();
    VCMProcessRunner runner = new VCMProcessRunner(
      new String[]{ "sh", "-c", "read a; echo \"got $a\"; read b; echo \"then $b\"" }, false );
    runner.setInteractionHandler( new VCMProcessRunner.IInteractionHandler() {
      public void processStarted( VCMProcessRunner.InputSender sender ) {
        starts.incrementAndGet();
        sender.sendInput( "first" );
      }

      public void outputReceived( int streamId, String sLine, VCMProcessRunner.InputSender sender ) {
        if( sLine.startsWith( "got" ) ) {
          sender.sendInput( "second" );
        }
      }
    } );

    assertEquals( 0, runner.run() );
    assertEquals( "got first\nthen second\n", new String( runner.getStdOut().getBuffer() ) );
    assertEquals( 1, starts.get() );
  }

  @Test(timeout = 60000)
  public void outputRightAfterStartGetsThisRunsSender() {
    final List<VCMProcessRunner.InputSender> senders =
      Collections.synchronizedList( new ArrayList<VCMProcessRunner.InputSender>() );
    VCMProcessRunner runner = new VCMProcessRunner( new String[]{ "echo", "ready" }, true );
    runner.setInteractionHandler( new VCMProcessRunner.IInteractionHandler() {
      public void processStarted( VCMProcessRunner.InputSender sender ) {
      }

      public void outputReceived( int streamId, String sLine, VCMProcessRunner.InputSender sender ) {
        senders.add( sender );
      }
    } );

    for( int i = 0; i < 300; i++ ) {
      runner.run();
    }
    assertFalse( senders.contains( null ) );
    assertEquals( 300, new HashSet<VCMProcessRunner.InputSender>( senders ).size() );
  }
}
