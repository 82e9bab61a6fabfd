package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.ModelAttribute;

/**
 * Interprets one attribute into the descriptors of one aspect.
 */
public class SimpleModelAspectInterpreter extends ModelAspectInterpreter {

  private final ModelAspectId _aspect;
  private final String _sAttributeName;

  public SimpleModelAspectInterpreter( ModelAspectId aspect, String sAttributeName ) {
    _aspect = aspect;
    _sAttributeName = sAttributeName;
  }

  @Override
  protected ModelAspectId getAspect( ModelAttribute attribute ) {
    // Every attribute maps to the same aspect, whatever its properties.
    return _aspect;
  }

  @Override
  protected String getAttributeName() {
    // Only attributes with this exact name are interpreted.
    return _sAttributeName;
  }
}
