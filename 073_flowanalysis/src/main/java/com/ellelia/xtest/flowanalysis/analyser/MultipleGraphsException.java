package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Thrown when more then one graph for specific element was found
 * and only one is expected.
 */
public class MultipleGraphsException extends ParasoftException {

  private static final long serialVersionUID = -4565515480563947531L;

  /**
   * Constructor.
   * 
   * @param message message
   * @param element element
   */
  public MultipleGraphsException( String message, IModelMethod element ) {
    // Passes the method to the base exception along with the message, for reporting which element
    // had more than one graph.
    super( message, element );
  }

}
