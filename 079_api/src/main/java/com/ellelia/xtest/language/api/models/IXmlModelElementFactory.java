package com.ellelia.xtest.language.api.models;

import org.w3c.dom.Element;

/**
 * Creates the model methods of the model files and of the method tables of the settings; a
 * language may adapt the names there.
 */
public interface IXmlModelElementFactory {

  /**
   * Creates the method described by a {@code <method>} element of a model file (attributes "type",
   * "name", "params" and "definitionsInSubclasses").
   */
  ModelMethod createModelMethod( Element methodElement, String sGroup ) throws ModelException;

  /**
   * Creates the method described by an entry of a method table.
   */
  ModelMethod createModelMethod( ElementInfo elementInfo );
}
