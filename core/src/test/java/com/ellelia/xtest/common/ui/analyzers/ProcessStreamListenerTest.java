package com.ellelia.xtest.common.ui.analyzers;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A custom analyzer's output lines reach the console or the log.
 */
public class ProcessStreamListenerTest {

  @Test
  public void lineOfOneOpeningBracketDoesNotStopTheOutput() {
    final List<String> shown = new ArrayList<String>();
    IConsole console = (IConsole)Proxy.newProxyInstance( IConsole.class.getClassLoader(), new Class<?>[] { IConsole.class },
      ( proxy, method, args ) -> {
        // Only the two-argument writeln with a severity counts as shown. Every other console call
        // is ignored, and returning null suits void methods.
        if( "writeln".equals( method.getName() ) && args != null && args.length == 2 && args[1] instanceof MessageSeverity ) {
          shown.add( (String)args[0] );
        }
        return null;
      } );
    ProcessStreamListener listener = new ProcessStreamListener( console, true );

    // A tool printing a JSON array puts "[" alone on a line.
    listener.streamAppended( "[", null );
    // A bracketed line after a lone "[" must still be shown. The lone "[" itself is not shown, so
    // exactly one line is.
    listener.streamAppended( "[checker] done", null );

    assertEquals( 1, shown.size() );
    assertEquals( "[checker] done", shown.get( 0 ) );
  }
}
