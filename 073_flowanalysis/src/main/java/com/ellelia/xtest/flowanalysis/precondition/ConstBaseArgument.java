/*
 * Base for constant arguments, which depend on no lvalue or other argument. Their related lists
 * and variable descriptions are therefore empty, and their presentation is always reported
 * correct. Both the wrapped form and the signature reuse the plain presentation that each subclass
 * supplies.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class ConstBaseArgument extends AbstractBaseArgument{

  @Override
  public List<ILValue> getRelatedLValues(){
    return Collections.emptyList();
  }

  @Override
  public List<IArgument> getRelatedLArguments(){
    return Collections.emptyList();
  }

  @Override
  public boolean presentationIsCorrect(){
    return true;
  }

  @Override
  public String getWrapedPresentation(){
    return getPresentation();
  }
  
  /**
   * Returning the presentation means that, in a parent's '|'-joined signature, a constant appears
   * as its literal text.
   */
  @Override
  public String getSignature() throws PreconditionException{
    return getPresentation();
  }
  
  @Override
  public Set<VariableDescription> getVariableDescriptions() {
    return Collections.emptySet();
  }
  
}
