package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Exception to be thrown when graph cannot be created for a method.
 */
abstract public class LocalGraphCreationException extends GraphCreationException {

  /**
   * Changing fields without changing this id breaks deserialization of previously written
   * instances.
   */
  private static final long serialVersionUID = 3248599282716827976L;
  
  /** Method for which graph cannot be calculated. */
  private IModelMethod _method = null; 
  
  /**
   * Constructor.
   * @param modelMethod Method for which graph cannot be calculated.
   * @param sMessage (probably not localized) message of the exception.
   * @param cause Exception which caused this exception.   
   */
  protected LocalGraphCreationException( 
      final IModelMethod modelMethod, 
      final String sMessage, 
      final Throwable cause) 
  {
    super(sMessage, cause);
    // The method may be null, since the constructor does not check it.
    _method = modelMethod;
  }
  
  /**
   * @return Model method which caused the exception.
   */
  final public IModelMethod getMethod() {
    // May be null when the subclass passed a null method.
    return _method;
  }
  
  /**
   * Method which creates simple exception message for graph creation.
   * The model method is appended to the message.
   * @param modelMethod Model method which caused the exception.
   * @param sMessage Original exception message.
   * @return Better exception message;
   */
  static protected String createMessage(final IModelMethod modelMethod, String sMessage) {
    // A null method prints as "null" through string concatenation, and a null message prints as
    // "null" too, so this never throws.
    return sMessage
      + IStringConstants.LINE_SEPARATOR
      + "for method: " //$NON-NLS-1$
      + modelMethod;
  }
}
