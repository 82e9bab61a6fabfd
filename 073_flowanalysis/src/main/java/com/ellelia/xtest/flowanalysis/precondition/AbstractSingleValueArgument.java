/*
 * Base for arguments that stand for one value. Their variable descriptions are always a
 * one-element set, built from getPresentation, getKind, getVariableDescriptionType and
 * getSignature. Their wrapped presentation is the presentation in braces.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractSingleValueArgument extends AbstractBaseArgument implements IArgumentTyped{


  @Override
  public final Set<VariableDescription> getVariableDescriptions() throws PreconditionException {
    // Any PreconditionException from the four accessors propagates before the set is built.
    Set<VariableDescription> result = new HashSet<VariableDescription>();
    String sPresentation = getPresentation();
    String sKind= getKind();
    String sType = getVariableDescriptionType();
    String sSignature= getSignature();
    result.add( new VariableDescription( sPresentation, sKind, sType, sSignature ) );
    return result;
   }

  @Override
  public String getWrapedPresentation(){
    // For example, presentation "x" gives "{x}". The result is taken from the shared string pool,
    // so equal results can be the same instance.
    StringBuilder presentation = new StringBuilder();
    presentation.append( "{" );
    presentation.append( getPresentation() );
    presentation.append( "}" );
    return GlobalObjectPools.INSTANCE.strings().get( presentation.toString() );
  }

  protected final String getThisArgumentDescriptionType(){
    // Lets subclasses derive their description type from getType alone. ArrayLengthArgument
    // combines it with its array's type.
    return UArgumentType.getPresentationType( getType() );
  }

}
