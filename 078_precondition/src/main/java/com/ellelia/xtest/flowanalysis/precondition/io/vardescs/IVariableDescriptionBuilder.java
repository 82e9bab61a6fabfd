package com.ellelia.xtest.flowanalysis.precondition.io.vardescs;

import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;

import java.util.List;
import java.util.Set;

/**
 * The main purpose of IVariableDescriptionBuilder objects is building variable description set
 * based on arguments from conditions and trace. There are two kinds of output:
 * <ul>
 * <li>method call description - variables are described with ids referring to their parents,
 * e.g. obj.method(a.length)</li>
 * <li>plain description - each variable is described by its full name with parents,
 * e.g. InitialVar.VarDesc.Field.Name</li>
 * </ul>
 */
public interface IVariableDescriptionBuilder
{
    /**
     * Creates set of {@link VariableDescription} instances for given recipes
     * 
     * @param recipes - recipes to collect arguments from
     * @return set of {@link VariableDescription} instances for all given recipes
     * @throws PreconditionException
     */
    Set<VariableDescription> buildVariableDescriptions( List<Recipe> recipes ) throws PreconditionException;
}
