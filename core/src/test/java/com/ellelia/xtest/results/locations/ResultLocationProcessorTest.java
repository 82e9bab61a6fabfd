package com.ellelia.xtest.results.locations;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.ICompilableTestableInput;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

/**
 * Symbol and binary hashes of compiled inputs are stored one slot per symbol.
 */
public class ResultLocationProcessorTest {

  @Test
  public void binaryHashesComeFromTheBinaryNotTheSymbols() {
    ICompilableTestableInput input = (ICompilableTestableInput)Proxy.newProxyInstance(
      ICompilableTestableInput.class.getClassLoader(), new Class<?>[] { ICompilableTestableInput.class },
      ( proxy, method, args ) -> {
        switch( method.getName() ) {
          case "getSymbolIds": return Arrays.asList( "A", "B", "C" );
          case "getSymbolHash": return Long.valueOf( 10 );
          case "getBinaryHash": return Long.valueOf( "B".equals( args[0] ) ? -1 : 20 );
          default: return null;
        }
      } );
    assertEquals( "A:10;B:10;C:10", ResultLocationProcessor.getSymbols( input ) );
    assertEquals( "20;;20", ResultLocationProcessor.getBinaryHashes( input ) );
  }
}
