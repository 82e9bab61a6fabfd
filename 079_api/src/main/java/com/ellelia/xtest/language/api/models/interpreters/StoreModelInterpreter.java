package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.ModelAspectId;

/**
 * Interprets the "store" attribute: the marked parameters (or target object) keep the resources
 * passed in the other marked values, so these resources do not leak.
 */
public class StoreModelInterpreter extends SimpleModelAspectInterpreter {

  public StoreModelInterpreter() {
    // Binds the "store" attribute to the STORE_RESOURCE_MODEL aspect.
    super( ModelAspectId.STORE_RESOURCE_MODEL, "store" ); //$NON-NLS-1$
  }
}
