/*
 * Common base for constant arguments: it stores the model type given at construction and reports
 * every constant as correct, containing nothing and holding no variable descriptions.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.TypedArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collections;
import java.util.Set;

/**
 * Abstract class represents constant arguments
 */
public abstract class ConstArgument extends TypedArgument {
  
  private IModelGeneralType _type;

  public ConstArgument( IModelGeneralType type ) {
    _type = type;
  }
  
  @Override
  public String getVariableDescriptionType() {
    return getType().getName();
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }
  
  @Override
  public boolean isCorrect() {
    return true;
  }

  @Override
  public boolean contains( Argument arg, boolean considerParameters ) {
    // A constant has no sub-arguments, so it never contains another argument or an l-value.
    return false;
  }

  @Override
  public boolean contains( ILValue lvalue ) {
    return false;
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    return Collections.emptySet();
  }
  
  @Override
  public String getName() {
    // The name is the presentation text, so subclasses only need to supply getPresentation; a
    // subclass whose getPresentation calls getName must override getName, or the two calls recurse
    // without end.
    return getPresentation();
  }
}
