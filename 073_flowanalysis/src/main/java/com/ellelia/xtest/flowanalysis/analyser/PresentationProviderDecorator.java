/*
 * Forwards each presentation call to a wrapped IPresentationProvider, so a subclass can override
 * only the methods whose result it changes and inherit the rest unchanged.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

import java.util.Map;

public abstract class PresentationProviderDecorator implements IPresentationProvider{

  private final IPresentationProvider _decorated;

  /**
   * The wrapped provider is kept for the object's lifetime and is not checked here, so a null one
   * fails with a NullPointerException on the first forwarded call.
   */
  protected PresentationProviderDecorator( IPresentationProvider decorated ) {
    _decorated = decorated;
  }

  public void calculatePresentations() throws PresentationException {
    getDecorated().calculatePresentations();
  }

  public String getCauseMessage( IViolation violation ) {
    return getDecorated().getCauseMessage( violation );
  }

  public String getErrorMessage( IViolation violation, Map<String,String> trackedVariables ) {
    return getDecorated().getErrorMessage( violation, trackedVariables );
  }

  public String getPointMessage( IViolation violation ) {
    return getDecorated().getPointMessage( violation );
  }

  public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
    return getDecorated().getPresentation( pathElement );
  }

  public String getTrackedVariablesMessage( IViolation violation ) {
    return _decorated.getTrackedVariablesMessage( violation );
  }

  /**
   * Final, so every forwarding method reaches the same wrapped provider however a subclass
   * overrides the others.
   */
  protected final IPresentationProvider getDecorated() {
    return _decorated;
  }

}
