/*
 * Base of the unchecked exceptions raised during symbolic simulation; its protected constructors
 * hand a message, optionally with additional info, to the parent class, and a static helper builds
 * two-line messages for subclasses.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

public abstract class SymbolicSimulationException extends ParasoftRuntimeException {

  private static final long serialVersionUID = -1L;

  protected SymbolicSimulationException( String sMessage ) {
    super( sMessage );
  }

  protected SymbolicSimulationException( String constantMessage, Object additionalInfo ) {
    super( constantMessage, additionalInfo );
  }

  /**
   * Formats the template with the parameters and puts it on a separate line after the head message.
   */
  public static String formatMessageWithHead( String sHeadMessage, String sTemplateMessage, Object[] aParameters ) {
    // TypeConflictException passes the template "T1: {0}, T2: {1}" with two names, each index
    // filled from the array.
    String sInformationMessage = UFormat.format( sTemplateMessage, aParameters );
    return ParasoftException.createLineSeparatedMessage( sHeadMessage, sInformationMessage );
  }

}
