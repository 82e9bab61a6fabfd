/*
 * Builds one flat description per unique variable argument found in the recipes' conditions and
 * traces, folding each argument's parent chain into its name, signature, kind and type strings.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.vardescs;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.utils.URecipe;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UnwrappedVariableDescriptionBuilder implements IVariableDescriptionBuilder {

   @Override
   public Set<VariableDescription> buildVariableDescriptions(List<Recipe> recipeList) {
      // A linked set keeps collection order and drops descriptions already present by value.
      Set<VariableDescription> result = new LinkedHashSet<>();

      Set<VariableArgument> varArgs = URecipe.collectUniqueArgumentsFromConditionsAndTrace(recipeList);
      for (VariableArgument vArg : varArgs) {
         String sName = UArgument.getNameWithParent(vArg);
         String sSig = UArgument.getSignatureWithParent(vArg);
         String sKind = UArgument.getKindWithParent(vArg);
         String sType = UArgument.getVarDescTypeWithParent(vArg);
         // The constructor takes name, kind, type and then signature, an order unlike the getter
         // calls above.
         VariableDescription vDesc = new VariableDescription(sName, sKind, sType, sSig);
         result.add(vDesc);
      }

      return result;
   }
}
