package com.ellelia.xtest.common.xml;

import org.w3c.dom.Node;

/**
 * Parasoft XML exceptions
 */
public class XMLReadException extends XMLException 
{
  // FINAL FIELDS
  
  private static final long serialVersionUID = -1L;

  // CONSTRUCTORS
  /**
   * XMLReadException constructor
   * @param sMessage error message
   */
  public XMLReadException(String sMessage) 
  {
    super(sMessage);
  }
  
  public XMLReadException(String sExpectedElement, Node node) 
  {
    // A null node is reported as "null pointer" rather than causing a NullPointerException.
    super("Invalid rule XML specification: expected element `" + sExpectedElement + "', but got " + //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
      (node == null ? "null pointer" : ('`' + node.getNodeName() + "'.")) //$NON-NLS-1$ 
      );   //$NON-NLS-1$ //$NON-NLS-1$
  }
}
