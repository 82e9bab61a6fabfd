package com.ellelia.xtest.language.api.models;

import org.w3c.dom.Element;

/**
 * Creates model methods with the names as written.
 */
public class DefaultXmlModelElementFactory implements IXmlModelElementFactory {

  @Override
  public ModelMethod createModelMethod( Element methodElement, String sGroup ) throws ModelException {
    String sName = methodElement.getAttribute( "name" ); //$NON-NLS-1$
    // getAttribute gives an empty string, not null, for an absent attribute, so length 0 means no
    // name.
    if( sName.length() == 0 ) {
      throw new IncompleteModelException( "Method without a name in the model of group " + sGroup ); //$NON-NLS-1$
    }
    String sParams = methodElement.getAttribute( "params" ); //$NON-NLS-1$
    int iParams;
    try {
      // An absent count becomes -1; spaces around the number are allowed, e.g. " 2 " gives 2.
      iParams = sParams.length() == 0 ? -1 : Integer.parseInt( sParams.trim() );
    } catch( NumberFormatException e ) {
      throw new ModelException( "Wrong number of parameters of method " + sName + ": " + sParams, e ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // parseBoolean turns an absent attribute or any text other than "true" (in any case) into
    // false.
    return new ModelMethod( methodElement.getAttribute( "type" ), sName, iParams, //$NON-NLS-1$
                            Boolean.parseBoolean( methodElement.getAttribute( "definitionsInSubclasses" ) ), sGroup ); //$NON-NLS-1$
  }

  @Override
  public ModelMethod createModelMethod( ElementInfo elementInfo ) {
    return new ModelMethod( elementInfo.getTypeName().getValue(), elementInfo.getMethodName().getValue(),
                            elementInfo.getParametersCount(), elementInfo.shouldCheckDefinitionsInSubclasses(),
                            elementInfo.getId() );
  }
}
