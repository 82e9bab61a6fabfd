/*
 * Contract for turning recipes into a set of variable descriptions; building may fail with a
 * precondition exception.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.vardescs;

import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;

import java.util.List;
import java.util.Set;

public interface IVariableDescriptionBuilder {

   Set<VariableDescription> buildVariableDescriptions(List<Recipe> recipeList) throws PreconditionException;

}
