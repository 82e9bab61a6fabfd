/*
 * Checked exception for failures to load or call native code, with a helper that writes three
 * high-severity hints to a console.
 */
package com.ellelia.xtest.cpp.util.natives;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

public class NativeCodeException extends Exception {
  
  private static final long serialVersionUID = 1L;
  
  public NativeCodeException( String sMessage ){
    super( sMessage );
  }
  
  public NativeCodeException( String sMessage, Throwable cause ){
    super( sMessage, cause );
  }
  
  public static void printHintToConsole(IConsole console) {
    console.writeln(Messages.NativeCodeException_HINT_CHECK_CORRECT_JRE, MessageSeverity.HIGH);
    console.writeln(Messages.NativeCodeException_HINT_CHECK_JRE_ARCH, MessageSeverity.HIGH);
    // The third hint is formatted with java.home and os.arch, so the user sees which JRE and CPU
    // architecture the process is running on.
    console.writeln(Messages.getFormatted(Messages.NativeCodeException_HINT_CURRENT_JRE,
                                          System.getProperty("java.home"), System.getProperty("os.arch")), //$NON-NLS-1$ //$NON-NLS-2$
                    MessageSeverity.HIGH);
  }
}
