package com.ellelia.xtest.services.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The signing tool stops with its own message when the key store it asks for is absent.
 */
public class SignatureManagerTest {

  @Test
  public void reportsMissingKeyStore() {
    // System.in and System.err are swapped only for the run and restored in finally, even if main
    // throws, so later tests see the real streams.
    InputStream in = System.in;
    PrintStream err = System.err;
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    try {
      // The tool reads the key store path from standard input; this path does not exist.
      System.setIn( new ByteArrayInputStream( "no/such/keys.jks\n".getBytes( StandardCharsets.UTF_8 ) ) );
      System.setErr( new PrintStream( errBytes, true ) );
      SignatureManager.main( new String[0] );
    } finally {
      System.setIn( in );
      System.setErr( err );
    }
    assertEquals( "Invalid path: no/such/keys.jks", new String( errBytes.toByteArray(), StandardCharsets.UTF_8 ).trim() );
  }
}
