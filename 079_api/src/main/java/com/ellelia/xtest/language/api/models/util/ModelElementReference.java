package com.ellelia.xtest.language.api.models.util;

import java.io.Serializable;

/**
 * The stand-in stored instead of a language element: its unique key.
 */
final class ModelElementReference implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The only state. ModelElementsFinder looks it up in the repository, then in the project.
   */
  private final String _sUniqueKey;

  ModelElementReference( String sUniqueKey ) {
    _sUniqueKey = sUniqueKey;
  }

  String getUniqueKey() {
    return _sUniqueKey;
  }

  @Override
  public String toString() {
    return _sUniqueKey;
  }
}
