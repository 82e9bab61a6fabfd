/*
 * Base for arguments that stand for one value: each yields a set with exactly one variable
 * description built from its own presentation, kind, description type and signature. Its wrapped
 * presentation is the plain presentation inside braces, passed through the shared string pool of
 * GlobalObjectPools before being returned.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentType;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractSingleValueArgument extends AbstractBaseArgument implements IArgumentTyped {

   @Override
   public final Set<VariableDescription> getVariableDescriptions()
      throws PreconditionException {
      Set<VariableDescription> result = new HashSet<>();
      final String sPresentation = getPresentation();
      final String sKind = getKind();
      final String sType = getVariableDescriptionType();
      final String sSignature = getSignature();
      // The set holds only this one entry; composite arguments such as ConditionArgument merge
      // their children's sets instead.
      result.add( new VariableDescription( sPresentation, sKind, sType, sSignature ) );
      return result;
   }

   @Override
   public String getWrapedPresentation() {
      StringBuilder presentation = new StringBuilder();
      presentation.append( "{" );
      presentation.append( getPresentation() );
      presentation.append( "}" );
      // Example: a presentation of x gives {x}, which ConditionArgument then places around its
      // operator when building its own wrapped form.
      return GlobalObjectPools.INSTANCE.strings().get( presentation.toString() );
   }

   protected final String getThisArgumentDescriptionType() {
      // Maps the model type from getType to its text form, for subclasses implementing
      // getVariableDescriptionType.
      return UArgumentType.getPresentationType( getType() );
   }
}
