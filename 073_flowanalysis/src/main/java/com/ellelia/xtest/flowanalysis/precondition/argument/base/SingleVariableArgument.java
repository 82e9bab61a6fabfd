/*
 * Represents an argument built from exactly one variable. Its variable descriptions hold one
 * entry, built from the unwrapped presentation, kind, description type and signature that the
 * other methods supply, and its presentation wraps that same unwrapped text in braces.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.HashSet;
import java.util.Set;

public abstract class SingleVariableArgument extends VariableArgument {

  @Override
  public Set<VariableDescription> getVariableDescriptions() {
    Set<VariableDescription> result = new HashSet<>();
    String sPresentation = getUnwrapedPresentation();
    String sKind = getKind();
    String sType = getVariableDescriptionType();
    String sSignature = getSignature();
    result.add(new VariableDescription(sPresentation, sKind, sType, sSignature));
    return result;
  }

  @Override
  public final String getPresentation() {
    StringBuilder presentation = new StringBuilder();
    presentation.append("{");
    presentation.append(getUnwrapedPresentation());
    presentation.append("}");
    return presentation.toString();
  }

  /**
   * Passes the declared type through UArgument to get its presentation-type form.
   */
  protected final String getThisArgumentDescriptionType() {
    return UArgument.getPresentationType(getType());
  }
}
